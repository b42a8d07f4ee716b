/*
 * Checks three flows under Robolectric. The first is a plain-text ACTION_SEND that resolves to
 * Share and becomes a stored, posted note. The second is the About screen's labels, its feedback
 * and link intents, rating, and help menu. The third is the Help topic list and its icon key
 * screen in both themes. Robolectric records started activities instead of running them, so tests
 * read the recorded intent and build the target from it when they need to look inside. A final
 * test compares generated R constants with the resource table, including a style that comes from
 * the picker library.
 */
package com.garretor.notifpro;

import static com.garretor.notifpro.Screens.column;
import static com.garretor.notifpro.Screens.idle;
import static com.garretor.notifpro.Screens.rows;
import static com.garretor.notifpro.Screens.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing text as a note, About, and Help. */
@RunWith(RobolectricTestRunner.class)
public class ShareAboutHelpTest {
	private Application app;
	private NotificationManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Share share(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		// Resolving the intent first proves the manifest routes plain-text ACTION_SEND to Share
		// before the activity is built.
		assertEquals(Share.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		return Robolectric.buildActivity(Share.class, send).setup().get();
	}

	@Test
	public void sharedTextBecomesANoteToSelfThatHistoryAndBootCanPostAgain() {
		// With ongoing_default set to true, the shared note is posted ongoing and stored with
		// pinned "true", while its priority stays "default".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ongoing_default", true).commit();
		Share note = share("Pick up the keys");

		Notification n = shadowOf(manager).getNotification(1);
		// The title is fixed to "Note to Self", and the shared text goes into the big-text style.
		assertEquals("Note to Self", title(n));
		assertEquals("Pick up the keys", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(app.getString(R.string.share), n.actions[0].title.toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(note.isFinishing());
		Cursor c = rows(app);
		c.moveToFirst();
		assertEquals("true", column(c, "pinned"));
		assertEquals("default", column(c, "priority"));

		// The first history row is clicked. cancelAll then empties the manager, so the note that
		// appears after the boot broadcast can only come from the stored row.
		ListView history = Robolectric.setupActivity(History.class).getListView();
		history.performItemClick(history.getChildAt(0), 0, history.getItemIdAtPosition(0));
		manager.cancelAll();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals("Note to Self", title(shadowOf(manager).getAllNotifications().get(0)));
	}

	@Test
	public void aShareWithoutTextPostsNothing() {
		// A null EXTRA_TEXT posts nothing and stores no row. Share stays open instead of
		// finishing.
		Share empty = share(null);
		assertEquals(0, shadowOf(manager).size());
		assertEquals(0, rows(app).getCount());
		assertFalse(empty.isFinishing());
	}

	/**
	 * Walks the view tree depth first and returns true as soon as any TextView shows exactly this
	 * text. It is used on the window's decor view so a message can be found by its text alone.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aboutShowsTheVersionAndOpensFeedbackLinksAndHelp() {
		About about = Robolectric.setupActivity(About.class);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		TextView name = (TextView) about.findViewById(R.id.aboutAppName);
		assertEquals("Notif", name.getText().toString());
		assertNotNull(name.getTypeface());

		// The feedback button starts a chooser. The mail intent is the chooser's EXTRA_INTENT, and
		// its first EXTRA_EMAIL entry is checked.
		about.findViewById(R.id.sendFeedbackButton).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@exampleapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// items and urls are paired by index. Each menu item must start an intent whose data is
		// the matching URL field of About, parsed the same way.
		int[] items = { R.id.about_menu_twitter, R.id.about_menu_facebook, R.id.about_menu_gplus };
		String[] urls = { about.twitterURL, about.facebookURL, about.gplusURL };
		for (int i = 0; i < items.length; i++) {
			shadowOf(about).clickMenuItem(items[i]);
			assertEquals(Uri.parse(urls[i]), shadowOf(about).getNextStartedActivity().getData());
		}
		shadowOf(about).clickMenuItem(R.id.about_menu_help);
		assertEquals(Help.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		// The home item finishes About.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void rateOpensTheMarketWhereAnAppCanAndOtherwiseSaysItCouldNot() {
		// With checkActivities(true), starting an intent that nothing resolves throws
		// ActivityNotFoundException, so the first rate click takes the failure path and shows the
		// message. Cancelling croutons first removes any message left over from earlier tests.
		shadowOf(app).checkActivities(true);
		Crouton.cancelAllCroutons();
		About about = Robolectric.setupActivity(About.class);
		about.findViewById(R.id.rateAppButton).performClick();
		idle();
		assertTrue(shows(about.getWindow().getDecorView(), "Couldn't launch the Play Store"));

		// Registering a resolver for the market URI lets the second click start a view intent
		// carrying that same URI.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garretor.notifpro"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store.test";
		store.activityInfo.name = "store.test.Details";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
		about.findViewById(R.id.rateAppButton).performClick();
		assertEquals(market.getData(), shadowOf(about).getNextStartedActivity().getData());
	}

	@Test
	public void helpListsItsTopicWhichShowsTheTextsAndIconKey() {
		Help help = Robolectric.setupActivity(Help.class);
		ListView topics = help.getListView();
		// The help list holds a single topic, its title string. Clicking it starts
		// HelpNotifsIcons.
		assertEquals(1, topics.getCount());
		assertEquals(app.getString(R.string.help_title_notifsicons), topics.getItemAtPosition(0));
		topics.performItemClick(topics.getChildAt(0), 0, 0);
		Intent open = shadowOf(help).getNextStartedActivity();
		assertEquals(HelpNotifsIcons.class.getName(), open.getComponent().getClassName());

		// With no theme stored, the gear icon is the light drawable. After "dark" is stored, a
		// fresh activity built from the same intent uses DarkTheme and the dark drawable, so the
		// icon follows the theme read at setup.
		HelpNotifsIcons light = Robolectric.buildActivity(HelpNotifsIcons.class, open).setup().get();
		assertEquals(app.getString(R.string.help_tiles_text),
				((TextView) light.findViewById(R.id.iconKey)).getText().toString());
		assertEquals(R.drawable.ic_action_gear_light,
				shadowOf(((ImageView) light.findViewById(R.id.help_icon_gear)).getDrawable()).getCreatedFromResId());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "dark").commit();
		HelpNotifsIcons dark = Robolectric.buildActivity(HelpNotifsIcons.class, open).setup().get();
		assertEquals(R.style.DarkTheme, dark.getThemeResId());
		assertEquals(R.drawable.ic_action_gear_dark,
				shadowOf(((ImageView) dark.findViewById(R.id.help_icon_gear)).getDrawable()).getCreatedFromResId());

		shadowOf(dark).clickMenuItem(android.R.id.home);
		assertTrue(dark.isFinishing());
	}

	@Test
	public void theCompiledIdsAreTheOnesTheResourceTableGives() {
		// Checks R constants against entry names in the resource table. The picker library's style
		// must have the same id in both R classes and resolve to its dotted name.
		assertEquals("activity_main", app.getResources().getResourceEntryName(R.layout.activity_main));
		assertEquals("pager", app.getResources().getResourceEntryName(R.id.pager));
		assertEquals("Notif", app.getString(R.string.app_name));
		assertEquals(com.doomonafireball.betterpickers.R.style.BetterPickersDialogFragment_Light,
				R.style.BetterPickersDialogFragment_Light);
		assertEquals("BetterPickersDialogFragment.Light",
				app.getResources().getResourceEntryName(R.style.BetterPickersDialogFragment_Light));
	}
}
