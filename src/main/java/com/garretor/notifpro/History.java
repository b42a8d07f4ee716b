/*
 * Shows the rows of comments_table whose "there" column is 'on', highest _id first, and lets the
 * user swipe them away, undo the swipe, or tap one to post it again as a notification. A swipe
 * writes 'off' to the row and keeps its fields in static fields; onUndo writes 'on' back for the
 * id held there, and both then requery the adapter's cursor so the list follows the table. A tap
 * builds a big-text notification for type "text" or an inbox notification for type "list". It
 * posts that notification under NOTIF_REF, a counter kept in the "notifID" preference of
 * MyPrefsFile. The database is opened in onCreate and closed, with the list cursor, in onDestroy.
 */
package com.garretor.notifpro;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class History extends ListActivity implements UndoBarController.UndoListener {
	DbHelper             DbHelper;
	SQLiteDatabase       db;
	SimpleCursorAdapter  adapter;
	ListView             lv;
	protected Object     mActionMode;
	/**
	 * Written by the swipe callback and read by onUndo, so an undo acts on the last row the swipe
	 * loop handled; priority is also set by getResult.
	 */
	static String pTitle, pContent, pIcon, pId, pType, pOn, pPinned, priority;
	private  NotificationManager  manager;
	/**
	 * Id for the next posted notification, also used as the request code of its pending intents;
	 * loaded from "notifID" (default 1) and saved after every post and on pause and stop.
	 */
	private int                   NOTIF_REF;
	public static final String    PREFS_NAME  = "MyPrefsFile";
	SimpleCursorAdapter           cursorAdapter;
	private UndoBarController     mUndoBarController;
	ImageView                     iconView;
	/**
	 * Set only through getResult.
	 */
	static boolean                ongoing;
	SharedPreferences             prefs;
	SharedPreferences             mySharedPreferences;
	/**
	 * Whether posted notifications get a share action; reread in onResume so a change made in the
	 * settings applies on return.
	 */
	boolean                       notifActions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);

		// get the default shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Enable left navigation button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Drawable aActionBarBackground = new ColorDrawable(0xFFFA6900);
		Drawable aActionBarBottom     = getResources().getDrawable(R.drawable.actionbar_bottom);
		// LayerDrawable draws its layers in array order, so the bottom drawable is painted over
		// the plain colour layer.
		LayerDrawable ld              = new LayerDrawable(new Drawable[] {aActionBarBackground, aActionBarBottom});
		getActionBar().setBackgroundDrawable(ld);

		// Get the notification manager
		manager  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// get the shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		// get the default shared preferences
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// get the notification actions pref and set it
		notifActions = mySharedPreferences.getBoolean("pref_notif_actions", true);

		// get the currently stored notification reference ID
		NOTIF_REF    = settings.getInt("notifID", 1);

		iconView     = (ImageView) findViewById(R.id.new_list_row_icon);

		// Connect to the database
		DbHelper     = new DbHelper(this);
		// Writable because the swipe, undo and tap handlers all run updates on this connection.
		db           = DbHelper.getWritableDatabase();

		// Get the list view
		lv           = getListView();

		// Initialize the Undo Bar with listener
		mUndoBarController   =  new UndoBarController(findViewById(R.id.undobar), this);

		// Start listening for swipe events
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(lv, new SwipeDismissListViewTouchListener.OnDismissCallback() {
			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				// The positions arrive in descending order, and each row is read through the
				// still-unrequeried cursor before any update is seen by it.
				for (int position : reverseSortedPositions) {
					Cursor c = (Cursor) lv.getItemAtPosition(position);
					pTitle   = c.getString(c.getColumnIndex("title"));
					pContent = c.getString(c.getColumnIndex("content"));
					pIcon    = c.getString(c.getColumnIndex("icon"));
					pId      = c.getString(c.getColumnIndex("_id"));
					pType    = c.getString(c.getColumnIndex("name"));
					ContentValues values = new ContentValues();
					values.put("there", "off");
					// With no wildcard characters in an id, LIKE acts as an equality match on the
					// _id value.
					String   strFilter = "_id LIKE ?";
					String[] args      = {
							String.valueOf(pId)
					};
					db.update("comments_table", values, strFilter, args);
					mUndoBarController.showUndoBar(
							false, 
							getString(R.string.undo_message),
							null);
				}
				// Requerying once after the loop drops every row just set to 'off', because the
				// list query only selects rows that are 'on'.
				adapter.getCursor().requery();
			}
		});

		lv.setOnTouchListener(touchListener);
		lv.setOnScrollListener(touchListener.makeScrollListener());

		String[] from     = { "title", "content", "icon", "name" };
		// CursorAdapter needs the _id column; pinned and priority are fetched here for
		// onListItemClick, not for display.
		String[] col      = { "_id", "title", "content", "icon", "name", "pinned", "priority"};
		// SQLite column names are case-insensitive, so THERE matches the "there" column the
		// updates write.
		String          selection = "THERE = 'on'";
		Cursor c         = db.query("comments_table", col, selection, null, null, null, "_id DESC");
		int[] to          = { R.id.new_list_row_title, R.id.new_list_row_content, R.id.new_list_row_icon };

		// SimpleCursorAdapter pairs from and to by position, so title, content and icon feed the
		// three row views.
		adapter = new SimpleCursorAdapter(this, R.layout.history_listitem, c, from, to);

		// Creating the filter that tints the icon drawables
		ColorFilter filter = new LightingColorFilter(getResources().getColor(R.color.orange), 0);
		
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean result = false;
				// The icon column holds a drawable resource id as decimal text; a non-numeric
				// value makes parseInt throw.
				if (view.getId() == R.id.new_list_row_icon) {
					String   embeddedIcon = cursor.getString(cursor.getColumnIndex("icon"));
					((ImageView) view).setImageResource(Integer.parseInt(embeddedIcon));
					// we set the filter that tints our icon
					((ImageView) view).setColorFilter(filter);
					// Returning true tells the adapter the view is bound; false lets it do its own
					// binding for the title and content text views.
					result = true;
				}

				return result;
			}
		});
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// get the notification actions pref and set it
		notifActions = mySharedPreferences.getBoolean("pref_notif_actions", true);
	}

	@Override
	public void onUndo(Parcelable token) {
		// The token is ignored; the row to restore comes from the static fields the swipe set.
		setupUndo(pTitle, pContent, pIcon, pId, pType);
	}

	private void setupUndo(String title, String content, String icon,
			String id, String type) {
		// Reverses a swipe by writing 'on' back to the row's "there" column; the requery makes the
		// row reappear in the list.
		ContentValues values = new ContentValues();
		values.put("there", "on");
		String   strFilter = "_id LIKE ?";
		String[] args      = { String.valueOf(id) };
		db.update("comments_table", values, strFilter, args);
		adapter.getCursor().requery();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Cursor   cursor    = (Cursor) lv.getItemAtPosition(position);
		String   title     = cursor.getString(cursor.getColumnIndex("title"));
		String   content   = cursor.getString(cursor.getColumnIndex("content"));
		String   type      = cursor.getString(cursor.getColumnIndex("name"));
		// Same decimal resource id the list binder parses for the row icon.
		int      icon      = Integer.parseInt(cursor.getString(cursor.getColumnIndex("icon")));
		String sPinned     = cursor.getString(cursor.getColumnIndex("pinned"));
		String priority    = cursor.getString(cursor.getColumnIndex("priority"));

		// The pinned column must be non-null; any value other than exactly "true" leaves the
		// notification unpinned.
		boolean pinned = false;
		if (sPinned.equals("true")) {
			pinned = true;
		}

		// Only the types "text" and "list" post anything; a row with any other name is ignored.
		if (type.equals("text")) {
			createNotification(title, content, icon, Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))), pinned, priority);
			ContentValues values = new ContentValues();
			values.put("ongoing", "true");
			String   strFilter = "_id LIKE ?";
			// For a CursorAdapter the click id is the row's _id, so this matches the same row
			// whose _id was passed as cid.
			String[] args      = { String.valueOf(id) };
			db.update("comments_table", values, strFilter, args);
		} else if (type.equals("list")) {
			createListNotification(title, content, icon, Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))), pinned, priority);
			ContentValues values = new ContentValues();
			values.put("ongoing", "true");
			String   strFilter = "_id LIKE ?";
			String[] args      = { String.valueOf(id) };
			db.update("comments_table", values, strFilter, args);
		}
	}

	private void createDialog() {
		MoreOptionsDialog myDialog = MoreOptionsDialog.newInstance(1);
		myDialog.show(getFragmentManager(), "myDialogFragment");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mUndoBarController.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mUndoBarController.onRestoreInstanceState(state);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up button is handled; it closes this screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}

	void showDialog() {
		MoreOptionsDialog myDialog = MoreOptionsDialog.newInstance(1);
		myDialog.show(getFragmentManager(), "myDialogFragment");
	}

	/**
	 * Called from outside this class to hand back a pinned state and priority; the priority
	 * parameters and locals in this class shadow the static field.
	 */
	static void getResult(boolean result, String prio) {
		ongoing  = result;
		priority = prio;
	}

	/**
	 * The content, delete and share pending intents all use NOTIF_REF as request code; they stay
	 * distinct because their intents differ in target or action. FLAG_UPDATE_CURRENT replaces the
	 * extras of a matching earlier pending intent.
	 */
	private void createNotification(String title, String content, int icon,
			int cid, boolean pinned, String priority) {
		Notification.Builder builder      = new Notification.Builder(this);
		Intent  intent       = new Intent(this, EditNotification.class);
		Bundle  extras       = new Bundle();
		extras.putString("title", title);
		extras.putString("content", content);
		extras.putString("priority", priority);
		extras.putBoolean("ongoing", pinned);
		extras.putInt("icon", icon);
		extras.putInt("prevCid", cid);
		// Equals the id sendNotification posts this notification under, since it uses NOTIF_REF
		// before incrementing it.
		extras.putInt("id", NOTIF_REF);
		intent.putExtras(extras);
		PendingIntent pIntent = PendingIntent.getActivity(this, NOTIF_REF, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent)
		.setSmallIcon(icon)
		.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),icon))
		.setTicker(getResources().getString(R.string.ticker_text) + title)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(title)
		.setContentText(content);

		Intent dIntent   = new Intent(this, NotifDeletedReceiver.class);
		// Carries the database row id, not the notification id, so the receiver can find the row
		// when the notification is dismissed.
		dIntent.putExtra("deleteID", cid);
		Log.i("Notif", "Delete intent id: " + cid);
		builder.setDeleteIntent(PendingIntent.getBroadcast(this, NOTIF_REF, dIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

		PendingIntent share = PendingIntent.getActivity(this, NOTIF_REF, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Any other priority string leaves the builder's default priority.
		if (priority.equals("default")) {
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		} else if (priority.equals("min")) {
			builder.setPriority(Notification.PRIORITY_MIN);
		} else if (priority.equals("max")) {
			builder.setPriority(Notification.PRIORITY_MAX);
		}

		if (notifActions == true) {
			builder.addAction(R.drawable.ic_action_share, getString(R.string.share), share);
		}

		// Built last so every setter above, made on the wrapped builder, is part of the result.
		Notification noti    = new Notification.BigTextStyle(builder)
		.bigText(content)
		.setBigContentTitle(title)
		.build();

		// Ongoing notifications cannot be swiped away; the assignment replaces whatever flags
		// build() set with this one.
		if (pinned == true) {
			noti.flags = Notification.FLAG_ONGOING_EVENT;
		}

		sendNotification(noti);
	}

	private void createListNotification(String title, String content,
			int icon, int cid, boolean pinned, String priority) {
		// Items are stored as one string joined by comma and space, e.g. "milk, eggs, bread" gives
		// three items.
		String[] items         = convertStringToArray(content);
		int moreItems = 0;
		// Example: 10 items gives moreItems 3 and the summary "+ 3 more"; 7 or fewer gives no
		// summary.
		if (items.length > 7) {
			moreItems = items.length - 7;
		}
		Notification.Builder builder        = new Notification.Builder(this);
		Intent  intent         = new Intent(this, EditNewList.class);
		Bundle  extras         = new Bundle();
		extras.putString("title", title);
		extras.putStringArray("listItems", items);
		extras.putInt("iconID", icon);
		extras.putInt("id", NOTIF_REF);
		extras.putInt("prevCid", cid);
		extras.putString("priority", priority);
		extras.putBoolean("ongoing", pinned);
		intent.putExtras(extras);
		PendingIntent pIntent  = PendingIntent.getActivity(this, NOTIF_REF, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent)
		.setSmallIcon(icon)
		.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),icon))
		.setTicker(getResources().getString(R.string.ticker_text) + title)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(title)
		.setContentText(content);

		// The style wraps the same builder, so the delete intent, priority and share action set on
		// the builder below still reach the notification built from noti.
		Notification.InboxStyle noti = new Notification.InboxStyle(builder);
		noti.setBigContentTitle(title);
		// Every item is added as a line, including the ones counted in moreItems.
		for (int i=0; i < items.length; i++) {
			// Adds a line of text
			noti.addLine(items[i]);
		}
		
		if (items.length > 7) {
			// Adds "+ moreItems more" at the end of the view
			noti.setSummaryText("+ " + moreItems + " more");
		}

		Intent dIntent = new Intent(this, NotifDeletedReceiver.class);
		dIntent.putExtra("deleteID", cid);
		Log.i("Notif", "Delete intent id: " + cid);
		builder.setDeleteIntent(PendingIntent.getBroadcast(this, NOTIF_REF, dIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent shareIntent   = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// Add data to the intent, the receiving app will decide what to do with it.
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content.toString());

		PendingIntent share  = PendingIntent.getActivity(this, NOTIF_REF, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (priority.equals("default")) {
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		} else if (priority.equals("min")) {
			builder.setPriority(Notification.PRIORITY_MIN);
		} else if (priority.equals("max")) {
			builder.setPriority(Notification.PRIORITY_MAX);
		}

		if (notifActions == true) {
			builder.addAction(R.drawable.ic_action_share, getString(R.string.share), share);
		}

		// Must come after all builder setup, since build reads the builder's state at this point.
		Notification no      = noti.build();

		if (pinned == true) {
			no.flags = Notification.FLAG_ONGOING_EVENT;
		}

		sendNotification(no);
	}

	public static String[] convertStringToArray(String str){
		// The separator is a literal comma and space, so "a,b" stays one item and an empty string
		// gives one empty item.
		String[] arr = str.split(", ");
		return arr;
	}

	private void sendNotification(Notification notif) {
		// Posts under the current id and then increments, e.g. 5 is used and 6 stored, so later
		// notifications get new ids and don't replace earlier ones.
		manager.notify(NOTIF_REF++, notif);

		// get the shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor    = settings.edit();

		// Store the incremented reference ID
		editor.putInt("notifID", NOTIF_REF);
		// commit writes synchronously, so the stored id is current before the next post.
		editor.commit();
	}

	private void makeCrouton(String text) {
		Crouton.makeText(this, text, Style.ALERT).show();
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			// The contextual bar shows the items of context_menu.
			inflater.inflate(R.menu.context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.cab_menu_delete:
				// The delete item only shows an alert crouton and closes the mode; no row is
				// touched.
				makeCrouton("Delete...");

				mode.finish();
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// get the shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Save the currently used notification reference ID
		editor.putInt("notifID", NOTIF_REF);
		editor.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// get the shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Save the currently used notification reference ID
		editor.putInt("notifID", NOTIF_REF);
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list's cursor and the database stay open as long as the screen.
		adapter.getCursor().close();
		DbHelper.close();
	}
}
