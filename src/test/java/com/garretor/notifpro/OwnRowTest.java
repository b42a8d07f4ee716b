/*
 * Checks that every way of showing, dismissing, editing, deleting or restoring a notification
 * changes the "ongoing" flag of only the database row that notification came from. It works
 * through the application context with no main activity. Notifications are posted with Screens
 * helpers and fired reminders, dismissed by sending their delete intents, and edited or deleted in
 * editors opened from their content intents. ongoing() reads the flag of every row in cursor
 * order, and restored() shows what a boot broadcast brings back. The tests rely on ids and rows
 * being numbered in the order of posts.
 */
package com.garretor.notifpro;

import static com.garretor.notifpro.Screens.column;
import static com.garretor.notifpro.Screens.idle;
import static com.garretor.notifpro.Screens.rows;
import static com.garretor.notifpro.Screens.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each posted notification retires only its own row. */
@RunWith(RobolectricTestRunner.class)
public class OwnRowTest {
	private Application app;
	private NotificationManager manager;

	@Before
	public void setUp() {
		// Static icon and options state outlives earlier tests, so it is reset before anything is
		// posted.
		DefaultFragment.iconID = null;
		NewListFragment.iconID = null;
		NewListFragment.getResult(false, "Default");
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String[] ongoing() {
		Cursor c = rows(app);
		String[] states = new String[c.getCount()];
		// Each flag is stored at the cursor position, so index 0 is the first row returned.
		while (c.moveToNext()) {
			states[c.getPosition()] = column(c, "ongoing");
		}
		return states;
	}

	private void dismiss(Notification n) throws Exception {
		// Sending the delete intent acts like the user swiping the notification away; the idle
		// lets the broadcast run.
		n.deleteIntent.send();
		idle();
	}

	/** Reboots with nothing showing and gives the titles brought back. */
	private String[] restored() {
		// Clearing everything first means the count and titles come only from what the boot
		// receiver posts again.
		manager.cancelAll();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		String[] titles = new String[shadowOf(manager).size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = title(shadowOf(manager).getAllNotifications().get(i));
		}
		return titles;
	}

	private <T extends android.app.Activity> T open(Class<T> editor, Notification n) {
		return Robolectric.buildActivity(editor, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
	}

	private void save(Notification n) {
		open(EditNotification.class, n).findViewById(R.id.editDefaultSave).performClick();
	}

	private void delete(Notification n) {
		open(EditNotification.class, n).findViewById(R.id.editDefaultDelete).performClick();
		// Deleting asks first, and confirm(null) accepts.
		Screens.confirm(null);
	}

	/** Posts two text notifications as rows 1 and 2, clears them and fires both rows' reminders as ids 3 and 4. */
	private void twoFiredReminders(String title1, String content1, String title2, String content2) {
		Screens.postText(title1, content1, 0, false);
		Screens.postText(title2, content2, 0, false);
		manager.cancelAll();
		for (int cid = 1; cid <= 2; cid++) {
			// The idle after each broadcast finishes one post before the next, which keeps ids 3
			// and 4 in row order.
			app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("cid", cid));
			idle();
		}
	}

	@Test
	public void dismissingOneOfTwoFiredRemindersRetiresItsOwnRow() throws Exception {
		twoFiredReminders("First", "One", "Second", "Two");

		// Id 3 came from row 1, so dismissing it clears only row 1, and only "Second" is restored.
		dismiss(shadowOf(manager).getNotification(3));
		assertArrayEquals(new String[] { "false", "true" }, ongoing());
		assertArrayEquals(new String[] { "Second" }, restored());
	}

	@Test
	public void historyRepostsKeepTheirOwnDeleteIntentsAndTheEditorRetiresTheRowTheyCameFrom() throws Exception {
		Screens.postText("Call the bank", "Before noon", 0, false);
		Screens.postList("Packing", "socks", "charger");
		// Dismissing both original posts marks rows 1 and 2 not ongoing before the history
		// reposts.
		for (Notification posted : shadowOf(manager).getAllNotifications()) {
			dismiss(posted);
		}
		manager.cancelAll();
		ListView list = Robolectric.setupActivity(History.class).getListView();
		// The two history taps repost as ids 3 and 4 without adding rows; id 3, the Packing list,
		// records prevCid 2, the row it came from.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Notification packing = shadowOf(manager).getNotification(3);
		assertEquals(2, shadowOf(packing.contentIntent).getSavedIntent().getIntExtra("prevCid", 0));

		// Dismissing the Packing repost clears row 2. Saving id 4 then adds row 3 and clears row
		// 1, the row that repost came from.
		dismiss(packing);
		assertArrayEquals(new String[] { "true", "false" }, ongoing());
		save(shadowOf(manager).getNotification(4));
		assertArrayEquals(new String[] { "false", "false", "true" }, ongoing());
	}

	@Test
	public void anEditedTextNotificationRetiresEachEarlierRowAndKeepsItsOwnDeleteIntent() throws Exception {
		Screens.postText("Pay rent", "By Friday", 0, false);
		// Each save keeps id 1 but adds a new row and clears the previous one: rows 1 and 2 are
		// cleared and row 3 stays on.
		save(shadowOf(manager).getNotification(1));
		save(shadowOf(manager).getNotification(1));
		assertArrayEquals(new String[] { "false", "false", "true" }, ongoing());

		Screens.postText("Team lunch", "Noon", 0, false);
		// Id 1 now belongs to row 3, so dismissing it clears row 3 while row 4 (Team lunch, id 2)
		// stays ongoing.
		dismiss(shadowOf(manager).getNotification(1));
		assertArrayEquals(new String[] { "false", "false", "false", "true" }, ongoing());
		assertArrayEquals(new String[] { "Team lunch" }, restored());
	}

	@Test
	public void firedRemindersQuickNotesAndABeamedNoteRetireTheirOwnRowsWhenEditedOrDeleted() throws Exception {
		twoFiredReminders("Dentist", "Bring the card", "Gym bag", "Towel");
		// With the fired reminders as ids 3 and 4 on rows 1 and 2, the quick notes become ids 5
		// and 6 on rows 3 and 4, and the beamed note becomes id 7 on row 5.
		Screens.postQuick("Milk", "Two litres", 0, false);
		Screens.postQuick("Speech", "Thank everyone, then the toast, then the cake", 0, false);
		Robolectric.buildActivity(EditNotification.class, Screens.beam("Tram pass*Zone 2%" + R.drawable.ic_action_bookmark)).setup();

		// Saves of ids 3, 5 and 7 add rows 6, 7 and 8 and clear their old rows; the deletes of ids
		// 4 and 6 cancel them and clear rows 2 and 4. Three notifications remain and five rows are
		// retired.
		save(shadowOf(manager).getNotification(3));
		delete(shadowOf(manager).getNotification(4));
		save(shadowOf(manager).getNotification(5));
		delete(shadowOf(manager).getNotification(6));
		save(shadowOf(manager).getNotification(7));
		assertEquals(3, shadowOf(manager).size());
		assertArrayEquals(new String[] { "false", "false", "false", "false", "false", "true", "true", "true" }, ongoing());
		assertArrayEquals(new String[] { "Dentist", "Milk", "Tram pass" }, restored());
	}

	@Test
	public void anEditedNotificationSharesItsOwnTextAfterTheNextPost() throws Exception {
		Screens.postText("Pay rent", "By Friday", 0, false);
		save(shadowOf(manager).getNotification(1));
		Screens.postText("Team lunch", "Noon at the deli", 0, false);

		// The share action on id 1 still carries its own edited text, not the text of the post
		// that came after it.
		Intent share = shadowOf(shadowOf(manager).getNotification(1).actions[0].actionIntent).getSavedIntent();
		assertEquals("By Friday", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aSavedListCarriesItsNewRowToTheNextEditAndToItsDismissal() throws Exception {
		Screens.postList("Packing", "socks", "charger");
		// Each save keeps id 1 and adds a row, giving rows 2 and 3. Dismissing it afterwards
		// clears row 3, so nothing is restored.
		for (int edit = 0; edit < 2; edit++) {
			EditNewList editor = open(EditNewList.class, shadowOf(manager).getNotification(1));
			shadowOf(editor).clickMenuItem(R.id.menu_list_save);
		}
		assertArrayEquals(new String[] { "false", "false", "true" }, ongoing());

		dismiss(shadowOf(manager).getNotification(1));
		assertArrayEquals(new String[] { "false", "false", "false" }, ongoing());
		assertEquals(0, restored().length);
	}
}
