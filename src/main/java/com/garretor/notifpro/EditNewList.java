/*
 * Edits a list notification: the launching intent supplies the title, items, icon, notification
 * id, priority, ongoing flag and the database row id of the previous save (prevCid). The items are
 * held in the static newestListItems and shown in a drag-sort fragment, and menu actions add an
 * item, rename the list, save, or delete. Save calls updateNotif, which reposts an inbox-style
 * notification under the same id with a fresh bundle so tapping it reopens this activity, and
 * marks the prevCid row not ongoing; the save case then inserts a new row holding the joined list.
 * Delete cancels the notification and marks the same row not ongoing.
 */
package com.garretor.notifpro;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.mobeta.android.dslv.DragSortController;

import java.util.ArrayList;
import java.util.Arrays;

public class EditNewList extends FragmentActivity {
	int gotIcon, id, extra;
	String title, priority;
	String[] items;
	boolean ongoing, notifActions;
	private NotificationManager manager;
	ActionBar bar;
	DSLVFragment f;
	private static final int MESSAGE_SENT = 1;
	private UndoBarController mUndoBarController;
	SharedPreferences mySharedPreferences;
	/**
	 * Static, so one list is shared by every instance and outlives the activity; onCreate resets
	 * it from the intent, and getNewList can replace it from outside.
	 */
	static ArrayList<String> newestListItems = new ArrayList<String>();
	/**
	 * getInt yields 0 when the intent has no "prevCid", and the updates then look for the row
	 * whose _id is 0.
	 */
	static long prevCid = 0;
	DbHelper DbHelper;
	SQLiteDatabase db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.test_bed_main);

		bar = getActionBar();
		
		manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		/* Create DB helper */
		DbHelper = new DbHelper(this);
		// The database stays open for the activity's whole life and is closed through DbHelper in
		// onDestroy.
		db=DbHelper.getWritableDatabase();
		
		getIntent();

		/* Set up notification with given values */
		Bundle b = getIntent().getExtras();

		/* Populate variables with intent bundle extras */
		gotIcon = b.getInt("iconID");
		title = b.getString("title");
		// The intent must carry "listItems": Arrays.asList below throws on a null array.
		items = b.getStringArray("listItems");
		id = b.getInt("id");
		priority = b.getString("priority");
		ongoing = b.getBoolean("ongoing");
		prevCid = b.getInt("prevCid");
		
		/* Get settings */
		mySharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);		
		notifActions = mySharedPreferences.getBoolean("pref_notif_actions", true);
		
		Log.i("Notif", "Got id of " + id);

		// Copied into a new ArrayList because Arrays.asList returns a fixed-size view that would
		// reject the add dialog's add calls.
		newestListItems = new ArrayList<String>(Arrays.asList(items));
		
		/* Edit title and set up action bar */
		bar.setTitle(title);
		bar.setHomeButtonEnabled(true);
	
		/* Set up part of action bar for modal mode - on lower part of screen*/
	    Drawable colorDrawable = new ColorDrawable(0xFFFA6900);
	    Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
	    LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });
	    // set background to ActionBar
	    getActionBar().setBackgroundDrawable(ld);
	    bar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bottom_solid_orange));
		
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy; the restored one is looked up by its "Notif" tag instead.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.test_bed, getNewDslvFragment(items), "Notif")
					.commit();
		} else {
			f = (DSLVFragment) getFragmentManager().findFragmentByTag("Notif");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DbHelper.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-read on resume so that a change made in settings while this screen was paused decides
		// whether the next save shows the share action.
		notifActions = mySharedPreferences.getBoolean("pref_notif_actions", true);
	}
	
	private Fragment getNewDslvFragment(String[] items) {
		f = DSLVFragment.newInstance(items);
		
		// Items can be flung sideways to remove them and dragged from the moment of touch to
		// reorder them.
		f.removeMode = DragSortController.FLING_REMOVE;
		f.removeEnabled = true;
		
		f.dragStartMode = DragSortController.ON_DOWN;
		f.sortEnabled = true;
		f.dragEnabled = true;
		
		return f;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			
			
			switch (item.getItemId()) {
		    case R.id.menu_list_save:
		    	/* Update notification */
		    	updateNotif();
		   		
		    	/* Add changed values to database */
	        	ContentValues cv=new ContentValues();
	        	cv.put("name", "list");
	        	cv.put("title", title);
		   		
		   		/* Convert String ArrayList to String[] result to hand to
		   		 * convertArrayToString method */
				String[] itemArray = new String[newestListItems.size()];
				// toArray fills the presized array, and the join uses ", ", so the items milk and
				// eggs are stored as "milk, eggs".
				cv.put("content", convertArrayToString(newestListItems.toArray(itemArray)));
				
				
				/* Set new cv */
				cv.put("icon", gotIcon);
				// Two separate string flags: "ongoing" marks the row as current until a later
				// update sets it to "false", while "pinned" records whether the notification was
				// ongoing, as "true" or "false".
				cv.put("ongoing", "true");
				cv.put("there", "on");
				cv.put("pinned", String.valueOf(ongoing));
				cv.put("priority", priority);
				
				// Each save adds a new row instead of changing the old one; the old one only has
				// its ongoing column set to "false".
				db.insert("comments_table", null, cv);
				

				finish();
				break;
			case R.id.menu_list_add:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.edit_text_add));
				
				// Set up the input
				final EditText input = new EditText(this);
				// Plain text input, capitalizing the first letter of sentences
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				builder.setView(input);
				
				// Set up the buttons
				builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    	// Adds to both the fragment's adapter, which the screen shows, and
				    	// newestListItems, which the save reads.
				    	f.adapter.add(input.getText().toString());
				    	newestListItems.add(input.getText().toString());
				    }
				});
				builder.setNegativeButton(getString(R.string.cancel), null);

				AlertDialog dialog = builder.create();
				// Open keyboard automatically
				dialog.getWindow().setSoftInputMode(
					      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				dialog.show();
				break;
				
			case R.id.menu_list_title:
				/* Change title*/
				AlertDialog.Builder newBuilder = new AlertDialog.Builder(this);
				newBuilder.setTitle(getString(R.string.menu_list_edit_title));
				
				// Set up the input
				final EditText newInput = new EditText(this);
				newInput.setText(title);
				
				newBuilder.setView(newInput);
				
				// Set up the buttons
				newBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    	/* Set new title */
				    	title = newInput.getText().toString();
				    	bar.setTitle(title);
				    }
				});
				newBuilder.setNegativeButton(getString(R.string.cancel), null);

				AlertDialog titleDialog = newBuilder.create();
				titleDialog.getWindow().setSoftInputMode(
					      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				
				titleDialog.show();
				break;
				
			case R.id.menu_list_delete:
				/* Delete notification */
			    	
			    	/* Open AlertDialog */
					new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_warning_light)
						.setTitle(R.string.warning)
						.setMessage(R.string.warning_dialog_single_notif)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.i("NotifEdit", "ID to be deleted: " + id);
								// Cancels the notification under the launching id, then gives the
								// prevCid row the same ongoing "false" update that updateNotif
								// makes.
								manager.cancel(id);
								
								/* Set variable for ongoing to false */
								ContentValues values = new ContentValues();
					    		values.put("ongoing", "false");

					    		// Which row to update, based on the ID
					    		String selection = "_id" + " LIKE ?";
					    		String[] selectionArgs = { String.valueOf(prevCid) };

					    		db.update(
					    		    "comments_table",
					    		    values,
					    		    selection,
					    		    selectionArgs);
								
					    		finish();
								}
							}).setNegativeButton(R.string.cancel, null).show();
				break;
				
		    default:
		    	break;
		    }
		// Each case also reaches the superclass, which handles item ids this switch ignores.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stores the given list reference itself, so later changes to that list show up in what the
	 * save writes.
	 */
	public static void getNewList(ArrayList<String> list){
		newestListItems = list;
	}

	@Override
	public void onBackPressed() {
		// Open exit dialog box
		openQuitDialog();
	}
	
	/**
	 * Joins with ", " and no trailing separator: {"a","b","c"} gives "a, b, c", a single element
	 * comes back unchanged and an empty array gives "".
	 */
	public static String convertArrayToString(String[] array){
	    String str = "";
	    for (int i = 0;i<array.length; i++) {
	        str = str+array[i];
	        // Do not append comma at the end of last element
	        if(i<array.length-1){
	            str = str+", ";
	        }
	    }
	    return str;
	}
	
	private void updateNotif(){
		
		String[] bundleItems = new String[newestListItems.size()];
		bundleItems = newestListItems.toArray(bundleItems);
		
		// Counts items beyond seven for the summary line: 10 items give extra 3 and the summary "+
		// 3 more". With seven or fewer, extra keeps its earlier value, but no summary is set.
		if(	newestListItems.size()>7){
			extra = newestListItems.size()-7;
		}
		
		/* Create notification builder */
		Notification.Builder builder = new Notification.Builder(this);
		
		/* Add extras to notification */
		/* Set up notification with given values */
		Bundle bundle = new Bundle();
		bundle.putString( "title", title);
		bundle.putBoolean("ongoing", ongoing);
		bundle.putStringArray("listItems", bundleItems);
		bundle.putInt("iconID", gotIcon);
		bundle.putInt("id", id);
		bundle.putString("priority", priority);
		
		// The row the save inserts gets the highest _id plus one; the next edit and the delete
		// intent retire it.
		long lastId = DbHelper.nextId();
		// The same row id becomes prevCid for the next edit and deleteID for the delete intent.
		bundle.putInt("prevCid", (int) lastId);
		
		/* Create pending intent to set as content intent*/
		Intent intent = new Intent(this, EditNewList.class);
		intent.putExtras(bundle);
		// With FLAG_UPDATE_CURRENT an existing matching pending intent for request code id gets
		// its extras replaced, so tapping the notification opens the latest list.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// List.toString gives "[a, b]"; dropping the first and last characters leaves "a, b", and
		// an empty list gives "".
		String reduced = newestListItems.toString().substring(1, (newestListItems.toString().length()-1));
		builder.setContentIntent(contentIntent)
		.setContentTitle(title)
		.setContentText(reduced)
		.setTicker(getResources().getString(R.string.ticker_text_updated))
		.setSmallIcon(gotIcon)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), gotIcon));
		
		/* Set priority */
		if (priority.equals("default")){
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		}
		else if (priority.equals("max")){
			builder.setPriority(Notification.PRIORITY_MAX);
		}
		else if (priority.equals("min")){
			builder.setPriority(Notification.PRIORITY_MIN);
		}
		else {
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		}
		
		Intent deleteIntent = new Intent(this, NotifDeletedReceiver.class);
		deleteIntent.putExtra("deleteID", (int) lastId);
		// When the notification is dismissed, NotifDeletedReceiver receives the row id in
		// "deleteID".
		builder.setDeleteIntent(PendingIntent.getBroadcast(this, id, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, newestListItems.toString());
		PendingIntent share = PendingIntent.getActivity(this, id, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (notifActions) {
			builder.addAction(R.drawable.ic_action_share, getString(R.string.share), share );
		}
		
		
		/* Create an inbox style notification */
		Notification.InboxStyle n = new Notification.InboxStyle(builder);
		n.setBigContentTitle(title);
		
		// Every item becomes a line, and the summary set below reports how many there are beyond
		// seven.
		for(int i = 0; i < newestListItems.size(); i++){
				n.addLine(newestListItems.get(i));			
		}
		
		String summary = "";
		if (newestListItems.size()>7){
			summary = "+ " + extra + " more";
			n.setSummaryText(summary);
		}
		
		/* Build the Inbox Style notification */
		Notification no = n.build();
		
		/* Set flag for ongoing */
		if (ongoing){
			// The assignment replaces the flags build() set, leaving only FLAG_ONGOING_EVENT,
			// which keeps the user from swiping the notification away.
			no.flags = Notification.FLAG_ONGOING_EVENT;
		}
		
		/* Actually update notification and notify */
		manager.notify(id, no);
		
		/* Set variable for ongoing to false */
		ContentValues values = new ContentValues();
		values.put("ongoing", "false");

		// Which row to update, based on the ID
		String selection = "_id" + " LIKE ?";
		String[] selectionArgs = { String.valueOf(prevCid) };

		// Retires the row from the previous save; the save case inserts its replacement
		// afterwards.
		db.update(
		    "comments_table",
		    values,
		    selection,
		    selectionArgs);
		
		Log.i("Notif", "Update id of " + id);
	}
	
	public static String[] convertStringToArray(String str){
	    // Reverses convertArrayToString for items that contain no ", "; an item that does contain
	    // ", " comes back as two items.
	    String[] arr = str.split(", ");
	    return arr;
	}
	
	/**
	 * Posts a non-ongoing, default-priority inbox notification from the given title and items,
	 * then finishes. The bundle id and the request code come from the "notifID" value in
	 * "MyPrefsFile" (1 if unset), while notify uses the id field.
	 */
	private void createNotif(String title, String[] items, int icon){
		
		if(	items.length>7){
			extra = items.length-7;
		}
		
		/* Get notification prefs */
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		
		/* Set up notification */
		Notification.Builder builder = new Notification.Builder(this);
		
		
		/* Add extras to notification */
		/* Set up notification with given values */
		Bundle bundle = new Bundle();
		bundle.putString( "title", title);
		bundle.putBoolean("ongoing", false);
		bundle.putStringArray("listItems", items);
		bundle.putInt("iconID", icon);
		bundle.putInt("id", settings.getInt("notifID", 1));
		bundle.putString("priority", "default");
		
		/* Create pending intent to set as content intent*/
		Intent intent = new Intent(this, EditNewList.class);
		intent.putExtras(bundle);
		PendingIntent contentIntent = PendingIntent.getActivity(this, settings.getInt("notifID", 1), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentIntent(contentIntent)
		.setContentTitle(title)
		.setContentText(title + " " + getString(R.string.list))
		.setTicker(getResources().getString(R.string.ticker_text_updated))
		.setSmallIcon(icon)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
		.setPriority(Notification.PRIORITY_DEFAULT);
				
		/* Create an inbox style notification */
		Notification.InboxStyle n = new Notification.InboxStyle(builder);
		n.setBigContentTitle(title);
		
		/* Adds all items in items to the expanded notification */
		for(int i = 0; i < items.length; i++){
				n.addLine(items[i]);			
		}
		
		String summary = "";
		if (items.length>7){
			summary = "+ " + extra + " more";
			n.setSummaryText(summary);
		}
		
		Notification no = n.build();
		
		manager.notify(id, no);
		Log.i("Notif", "Update id of " + id);
		
		/* Finish this activity */
		finish();
	}
	
	void openQuitDialog() {
		// The negative button has a null listener, so it only closes the dialog and keeps the
		// screen open.
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_warning_light)
		.setTitle(getString(R.string.exit))
		.setMessage(getString(R.string.exit_message))
		.setPositiveButton(getString(R.string.confirm_exit), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				}
			}).setNegativeButton(getString(R.string.cancel), null).show();
			}
}
