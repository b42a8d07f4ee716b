/*
 * Launches MainActivity under Robolectric and prints a text outline of its first screen, for a
 * quick look at the app without a device. start prints the title and each pager tab, marking the
 * page now shown, then walks the view tree of that page's fragment. It ends by printing the titles
 * of the options menu items. print recurses through containers and prints one line per visible
 * widget, so the whole output comes from one pass over the tree.
 */
package com.garretor.notifpro;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: launches MainActivity under Robolectric and prints what its first
 * screen holds. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		// setupActivity runs create, start and resume, so the pager, its fragments and the options
		// menu all exist before they are read.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		System.out.println("== " + main.getTitle());
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("Tab: " + pager.getAdapter().getPageTitle(i)
					+ (i == pager.getCurrentItem() ? "  (shown)" : ""));
		}
		// FragmentPagerAdapter tags each page fragment as "android:switcher:<pager
		// id>:<position>", so this finds the fragment of the current page.
		print(main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView());
		Menu menu = shadowOf(main).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
	}

	private static void print(View v) {
		// A hidden view is skipped together with its whole subtree, so the outline lists only what
		// a user could see.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only the Button branch appends this marker; disabled fields, texts and icons print the
		// same as enabled ones.
		String state = v.isEnabled() ? "" : "  (disabled)";
		if (v instanceof EditText) {
			System.out.println("Field: " + ((EditText) v).getHint());
		} else if (v instanceof CompoundButton) {
			System.out.println("Option: " + ((TextView) v).getText());
		} else if (v instanceof Button) {
			System.out.println("Button: " + ((TextView) v).getText() + state);
		} else if (v instanceof TextView) {
			System.out.println("Text: " + ((TextView) v).getText());
		} else if (v instanceof ImageButton) {
			System.out.println("Icon button: " + v.getResources().getResourceEntryName(v.getId()));
		} else if (v instanceof Spinner) {
			System.out.println("Priority: " + ((Spinner) v).getSelectedItem());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
