/*
 * Drives the list tab, which is pager page 2, as a user would: typing items, tapping add,
 * answering rename and remove dialogs through Screens.confirm, and setting options in the
 * more-options dialog. Each test then checks the posted notification and the saved database row
 * through the Screens helpers. buildMilkEggsBread posts a shared fixture as notification 1, and
 * the editor tests open EditNewList from that notification's content intent. touch, pass and
 * stroke build real finger gestures, because the drag-sort list reacts only to touch events and a
 * moving clock.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The list tab, its more options, and the list editor. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {
	/**
	 * Rebuilt by setUp before each test: the activity, the list-tab fragment inside its pager, and
	 * the notification manager whose shadow records posts.
	 */
	private MainActivity main;
	private NewListFragment tab;
	private NotificationManager manager;

	@Before
	public void setUp() {
		// Static state on NewListFragment outlives each activity, so the icon and the options
		// passed to getResult are reset before the activity starts; otherwise a choice left over
		// from an earlier test would change the priority or ongoing flag expected here.
		NewListFragment.iconID = null;
		NewListFragment.getResult(false, "Default");
		main = Robolectric.setupActivity(MainActivity.class);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		tab = (NewListFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Unchecked cast to whatever type the caller assigns; a wrong type fails at the call site with
	 * ClassCastException.
	 */
	private <T> T view(int id) {
		return (T) tab.getView().findViewById(id);
	}

	/**
	 * Each item goes through the text field and the add button, the same path as typing; add
	 * starts disabled while the field is empty.
	 */
	private void add(String... items) {
		for (String item : items) {
			((EditText) view(R.id.editTextItem)).setText(item);
			((ImageButton) view(R.id.addListItem)).performClick();
		}
	}

	/**
	 * Builds milk, eggs, bread, jam, then renames row 1 to "Eggs" and removes row 3 ("jam"),
	 * leaving milk, Eggs, bread. It then sets the list ongoing with priority index 1 and creates
	 * it. The result is always read as id 1, so it must run before any other post in the test.
	 */
	private Notification buildMilkEggsBread() {
		((EditText) view(R.id.newListTitle)).setText("Shopping");
		add("milk", "eggs", "bread", "jam");
		ListView list = tab.getListView();
		// A tap on row 1 ("eggs") opens an edit dialog; confirm answers it with "Eggs", which
		// replaces the text.
		list.performItemClick(list.getChildAt(1), 1, 1);
		confirm("Eggs");
		// Calls the long-click listener directly rather than timing a press; row 3 is "jam", and
		// confirm(null) accepts its removal.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, 3);
		confirm(null);

		((ImageButton) view(R.id.imageButtonMoreOptions)).performClick();
		// The click only schedules the dialog fragment, so the looper must run before the tag
		// lookup can find it in the framework fragment manager.
		idle();
		MoreOptionsDialog options = (MoreOptionsDialog) main.getFragmentManager()
				.findFragmentByTag("myDialogFragment");
		((CheckBox) options.getView().findViewById(R.id.checkBoxNewListOngoing)).setChecked(true);
		((Spinner) options.getView().findViewById(R.id.priorityNewListSpinner)).setSelection(1);
		// Dismissing and then idling lets the dialog hand its choices back to the tab before
		// create reads them.
		options.dismiss();
		idle();

		((ImageButton) view(R.id.createListNotif)).performClick();
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void theListTabPostsAnInboxNotificationAndSavesAListRow() {
		ImageButton addItem = view(R.id.addListItem);
		assertFalse(addItem.isEnabled());
		Notification n = buildMilkEggsBread();

		assertEquals("Shopping", title(n));
		// "jam" is gone and the rename kept its capital, in the order the items were added.
		assertArrayEquals(new CharSequence[] { "milk", "Eggs", "bread" }, lines(n));
		// Three lines post with no summary; compare pastSevenItemsTheSummarySaysHowManyMore, where
		// a summary appears past seven.
		assertNull(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
		assertEquals(Notification.PRIORITY_MAX, n.priority);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(R.drawable.ic_action_list, n.getSmallIcon().getResId());

		Cursor c = rows(main);
		c.moveToFirst();
		assertEquals("list", column(c, "name"));
		// The content column stores the items joined by ", ", the same form that
		// itemsJoinWithCommasAndSplitBack checks.
		assertEquals("milk, Eggs, bread", column(c, "content"));
		assertEquals("true", column(c, "pinned"));
		assertEquals("max", column(c, "priority"));

		// After a create, the tab clears its title and empties its list, ready for the next one.
		assertEquals("", ((EditText) view(R.id.newListTitle)).getText().toString());
		assertEquals(0, tab.getListView().getCount());
	}

	/** One touch event at a point of the list, carrying its screen position as the raw one. */
	private void touch(ListView list, long down, int action, float x, float y) {
		// MotionEvent.obtain is given screen coordinates, which set both the raw and the view
		// position; offsetLocation then moves only the view position back into list coordinates.
		// getX/getY are therefore list-local while getRawX/getRawY stay on screen. For example,
		// with the list at (0, 100), a touch at y=20 carries raw y 120.
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
		event.offsetLocation(-at[0], -at[1]);
		list.dispatchTouchEvent(event);
	}

	/**
	 * Lets time pass a millisecond at a time, running at most one due task each: the drag-sort
	 * list's animations post their next step at once and only end when the clock moves on.
	 */
	private void pass(long millis) {
		for (long i = 0; i < millis; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			// Runs at most one task per millisecond and only when one is queued, so a step that
			// reposts itself at once waits for the next tick instead of looping forever.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/** Puts a finger down on the list, moves it to the end point in ten steps, and lifts it. */
	private void stroke(ListView list, float x0, float y0, float x1, float y1, long stepMillis) {
		// Every event of the stroke shares this down time, so the list treats them as one gesture.
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			pass(stepMillis);
			// Step i is i/10 of the way, so step 5 lands halfway; a stroke with stepMillis 80
			// takes 800 ms between down and up.
			touch(list, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(list, down, MotionEvent.ACTION_UP, x1, y1);
		// The second after lifting lets drop, remove and settle animations finish before the test
		// checks the list.
		pass(1000);
	}

	@Test
	public void aLongPressOpensOnlyTheRemoveDialogAndAnEmptyListTurnsCreateOff() {
		ImageButton create = view(R.id.createListNotif);
		add("milk");
		idle();
		assertTrue(create.isEnabled());
		ListView list = tab.getListView();
		View row = list.getChildAt(0);
		// Start and end are the same point, held for ten 80 ms steps, so the gesture is a long
		// press on row 0 with no drag or fling.
		stroke(list, row.getWidth() / 2f, row.getHeight() / 2f, row.getWidth() / 2f, row.getHeight() / 2f, 80);

		// Exactly one dialog is shown, and it is the remove confirmation.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(main.getString(R.string.remove_confirm_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		confirm(null);
		assertEquals(0, list.getCount());
		// Removing the last item turns the create button off again, the same as the empty state
		// checked at the start of the first test.
		assertFalse(create.isEnabled());
	}

	@Test
	public void afterCreateCreateIsOffAndTheNextListTakesTheDefaultOptions() {
		buildMilkEggsBread();
		ImageButton create = view(R.id.createListNotif);
		// Create is off right after a post because the list was emptied; adding "tea" turns it
		// back on.
		assertFalse(create.isEnabled());
		add("tea");
		create.performClick();

		// The second post takes id 2. Its default priority and missing ongoing flag show that the
		// options from the first list were not carried over.
		Notification next = shadowOf(manager).getNotification(2);
		assertEquals(Notification.PRIORITY_DEFAULT, next.priority);
		assertEquals(0, next.flags & Notification.FLAG_ONGOING_EVENT);
		Cursor c = rows(main);
		c.moveToLast();
		assertEquals("false", column(c, "pinned"));
		assertEquals("default", column(c, "priority"));
	}

	@Test
	public void inTheEditorTheHandleSortsAndASidewaysFlingRemoves() {
		Notification posted = buildMilkEggsBread();
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		EditNewList editor = Robolectric.buildActivity(EditNewList.class, tap).setup().get();
		// The editor is a framework activity, so its DSLVFragment, tagged "Notif", is looked up in
		// getFragmentManager rather than the support one.
		ListView list = ((DSLVFragment) editor.getFragmentManager().findFragmentByTag("Notif")).getListView();
		View row = list.getChildAt(0);
		View handle = row.findViewById(R.id.drag_handle);
		// The x is the middle of the drag handle in row 0 and the y is the middle of row 0, both
		// in list coordinates.
		float handleX = handle.getLeft() + handle.getWidth() / 2f;
		float middle = row.getHeight() / 2f;

		// A quick drag from the handle, two rows down, moves milk to the end: Eggs, bread, milk.
		stroke(list, handleX, middle, handleX, middle + 2 * row.getHeight(), 10);
		// A fast sideways stroke from the middle of row 0 to its right edge flings away "Eggs",
		// leaving bread, milk.
		stroke(list, row.getWidth() / 2f, middle, row.getWidth() - 1, middle, 10);
		shadowOf(editor).clickMenuItem(R.id.menu_list_save);

		assertArrayEquals(new CharSequence[] { "bread", "milk" }, lines(shadowOf(manager).getNotification(1)));
	}

	@Test
	public void afterARotationTheEditorStillSortsAndAddsItems() {
		Intent tap = shadowOf(buildMilkEggsBread().contentIntent).getSavedIntent();
		// recreate destroys and rebuilds the editor as a configuration change such as a rotation
		// would, so this checks that the list and its drag support survive.
		EditNewList editor = Robolectric.buildActivity(EditNewList.class, tap).setup().recreate().get();
		DSLVFragment list = (DSLVFragment) editor.getFragmentManager().findFragmentByTag("Notif");
		assertTrue(((DragSortListView) list.getListView()).isDragEnabled());

		shadowOf(editor).clickMenuItem(R.id.menu_list_add);
		// confirm answers the add dialog; the new item goes at the end.
		confirm("butter");
		shadowOf(editor).clickMenuItem(R.id.menu_list_save);
		assertArrayEquals(new CharSequence[] { "milk", "Eggs", "bread", "butter" }, lines(shadowOf(manager).getNotification(1)));
	}

	@Test
	public void pastSevenItemsTheSummarySaysHowManyMore() {
		((EditText) view(R.id.newListTitle)).setText("Long");
		// Nine items post nine lines; the summary counts those past seven, 9 - 7 = 2.
		add("1", "2", "3", "4", "5", "6", "7", "8", "9");
		((ImageButton) view(R.id.createListNotif)).performClick();
		Notification n = shadowOf(manager).getNotification(1);
		assertEquals(9, lines(n).length);
		assertEquals("+ 2 more", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
	}

	@Test
	public void itemsJoinWithCommasAndSplitBack() {
		// Each class keeps its own join and split helpers, so this checks that all of them agree
		// on ", " as the separator.
		String joined = NewListFragment.convertArrayToString(new String[] { "a", "b c", "d" });
		assertEquals("a, b c, d", joined);
		assertEquals(joined, EditNewList.convertArrayToString(new String[] { "a", "b c", "d" }));
		assertArrayEquals(new String[] { "a", "b c", "d" }, MySystemService.convertStringToArray(joined));
		assertArrayEquals(new String[] { "a", "b c", "d" }, History.convertStringToArray(joined));
		// An empty array joins to "", but "" splits back to one empty item, so an empty list does
		// not round-trip.
		assertEquals("", NewListFragment.convertArrayToString(new String[0]));
		assertArrayEquals(new String[] { "" }, EditNewList.convertStringToArray(""));
	}

	@Test
	public void theEditorSavesExactlyTheListShownAfterReorderRemoveAndAdd() {
		Notification posted = buildMilkEggsBread();
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		EditNewList editor = Robolectric.buildActivity(EditNewList.class, tap).setup().get();
		DSLVFragment list = (DSLVFragment) editor.getFragmentManager().findFragmentByTag("Notif");
		assertEquals(3, list.getListView().getCount());

		// Calls the drag-sort callbacks directly. drop(0, 2) gives Eggs, bread, milk; remove(0)
		// drops Eggs; adding butter gives bread, milk, butter.
		list.onDrop.drop(0, 2);
		list.onRemove.remove(0);
		shadowOf(editor).clickMenuItem(R.id.menu_list_add);
		confirm("butter");
		// Renames the list before saving; the title is checked on the saved notification.
		shadowOf(editor).clickMenuItem(R.id.menu_list_title);
		confirm("Groceries");
		String[] shown = new String[list.adapter.getCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = list.adapter.getItem(i);
		}
		assertArrayEquals(new String[] { "bread", "milk", "butter" }, shown);
		shadowOf(editor).clickMenuItem(R.id.menu_list_save);

		Notification saved = shadowOf(manager).getNotification(1);
		// The save reposts under the same id 1 rather than adding a second notification, and it
		// keeps the ongoing flag from the original.
		assertEquals(1, shadowOf(manager).size());
		assertEquals("Groceries", title(saved));
		assertArrayEquals(shown, lines(saved));
		assertTrue((saved.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Cursor c = rows(main);
		// The save adds a second row: the original row is marked not ongoing, and the new row
		// holds the edited content and stays pinned.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("false", column(c, "ongoing"));
		c.moveToNext();
		assertEquals("bread, milk, butter", column(c, "content"));
		assertEquals("true", column(c, "pinned"));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void theEditorAsksBeforeDeletingAndBeforeLeaving() {
		Notification posted = buildMilkEggsBread();
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		EditNewList editor = Robolectric.buildActivity(EditNewList.class, tap).setup().get();
		// Back does not leave at once; it shows a confirmation, and only accepting it finishes the
		// editor.
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		confirm(null);
		assertTrue(editor.isFinishing());

		editor = Robolectric.buildActivity(EditNewList.class, tap).setup().get();
		shadowOf(editor).clickMenuItem(R.id.menu_list_delete);
		// The notification stays posted until the delete is confirmed. Confirming cancels it and
		// marks its row not ongoing.
		assertEquals(1, shadowOf(manager).size());
		confirm(null);
		assertEquals(0, shadowOf(manager).size());
		Cursor c = rows(main);
		c.moveToFirst();
		assertEquals("false", column(c, "ongoing"));
		assertTrue(editor.isFinishing());
	}
}
