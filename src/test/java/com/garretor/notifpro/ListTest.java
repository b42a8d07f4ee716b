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
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 10: the list tab, its more options, and the list editor. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {
	private MainActivity main;
	private NewListFragment tab;
	private NotificationManager manager;

	@Before
	public void setUp() {
		NewListFragment.iconID = null;
		NewListFragment.getResult(false, "Default");
		main = Robolectric.setupActivity(MainActivity.class);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		tab = (NewListFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private <T> T view(int id) {
		return (T) tab.getView().findViewById(id);
	}

	private void add(String... items) {
		for (String item : items) {
			((EditText) view(R.id.editTextItem)).setText(item);
			((ImageButton) view(R.id.addListItem)).performClick();
		}
	}

	private Notification buildMilkEggsBread() {
		((EditText) view(R.id.newListTitle)).setText("Shopping");
		add("milk", "eggs", "bread", "jam");
		ListView list = tab.getListView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		confirm("Eggs");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, 3);
		confirm(null);

		((ImageButton) view(R.id.imageButtonMoreOptions)).performClick();
		idle();
		MoreOptionsDialog options = (MoreOptionsDialog) main.getFragmentManager()
				.findFragmentByTag("myDialogFragment");
		((CheckBox) options.getView().findViewById(R.id.checkBoxNewListOngoing)).setChecked(true);
		((Spinner) options.getView().findViewById(R.id.priorityNewListSpinner)).setSelection(1);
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
		assertArrayEquals(new CharSequence[] { "milk", "Eggs", "bread" }, lines(n));
		assertNull(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
		assertEquals(Notification.PRIORITY_MAX, n.priority);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(R.drawable.ic_action_list, n.getSmallIcon().getResId());

		Cursor c = rows(main);
		c.moveToFirst();
		assertEquals("list", column(c, "name"));
		assertEquals("milk, Eggs, bread", column(c, "content"));
		assertEquals("true", column(c, "pinned"));
		assertEquals("max", column(c, "priority"));

		assertEquals("", ((EditText) view(R.id.newListTitle)).getText().toString());
		assertEquals(0, tab.getListView().getCount());
	}

	@Test
	public void pastSevenItemsTheSummarySaysHowManyMore() {
		((EditText) view(R.id.newListTitle)).setText("Long");
		add("1", "2", "3", "4", "5", "6", "7", "8", "9");
		((ImageButton) view(R.id.createListNotif)).performClick();
		Notification n = shadowOf(manager).getNotification(1);
		assertEquals(9, lines(n).length);
		assertEquals("+ 2 more", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
	}

	@Test
	public void itemsJoinWithCommasAndSplitBack() {
		String joined = NewListFragment.convertArrayToString(new String[] { "a", "b c", "d" });
		assertEquals("a, b c, d", joined);
		assertEquals(joined, EditNewList.convertArrayToString(new String[] { "a", "b c", "d" }));
		assertArrayEquals(new String[] { "a", "b c", "d" }, MySystemService.convertStringToArray(joined));
		assertArrayEquals(new String[] { "a", "b c", "d" }, History.convertStringToArray(joined));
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

		list.onDrop.drop(0, 2);
		list.onRemove.remove(0);
		shadowOf(editor).clickMenuItem(R.id.menu_list_add);
		confirm("butter");
		shadowOf(editor).clickMenuItem(R.id.menu_list_title);
		confirm("Groceries");
		String[] shown = new String[list.adapter.getCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = list.adapter.getItem(i);
		}
		assertArrayEquals(new String[] { "bread", "milk", "butter" }, shown);
		shadowOf(editor).clickMenuItem(R.id.menu_list_save);

		Notification saved = shadowOf(manager).getNotification(1);
		assertEquals(1, shadowOf(manager).size());
		assertEquals("Groceries", title(saved));
		assertArrayEquals(shown, lines(saved));
		assertTrue((saved.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Cursor c = rows(main);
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
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		confirm(null);
		assertTrue(editor.isFinishing());

		editor = Robolectric.buildActivity(EditNewList.class, tap).setup().get();
		shadowOf(editor).clickMenuItem(R.id.menu_list_delete);
		assertEquals(1, shadowOf(manager).size());
		confirm(null);
		assertEquals(0, shadowOf(manager).size());
		Cursor c = rows(main);
		c.moveToFirst();
		assertEquals("false", column(c, "ongoing"));
		assertTrue(editor.isFinishing());
	}
}
