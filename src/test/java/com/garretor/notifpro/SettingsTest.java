/*
 * Drives the quick-note form, the settings screen, the pinned quick notification, the Clear all
 * action and alarm reminders under Robolectric. It then checks the posted notifications and the
 * rows of comments_table. Each test starts from setUp, which reads the application, its
 * notification manager and the default shared preferences. Preferences are written with commit
 * before the activity under test is built, so that activity sees the new values when it is set up.
 * Screens fills forms and answers dialogs. The helpers quick, openSettings, click and remind hand
 * back the notification just posted or the settings fragment for inspection.
 */
package com.garretor.notifpro;

import static com.garretor.notifpro.Screens.column;
import static com.garretor.notifpro.Screens.confirm;
import static com.garretor.notifpro.Screens.idle;
import static com.garretor.notifpro.Screens.rows;
import static com.garretor.notifpro.Screens.tab;
import static com.garretor.notifpro.Screens.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The quick form, settings, the quick notification and Clear all. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private NotificationManager manager;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// iconID is static, so it lives across tests in the same JVM; resetting it to null keeps
		// an icon picked in one test from carrying into the next.
		DefaultFragment.iconID = null;
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Posts through the quick form and asserts that the form is finishing, since it closes after
	 * creating. It returns the last entry of the shadow manager's list, at index size() - 1, so
	 * with two posts it reads index 1.
	 */
	private Notification quick(String title, String content, int priority, boolean ongoing) {
		assertTrue(Screens.postQuick(title, content, priority, ongoing).isFinishing());
		return shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
	}

	@Test
	public void theQuickFormUsesTheSpinnerAndNotTheSharePrioritySettingForShortAndLongNotes() {
		// The share priority setting is stored as "min", yet spinner position 1 still yields
		// PRIORITY_MAX below, showing the form takes its priority from the spinner alone.
		prefs.edit().putString("priority", "min").commit();
		// This content has 30 characters and the next note's has 31, so the short/long boundary in
		// the test's name lies between those two lengths.
		Notification shortOne = quick("Short", "123456789012345678901234567890", 1, false);
		assertEquals(Notification.PRIORITY_MAX, shortOne.priority);
		assertEquals(0, shortOne.flags & Notification.FLAG_ONGOING_EVENT);

		Notification longOne = quick("Long", "1234567890123456789012345678901", 1, true);
		assertEquals(Notification.PRIORITY_MAX, longOne.priority);
		assertTrue((longOne.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The long note's tap intent targets EditNotification. Building that activity from the
		// saved intent shows whether the ongoing choice reached the editor's checkbox.
		Intent tap = shadowOf(longOne.contentIntent).getSavedIntent();
		assertEquals(EditNotification.class.getName(), tap.getComponent().getClassName());
		EditNotification editor = Robolectric.buildActivity(EditNotification.class, tap).setup().get();
		assertTrue(((CheckBox) editor.findViewById(R.id.checkBoxEditOngoing)).isChecked());

		// Both notes are stored in creation order by _id. The stored priority is the spinner's
		// "max", and the long note's pinned column holds the string "true", not a boolean.
		Cursor c = rows(app);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("max", column(c, "priority"));
		c.moveToNext();
		assertEquals("Long", column(c, "title"));
		assertEquals("true", column(c, "pinned"));
		assertEquals("max", column(c, "priority"));
	}

	@Test
	public void aLongQuickNoteFollowsTheShareSettingAndItsDismissalRetiresItsRow() throws Exception {
		// With sharing turned off, the long note is posted with no actions, so actions is null
		// rather than an empty array.
		prefs.edit().putBoolean("pref_notif_actions", false).commit();
		Notification n = quick("Long", "1234567890123456789012345678901", 0, false);
		assertNull(n.actions);

		// Sending the delete intent acts as a dismissal. idle runs the queued work, so the row's
		// ongoing column already reads "false" when it is queried.
		n.deleteIntent.send();
		idle();
		Cursor c = rows(app);
		c.moveToFirst();
		assertEquals("false", column(c, "ongoing"));
	}

	/**
	 * SettingsActivity puts PrefsFragment in the content view, so it is looked up by
	 * android.R.id.content through the platform fragment manager, not the support one.
	 */
	private PrefsFragment openSettings() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		return (PrefsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * performClick takes the preference screen as its parent. idle then lets any posting or dialog
	 * that the click sets off complete before the caller asserts.
	 */
	private void click(PrefsFragment screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		idle();
	}

	@Test
	public void theQuickNotificationSettingPostsNotification999AndRemovesIt() {
		PrefsFragment screen = openSettings();
		// The quick notification preference toggles: this first click posts notification id 999,
		// and the second click below removes it.
		click(screen, "pref_quick_notif");

		Notification n = shadowOf(manager).getNotification(999);
		assertEquals(app.getString(R.string.quick_notif_title), title(n));
		assertEquals(Notification.PRIORITY_MIN, n.priority);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Tapping the notification opens QuickNotif, the first action opens MainActivity, and the
		// second action goes to Util, which the Clear all test follows further.
		assertEquals(QuickNotif.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Util.class.getName(),
				shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());

		click(screen, "pref_quick_notif");
		assertNull(shadowOf(manager).getNotification(999));
	}

	@Test
	public void clearAllRemovesTheNotificationsAndKeepsThemFromComingBackAtBoot() throws Exception {
		// One text note plus the quick notification gives two notifications; Clear all must then
		// leave only 999.
		Screens.postText("Water plants", "Balcony", 0, true);
		click(openSettings(), "pref_quick_notif");
		assertEquals(2, shadowOf(manager).size());

		// Sending the second action's intent leads to ClearAll being started. Robolectric only
		// records that start, so the activity is built here from the recorded intent.
		shadowOf(manager).getNotification(999).actions[1].actionIntent.send();
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ClearAll.class.getName(), started.getComponent().getClassName());
		ClearAll clear = Robolectric.buildActivity(ClearAll.class, started).setup().get();

		// Only 999 survives. The stored note's ongoing column turns to "false", which is how the
		// cleared note is kept from being posted again at boot.
		assertEquals(1, shadowOf(manager).size());
		assertNotNull(shadowOf(manager).getNotification(999));
		assertEquals(app.getString(R.string.notifications_cleared), ShadowToast.getTextOfLatestToast());
		assertTrue(clear.isFinishing());
		Cursor c = rows(app);
		c.moveToFirst();
		assertEquals("false", column(c, "ongoing"));
	}

	@Test
	public void theSnoozeLengthDefaultIsStoredAndItsSummaryFollowsThePicker() {
		PrefsFragment screen = openSettings();
		Preference length = screen.findPreference("reminder_snooze_duration");
		// The default "10" is already in preferences once settings opens, with no edit made, and
		// the summary reads "10 minutes".
		assertEquals("10", prefs.getString("reminder_snooze_duration", null));
		assertEquals("10 minutes", length.getSummary().toString());

		// The snooze switch is clicked before the length entry. The length entry then opens a
		// dialog whose NumberPicker is preset to the stored 10.
		click(screen, "pref_reminder_snooze");
		click(screen, "reminder_snooze_duration");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.number_picker);
		assertEquals(10, picker.getValue());
		// Picking 1 and confirming stores the string "1", and the summary switches to the singular
		// "1 minute".
		picker.setValue(1);
		confirm(null);

		assertEquals("1", prefs.getString("reminder_snooze_duration", null));
		assertEquals("1 minute", length.getSummary().toString());
	}

	@Test
	public void theTabsFollowTheThemeShareCloseAndOngoingSettings() {
		// With no theme stored, MainActivity uses OrangeTheme and the ongoing box starts
		// unchecked. A text note gets exactly one action, and as the first text note its id is 1.
		MainActivity light = Robolectric.setupActivity(MainActivity.class);
		assertEquals(R.style.OrangeTheme, light.getThemeResId());
		assertFalse(((CheckBox) tab(light, 0).findViewById(R.id.checkBoxOngoing)).isChecked());
		Screens.postText("Shown", "Default", 0, false);
		assertEquals(1, shadowOf(manager).getNotification(1).actions.length);

		// Dark theme, sharing off, a pre-checked ongoing box and closing after creation are all
		// committed before a second MainActivity is built, so it reads them at setup.
		prefs.edit().putString("theme", "dark").putBoolean("pref_notif_actions", false)
				.putBoolean("pref_always_checked", true).putBoolean("close_app_pref", true).commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(R.style.DarkTheme, main.getThemeResId());
		View text = tab(main, 0);
		assertTrue(((CheckBox) text.findViewById(R.id.checkBoxOngoing)).isChecked());
		((EditText) text.findViewById(R.id.autoCompleteDefaultTitle)).setText("No share");
		text.findViewById(R.id.newCreateDefaultNotif).performClick();

		// The second text note is posted under id 2. It has no actions because sharing is off, it
		// is ongoing from the pre-checked box, and the activity finishes because close_app_pref is
		// set.
		Notification n = shadowOf(manager).getNotification(2);
		assertNull(n.actions);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(main.isFinishing());
	}

	/**
	 * Inserts a reminder row directly, then fires AlarmReceiver with that row's id as "cid", as an
	 * alarm would. insert returns a long, which is narrowed to int for the extra. It returns the
	 * last notification posted.
	 */
	private Notification remind() {
		ContentValues cv = new ContentValues();
		cv.put("name", "text");
		cv.put("title", "Pills");
		cv.put("content", "Two");
		cv.put("icon", R.drawable.ic_action_pill);
		cv.put("pinned", "false");
		cv.put("priority", "default");
		long cid = new DbHelper(app).getWritableDatabase().insert("comments_table", null, cv);
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("cid", (int) cid));
		idle();
		return shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
	}

	@Test
	public void remindersVibrateSoundAndLightUnlessTurnedOff() {
		// With default preferences a reminder has a vibrate pattern, a sound and an LED color, and
		// carries one action.
		Notification on = remind();
		assertNotNull(on.vibrate);
		assertNotNull(on.sound);
		assertEquals(0xFF00FFFF, on.ledARGB);
		assertEquals(1, on.actions.length);

		// Turning vibration, sound and light off leaves vibrate and sound null and ledARGB 0.
		// Turning snooze on makes the first action the snooze action.
		prefs.edit().putBoolean("pref_reminder_notif_vibrate", false).putBoolean("pref_reminder_notif_sound", false)
				.putBoolean("pref_reminder_notif_led", false).putBoolean("pref_reminder_snooze", true).commit();
		Notification off = remind();
		assertNull(off.vibrate);
		assertNull(off.sound);
		assertEquals(0, off.ledARGB);
		assertEquals(app.getString(R.string.reminder_snooze_title), off.actions[0].title.toString());
	}
}
