/*
 * Each test starts with a text notification and a two-item list posted through the tabs, then
 * opens History on those two rows. The tests check row order and content, check that a tap posts a
 * row again under the next id, and check that a swipe through SwipeDismissListViewTouchListener
 * removes a row. They also check that UndoBarController offers the row back, keeps that offer
 * across a recreate, and drops it after the hide delay.
 */
package com.garretor.notifpro;

import static com.garretor.notifpro.Screens.column;
import static com.garretor.notifpro.Screens.idle;
import static com.garretor.notifpro.Screens.lines;
import static com.garretor.notifpro.Screens.rows;
import static com.garretor.notifpro.Screens.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** History lists the saved notifications, posts them again, and swipes them away. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private Application app;
	private NotificationManager manager;
	private ActivityController<History> screen;
	private History history;
	private ListView list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		DefaultFragment.iconID = null;
		NewListFragment.iconID = null;
		// Posted first under id 1, so it lists second.
		Screens.postText("Call the bank", "Before noon", 0, true);
		Screens.postList("Packing", "socks", "charger");
		screen = Robolectric.buildActivity(History.class).setup();
		history = screen.get();
		list = history.getListView();
	}

	private String rowTitle(int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.new_list_row_title)).getText().toString();
	}

	/**
	 * Sends DOWN, two MOVEs and UP at 20 ms steps across the row's vertical middle. For example,
	 * dx 250 moves to x 135, then to x 260, and lifts there.
	 */
	private void swipe(int position, int dx) {
		View row = list.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] xs = { 10, 10 + dx / 2f, 10 + dx, 10 + dx };
		for (int i = 0; i < actions.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0));
		}
		// idle runs the dismiss and the list update it queues.
		idle();
	}

	@Test
	public void historyListsNewestFirstAndTappingPostsAgain() {
		assertEquals(2, list.getCount());
		// Newest first: the list, posted second, is row 0, and its items show joined with ", ".
		assertEquals("Packing", rowTitle(0));
		assertEquals("socks, charger",
				((TextView) list.getChildAt(0).findViewById(R.id.new_list_row_content)).getText().toString());
		assertEquals("Call the bank", rowTitle(1));
		// The text row, posted ongoing, shows its icon with a color filter.
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.new_list_row_icon)).getColorFilter());

		// The up arrow finishes History.
		shadowOf(history).clickMenuItem(android.R.id.home);
		assertTrue(history.isFinishing());
	}

	@Test
	public void tappingATextRowPostsBigTextAndAListRowPostsAnInboxAndMarksThemOngoing() throws Exception {
		for (Notification posted : shadowOf(manager).getAllNotifications()) {
			// The delete intents mark both rows not ongoing, so the final loop shows that the taps
			// set the flag back.
			posted.deleteIntent.send();
		}
		idle();
		// cancelAll empties the manager but leaves the counter at 3, so the taps post under ids 3
		// and 4.
		manager.cancelAll();

		// Row 1 is the text notification, which posts again as big text.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Notification text = shadowOf(manager).getNotification(3);
		assertEquals("Call the bank", title(text));
		assertEquals("Before noon", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertTrue((text.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Notification inbox = shadowOf(manager).getNotification(4);
		assertArrayEquals(new CharSequence[] { "socks", "charger" }, lines(inbox));

		Cursor c = rows(app);
		// moveToNext from before the first row visits every row.
		while (c.moveToNext()) {
			assertEquals("true", column(c, "ongoing"));
		}
	}

	@Test
	public void aRowSwipedPastHalfItsWidthGoesAndUndoBringsItBack() {
		View bar = history.findViewById(R.id.undobar);
		// 60 px is under half the row's width, so the row springs back and no bar shows.
		swipe(0, 60);
		assertEquals(2, list.getCount());
		assertEquals(View.GONE, bar.getVisibility());

		// 250 px passes half the width, so the list row is removed and the bar appears.
		swipe(0, 250);
		assertEquals(1, list.getCount());
		assertEquals("Call the bank", rowTitle(0));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(app.getString(R.string.undo_message),
				((TextView) history.findViewById(R.id.undobar_message)).getText().toString());

		// The recreate saves and restores the bar's message and token, so the bar shows again at
		// once.
		history = screen.recreate().get();
		list = history.getListView();
		bar = history.findViewById(R.id.undobar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Undo puts the list row back at the top and hides the bar.
		history.findViewById(R.id.undobar_button).performClick();
		idle();
		assertEquals(2, list.getCount());
		assertEquals("Packing", rowTitle(0));
		assertEquals(View.GONE, bar.getVisibility());

		// A leftward swipe also dismisses, since the distance is compared as an absolute value.
		swipe(0, -250);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Advancing the main looper by the hide delay runs the scheduled hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.undobar_hide_delay)));
		assertEquals(View.GONE, bar.getVisibility());
	}
}
