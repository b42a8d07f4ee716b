/*
 * Picks a theme from the default preferences, then builds a three-page pager whose adapter creates
 * the text, big-picture and list tabs by position and titles them from one array. The tabs call
 * sendNotification, which posts under the counter stored as "notifID" in MyPrefsFile and then
 * advances it. ClearAll walks the same counter to cancel what was posted. The options menu opens
 * History, settings and About.
 */
package com.garretor.notifpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Main screen: the text, picture and list tabs. The tabs post what they build through
 * sendNotification.
 */
public class MainActivity extends FragmentActivity {

	public static final String PREFS_NAME = "MyPrefsFile";
	private NotificationManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme must come before setContentView, as in About.
		String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "light");
		// Any value other than "light" or "dark" leaves the activity's default theme.
		if (theme.equals("light")) {
			setTheme(R.style.OrangeTheme);
		} else if (theme.equals("dark")) {
			setTheme(R.style.DarkTheme);
		}
		setContentView(R.layout.activity_main);

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			// getCount is this array's length, so a fourth title would add a fourth page, served
			// by the default branch as another NewListFragment.
			final int[] titles = { R.string.title_text, R.string.title_big_picture, R.string.title_inbox };

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new DefaultFragment();
				case 1:
					return new BigPictureFragment();
				// Position 2, and any higher one, gets the list tab.
				default:
					return new NewListFragment();
				}
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}
		});
	}

	/**
	 * Posts under the current "notifID" and stores the next one. The value is read here, not
	 * kept, because the tabs put the same stored value into the notification's extras.
	 */
	public void sendNotification(Notification notif) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Starts at 1 when nothing is stored yet. For example, a stored 4 posts under id 4 and
		// stores 5.
		int NOTIF_REF = settings.getInt("notifID", 1);
		// The postfix increment posts under the old value and leaves the next id in NOTIF_REF for
		// the write below.
		manager.notify(NOTIF_REF++, notif);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("notifID", NOTIF_REF);
		// commit writes synchronously, so a post or a ClearAll that runs right after reads the
		// advanced value.
		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_history:
			startActivity(new Intent(this, History.class));
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.menu_about:
			startActivity(new Intent(this, About.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
