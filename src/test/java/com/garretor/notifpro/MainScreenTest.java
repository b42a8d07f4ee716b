/*
 * Tests the main screen and the text tab, pager page 0: the three tabs and the menu, posting a
 * text notification and its database row, the icon grid on each tab, reminders scheduled through
 * AlarmManager, and the snooze action. Each test fills the form through its views and checks the
 * notification manager, the alarm manager and the rows through Robolectric shadows and the Screens
 * helpers. pickDateAndTime goes through the date picker's views but sets the time by calling the
 * tab's callback directly. setUp resets DefaultFragment's static icon because statics outlive each
 * activity.
 */
package com.garretor.notifpro;

import static com.garretor.notifpro.Screens.column;
import static com.garretor.notifpro.Screens.idle;
import static com.garretor.notifpro.Screens.rows;
import static com.garretor.notifpro.Screens.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The main screen, text notifications, the icon grid, reminders and snooze. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity main;
	private NotificationManager manager;

	@Before
	public void setUp() {
		DefaultFragment.iconID = null;
		main = Robolectric.setupActivity(MainActivity.class);
		manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * FragmentPagerAdapter tags each page fragment with the pager id and position, so this finds a
	 * tab's fragment by page number.
	 */
	private Fragment tab(int position) {
		return main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	private <T> T view(int id) {
		return (T) tab(0).getView().findViewById(id);
	}

	private void fillForm(String title, String content) {
		((EditText) view(R.id.autoCompleteDefaultTitle)).setText(title);
		((EditText) view(R.id.editTextDefaultContent)).setText(content);
	}

	@Test
	public void launchShowsThreeTabsTextFirstAndTheMenuOpensItsScreens() {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Text", pager.getAdapter().getPageTitle(0));
		assertEquals("Picture", pager.getAdapter().getPageTitle(1));
		assertEquals("List", pager.getAdapter().getPageTitle(2));
		assertEquals(0, pager.getCurrentItem());
		assertTrue(tab(0) instanceof DefaultFragment);

		// The three arrays pair up by index: each menu item must start the screen at the same
		// position.
		int[] items = { R.id.menu_history, R.id.menu_settings, R.id.menu_about };
		Class<?>[] screens = { History.class, SettingsActivity.class, About.class };
		for (int i = 0; i < items.length; i++) {
			// getNextStartedActivity consumes the intent it returns, so each pass sees only the
			// activity started by its own click.
			shadowOf(main).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void createPostsTheTextNotificationSavesItsRowAndClearsTheForm() {
		Button create = view(R.id.newCreateDefaultNotif);
		assertFalse(create.isEnabled());
		fillForm("Milk", "Buy two litres");
		assertTrue(create.isEnabled());
		// Sets the icon directly, as the icon grid would; the icon then shows on the notification
		// and as a decimal string in the row.
		DefaultFragment.dialogFinish(R.drawable.ic_action_basket);
		((Spinner) view(R.id.prioritySpinner)).setSelection(1);
		idle();
		((CheckBox) view(R.id.checkBoxOngoing)).setChecked(true);

		create.performClick();

		assertEquals(1, shadowOf(manager).size());
		Notification n = shadowOf(manager).getNotification(1);
		assertEquals("Milk", title(n));
		assertEquals("Buy two litres", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_action_basket, n.getSmallIcon().getResId());
		assertEquals(Notification.PRIORITY_MAX, n.priority);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The stored notifID holds the next id to use, so it is 2 after the first post took id 1.
		assertEquals(2, main.getSharedPreferences("MyPrefsFile", 0).getInt("notifID", 0));

		Cursor c = rows(main);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Milk", column(c, "title"));
		assertEquals("true", column(c, "pinned"));
		assertEquals("max", column(c, "priority"));
		assertEquals(String.valueOf(R.drawable.ic_action_basket), column(c, "icon"));

		assertEquals("", ((EditText) view(R.id.autoCompleteDefaultTitle)).getText().toString());
		assertEquals("", ((EditText) view(R.id.editTextDefaultContent)).getText().toString());
		// Clearing the form turns create off again, just as it started.
		assertFalse(create.isEnabled());
	}

	@Test
	public void anUntickedNormalNotificationIsNeitherOngoingNorRaised() {
		fillForm("Call", "Mum");
		((Button) view(R.id.newCreateDefaultNotif)).performClick();

		Notification n = shadowOf(manager).getNotification(1);
		assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
		assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
		// With no icon picked, a text notification falls back to the bookmark icon.
		assertEquals(R.drawable.ic_action_bookmark, n.getSmallIcon().getResId());
		Cursor c = rows(main);
		c.moveToFirst();
		assertEquals("false", column(c, "pinned"));
		assertEquals("default", column(c, "priority"));
	}

	@Test
	public void theIconGridSetsTheIconOnTheTabThatOpenedIt() {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		int[] buttons = { R.id.imageButtonChooseIcon, R.id.imageButtonChooseIconBigPicture,
				R.id.imageButtonChooseIconList };
		// For tab t, this opens that tab's icon grid, taps position t + 3 and expects the dialog
		// gone. Only that tab's static iconID should hold imageIconDatabase[t + 3]; for example,
		// tab 0 picks position 3. Using a different position for each tab shows that no choice
		// lands on the wrong tab.
		for (int t = 0; t < 3; t++) {
			tab(t).getView().findViewById(buttons[t]).performClick();
			idle();
			IconDialogFragment dialog = (IconDialogFragment) tab(t).getFragmentManager()
					.findFragmentByTag("dialog");
			GridView grid = (GridView) dialog.getView().findViewById(R.id.gridview);
			// performItemClick accepts a null view, and only the position and id reach the grid's
			// listener.
			grid.performItemClick(null, t + 3, t + 3);
			idle();
			assertNull(tab(t).getFragmentManager().findFragmentByTag("dialog"));
			assertEquals(IconDialogFragment.imageIconDatabase[t + 3],
					new Integer[] { DefaultFragment.iconID, BigPictureFragment.iconID, NewListFragment.iconID }[t]);
		}
	}

	private void pickDateAndTime(Calendar when) {
		((Switch) view(R.id.switchReminder)).setChecked(true);
		((TextView) view(R.id.viewDatePicker)).performClick();
		// The click only schedules the date picker, so the looper runs before the tag lookup.
		idle();
		DatePickerDialog date = (DatePickerDialog) tab(0).getFragmentManager().findFragmentByTag("datepicker");
		// Calendar.MONTH is zero-based and is passed as is.
		date.onDayOfMonthSelected(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		date.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		((TextView) view(R.id.viewTimePicker)).performClick();
		idle();
		// Only checks that the time dialog opened; the hour and minute are then handed straight to
		// the tab's callback.
		assertNotNull(tab(0).getFragmentManager().findFragmentByTag("time_dialog"));
		((DefaultFragment) tab(0)).onDialogTimeSet(0, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
	}

	@Test
	public void aReminderIsScheduledForThePickedMinuteAndPostsItsRowWhenItFiresAndAnAlarmWithNoRowPostsNothing() throws Exception {
		// Tomorrow at 09:30:00; milliseconds are not cleared, so the trigger time is compared in
		// whole seconds below.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 1);
		when.set(Calendar.HOUR_OF_DAY, 9);
		when.set(Calendar.MINUTE, 30);
		when.set(Calendar.SECOND, 0);
		fillForm("Dentist", "Bring the card");
		pickDateAndTime(when);
		// The picked time is shown on a 12-hour clock.
		assertEquals("9:30 AM", ((TextView) view(R.id.viewTimePicker)).getText().toString());

		((Button) view(R.id.newCreateDefaultNotif)).performClick();

		// A reminder posts nothing at once, but its row is saved straight away; the alarm later
		// posts from that row.
		assertEquals(0, shadowOf(manager).size());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(when.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
		assertEquals(1, rows(main).getCount());

		// Sending the alarm's PendingIntent runs the receiver, which posts the saved row as a
		// notification.
		alarm.operation.send();
		idle();
		assertEquals(1, shadowOf(manager).size());
		assertEquals("Dentist", title(shadowOf(manager).getAllNotifications().get(0)));

		// There is no row 2, so a broadcast for cid 2 posts nothing and the count stays at 1.
		main.sendBroadcast(new Intent(main, AlarmReceiver.class).putExtra("cid", 2));
		idle();
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void aTimeAlreadyPassedIsRefusedAndNothingIsScheduled() {
		Calendar when = Calendar.getInstance();
		// A time one day in the past is refused with a toast, and neither an alarm nor a row is
		// created.
		when.add(Calendar.DAY_OF_MONTH, -1);
		fillForm("Late", "Too late");
		pickDateAndTime(when);

		((Button) view(R.id.newCreateDefaultNotif)).performClick();

		assertEquals("Time has already passed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertEquals(0, rows(main).getCount());
	}

	@Test
	public void theSnoozeActionCancelsTheReminderAndReArmsItAfterTheSnoozeLength() throws Exception {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		PrefsFragment prefs = (PrefsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// Clicking the preference turns on snooze; the assertion shows it reads false when unset.
		prefs.findPreference("pref_reminder_snooze").performClick(prefs.getPreferenceScreen());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_reminder_snooze", false));

		Calendar when = Calendar.getInstance();
		// An hour ahead keeps the reminder in the future so that it is accepted.
		when.add(Calendar.HOUR_OF_DAY, 1);
		fillForm("Stretch", "Five minutes");
		pickDateAndTime(when);
		((Button) view(R.id.newCreateDefaultNotif)).performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		alarms.getNextScheduledAlarm().operation.send();
		idle();

		Notification n = shadowOf(manager).getAllNotifications().get(0);
		// With snooze on, the fired reminder's first action is Snooze.
		assertEquals("Snooze", n.actions[0].title.toString());
		long before = System.currentTimeMillis();
		n.actions[0].actionIntent.send();
		idle();

		assertEquals(0, shadowOf(manager).size());
		// The delay is measured from just before the action is sent. It must fall within 10
		// minutes (600000 ms), from 1 s less to 5 s more, to allow for clock time used by the
		// test.
		long due = alarms.getNextScheduledAlarm().triggerAtTime - before;
		assertTrue(due >= 10 * 60 * 1000 - 1000 && due <= 10 * 60 * 1000 + 5000);
		assertEquals("Snoozed for 10 minutes", ShadowToast.getTextOfLatestToast());
	}
}
