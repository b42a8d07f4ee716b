/*
 * Robolectric tests that drive the app through the text tab, through the editor reached from a
 * notification's content intent, through NFC beam out and in, through a boot broadcast and through
 * the delete intent. They check the results in two places: the notifications in the shadow
 * NotificationManager, and the rows of comments_table read through Screens.rows. Ids come from the
 * "notifID" counter, so the first post in a test is id 1. Rows keep two separate flags: "ongoing"
 * marks a row for restore at boot, and "pinned" decides the notification's ongoing flag.
 */
package com.garretor.notifpro;

import static com.garretor.notifpro.Screens.column;
import static com.garretor.notifpro.Screens.confirm;
import static com.garretor.notifpro.Screens.idle;
import static com.garretor.notifpro.Screens.lines;
import static com.garretor.notifpro.Screens.rows;
import static com.garretor.notifpro.Screens.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** The text editor, NFC beam, restore after reboot and dismissal. */
@RunWith(RobolectricTestRunner.class)
public class EditAndRestoreTest {
	private Application app;
	private NotificationManager manager;

	@Before
	public void setUp() {
		DefaultFragment.iconID = null;
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Posts through the text tab and returns the last notification in the shadow manager's list,
	 * which is the one just posted.
	 */
	private Notification postFromTextTab(String title, String content, int priority, boolean ongoing) {
		Screens.postText(title, content, priority, ongoing);
		return shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
	}

	private EditNotification open(Notification n) {
		// Starts the editor from the intent wrapped in the notification's content PendingIntent,
		// as a tap on the notification would.
		return Robolectric.buildActivity(EditNotification.class, shadowOf(n.contentIntent).getSavedIntent())
				.setup().get();
	}

	private void boot() {
		// idle lets the main looper run the work the broadcast starts before the test checks the
		// manager.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
	}

	@Test
	public void theEditorShowsTheNotificationAndSaveRepostsItUnderTheSameId() {
		EditNotification editor = open(postFromTextTab("Gym", "Legs day", 1, true));
		EditText title = (EditText) editor.findViewById(R.id.edit_notif_title);
		assertEquals("Gym", title.getText().toString());
		assertEquals("Legs day", ((EditText) editor.findViewById(R.id.edit_notif_content)).getText().toString());
		Spinner priority = (Spinner) editor.findViewById(R.id.spinnerEdit);
		// A text-tab priority of 1 comes back as spinner position 1.
		assertEquals(1, priority.getSelectedItemPosition());
		CheckBox ongoing = (CheckBox) editor.findViewById(R.id.checkBoxEditOngoing);
		assertTrue(ongoing.isChecked());

		title.setText("Gym at six");
		priority.setSelection(2);
		// idle lets the spinner's selection listener run, so the save sees the new priority.
		idle();
		ongoing.setChecked(false);
		((Button) editor.findViewById(R.id.editDefaultSave)).performClick();

		// Still one notification, because the save reposted under id 1 instead of taking a new id.
		assertEquals(1, shadowOf(manager).size());
		Notification saved = shadowOf(manager).getNotification(1);
		assertEquals("Gym at six", title(saved));
		// Spinner position 2 maps to PRIORITY_MIN, stored as the key "min".
		assertEquals(Notification.PRIORITY_MIN, saved.priority);
		assertEquals(0, saved.flags & Notification.FLAG_ONGOING_EVENT);
		Cursor c = rows(app);
		// Two rows: the save adds a new row and marks the first one not ongoing.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("false", column(c, "ongoing"));
		c.moveToNext();
		assertEquals("Gym at six", column(c, "title"));
		// The row stays marked for restore, while the unchecked box shows up as pinned "false".
		assertEquals("true", column(c, "ongoing"));
		assertEquals("false", column(c, "pinned"));
		assertEquals("min", column(c, "priority"));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void deleteAsksThenRemovesTheNotificationAndMarksItsRowAndCancelCloses() {
		Notification n = postFromTextTab("Bins", "Tuesday", 0, false);
		EditNotification editor = open(n);
		editor.findViewById(R.id.editDefaultDelete).performClick();
		// Delete only opens a confirmation; nothing is cancelled until confirm answers it.
		assertEquals(1, shadowOf(manager).size());
		confirm(null);
		assertEquals(0, shadowOf(manager).size());
		Cursor c = rows(app);
		c.moveToFirst();
		assertEquals("false", column(c, "ongoing"));
		assertTrue(editor.isFinishing());

		// The same notification's intent reopens the editor, this time to check that cancel simply
		// closes it.
		editor = open(n);
		editor.findViewById(R.id.editDefaultCancel).performClick();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void withNfcTheEditorOffersTheNotificationAndClosesWhenSent() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// Both the shadow adapter and the package feature are set, so NfcAdapter.getDefaultAdapter
		// gives the editor an adapter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		EditNotification editor = open(postFromTextTab("Hi", "Yo", 0, false));
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(editor));
		// Calls the registered push callback directly to get the message the editor would beam.
		NdefRecord record = nfc.getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0];
		assertEquals("application/com.garretor.notifpro", record.toMimeType());
		// The payload is the title, '*', the content, '%', then the icon resource id as decimal
		// text.
		assertEquals("Hi*Yo%" + R.drawable.ic_action_bookmark, new String(record.getPayload()));

		// Acts as if the other device received the message; idle runs whatever the callback queues
		// before the toast is checked.
		nfc.getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		idle();
		assertEquals(app.getString(R.string.beam_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aBeamedMessageBecomesANewNotificationWithItsOwnRow() throws Exception {
		postFromTextTab("Tram pass", "Zone 2", 0, false);
		// The content holds its own '*' and '%'. The asserts below show the split takes the first
		// '*' and the last '%', so "Milk*50% off" comes back whole.
		String payload = "Tea*Milk*50% off%" + R.drawable.ic_action_coffee;
		Intent beam = Screens.beam(payload);
		// The beam intent resolves to EditNotification, which is the activity that receives the
		// beam.
		assertEquals(EditNotification.class.getName(),
				app.getPackageManager().resolveActivity(beam, 0).activityInfo.name);
		// Sets the counter so the beam posts under id 4 and stores 5, both checked below.
		app.getSharedPreferences("MyPrefsFile", 0).edit().putInt("notifID", 4).commit();

		EditNotification editor = Robolectric.buildActivity(EditNotification.class, beam).setup().get();

		Notification n = shadowOf(manager).getNotification(4);
		assertEquals("Tea", title(n));
		assertEquals("Milk*50% off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_action_coffee, n.getSmallIcon().getResId());
		assertEquals(5, app.getSharedPreferences("MyPrefsFile", 0).getInt("notifID", 0));
		assertTrue(editor.isFinishing());
		Cursor c = rows(app);
		c.moveToLast();
		assertEquals("Tea", column(c, "title"));
		assertEquals("true", column(c, "ongoing"));
		assertEquals("on", column(c, "there"));
		assertEquals("false", column(c, "pinned"));
		assertEquals("default", column(c, "priority"));

		// Sending the delete intent turns only the beamed row's ongoing to "false"; the tram pass
		// row keeps "true".
		n.deleteIntent.send();
		idle();
		c = rows(app);
		c.moveToFirst();
		assertEquals("true", column(c, "ongoing"));
		c.moveToNext();
		assertEquals("false", column(c, "ongoing"));
	}

	/**
	 * Writes a row straight into comments_table with a fixed list icon and "there" set to "on",
	 * without going through the UI.
	 */
	private void insert(String type, String title, String content, String ongoing, String pinned, String priority) {
		ContentValues cv = new ContentValues();
		cv.put("name", type);
		cv.put("title", title);
		cv.put("content", content);
		cv.put("icon", R.drawable.ic_action_list);
		cv.put("ongoing", ongoing);
		cv.put("there", "on");
		cv.put("pinned", pinned);
		cv.put("priority", priority);
		new DbHelper(app).getWritableDatabase().insert("comments_table", null, cv);
	}

	@Test
	public void anUpgradeDiscardsTheRowsAndCreatesTheTableAgain() {
		insert("text", "Old", "Row", "true", "false", "default");
		DbHelper helper = new DbHelper(app);
		// Calls onUpgrade by hand with the next version, rather than reopening the database at a
		// higher version.
		helper.onUpgrade(helper.getWritableDatabase(), DbHelper.VERSION, DbHelper.VERSION + 1);
		Cursor c = rows(app);
		assertEquals(0, c.getCount());
		// The recreated table still has the pinned column.
		assertTrue(c.getColumnIndex("pinned") >= 0);
	}

	@Test
	public void bootRestoresOngoingRowsAsBigTextAndInboxWithTheQuickNotification() {
		// Of the three rows, the two marked ongoing are restored in insertion order as ids 1 and
		// 2, and the third is skipped.
		insert("text", "Pinned text", "Stays", "true", "true", "max");
		insert("list", "Open list", "a, b, c", "true", "false", "min");
		insert("text", "Gone", "Dismissed", "false", "true", "default");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_quick_notif", true).commit();

		boot();

		// Two restored rows plus the quick notification, id 999, which is posted because
		// pref_quick_notif is true.
		assertEquals(3, shadowOf(manager).size());
		Notification text = shadowOf(manager).getNotification(1);
		assertEquals("Pinned text", title(text));
		assertEquals("Stays", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(Notification.PRIORITY_MAX, text.priority);
		assertTrue((text.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Notification list = shadowOf(manager).getNotification(2);
		// The list row's content "a, b, c" becomes one inbox line per item.
		assertArrayEquals(new CharSequence[] { "a", "b", "c" }, lines(list));
		assertEquals(Notification.PRIORITY_MIN, list.priority);
		// Pinned "false" gives no ongoing flag, even though the row's ongoing column is "true".
		assertEquals(0, list.flags & Notification.FLAG_ONGOING_EVENT);
		assertNotNull(shadowOf(manager).getNotification(999));
	}

	@Test
	public void aDismissedNotificationsRowIsNotRestoredAtBoot() throws Exception {
		Notification n = postFromTextTab("Once", "Only", 0, false);
		n.deleteIntent.send();
		idle();
		Cursor c = rows(app);
		c.moveToFirst();
		assertEquals("false", column(c, "ongoing"));

		manager.cancelAll();
		boot();
		// Nothing comes back: the dismissed row is skipped, and with pref_quick_notif unset there
		// is no quick notification either.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void theEditorMapsPriorityLabelsAndKeysAndKeepsOngoingApartFromPinned() {
		EditNotification editor = open(postFromTextTab("Keys", "Labels", 0, false));
		Spinner priority = (Spinner) editor.findViewById(R.id.spinnerEdit);
		assertEquals(0, priority.getSelectedItemPosition());
		priority.setSelection(1);
		idle();
		// EditNotification.item holds the spinner's label, while the notification's intent and the
		// row use the key "max".
		assertEquals("Maximum", EditNotification.item);
		((Button) editor.findViewById(R.id.editDefaultSave)).performClick();

		Notification saved = shadowOf(manager).getNotification(1);
		assertEquals(Notification.PRIORITY_MAX, saved.priority);
		assertEquals("max", shadowOf(saved.contentIntent).getSavedIntent().getStringExtra("priority"));
		// The intent's ongoing extra follows the checkbox, false here, while the row keeps ongoing
		// "true" and pinned "false".
		assertFalse(shadowOf(saved.contentIntent).getSavedIntent().getBooleanExtra("ongoing", true));
		Cursor c = rows(app);
		c.moveToLast();
		assertEquals("max", column(c, "priority"));
		assertEquals("true", column(c, "ongoing"));
		assertEquals("false", column(c, "pinned"));
	}
}
