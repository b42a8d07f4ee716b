/*
 * Collects a title, content, an ongoing checkbox and a priority label on a form, then on Create
 * posts one notification and records it as a row in comments_table before closing. The Create
 * handler picks getDefault or getBigText by content length. Either one sets the builder's
 * priority, fills the extras that EditNotification receives, and attaches a delete broadcast to
 * NotifDeletedReceiver plus an optional share action. sendNotification then posts under NOTIF_REF
 * and saves the next id as "notifID" in MyPrefsFile. The spinner label (item), the resolved
 * priority key (priority) and the saved "notifID" are the state that links these steps.
 */
package com.garretor.notifpro;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class QuickNotif extends Activity {
	
	private NotificationManager manager;
	/**
	 * Id for the next notify call. It is loaded from "notifID" at start and advanced by
	 * sendNotification, so ids keep rising across launches.
	 */
	private int NOTIF_REF;
	Notification notif;
	Button cancel,create;
	EditText title,content;
	CheckBox isOngoing;
	SQLiteDatabase db;
	DbHelper DbHelper;
	/**
	 * Spinner label exactly as displayed; the builder methods compare it against the English
	 * labels "Normal", "Maximum" and "Minimum (hides icon)".
	 */
	static String item;
	boolean alwaysOngoing;
	Spinner prioritySpinner;
	SharedPreferences settings;
	public static final String PREFS_NAME = "MyPrefsFile";
	boolean notifActions;
	// The priority key the last built notification used, stored with its row.
	String priority;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_notif);
		
		setTitle(getResources().getString(R.string.quick_notif_title));
		
		// Create db and link
		DbHelper = new DbHelper(this);
		db = DbHelper.getWritableDatabase();
		
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Falls back to 1 when no notification has been posted yet.
		NOTIF_REF = settings.getInt("notifID", 1);
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Controls whether the share action is added; it is on unless the user turned it off.
		notifActions = mySharedPreferences.getBoolean("pref_notif_actions", true);
		// Get instance of Notification Manager
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notif = null;
				
		// One builder serves the Create handler, and it is captured by the listener below; the
		// activity finishes after each post, so it is configured once per screen.
		Notification.Builder builder = new Notification.Builder(this);
		
		cancel = (Button) findViewById(R.id.quickNotifCancel);
		create = (Button) findViewById(R.id.QuickNotifCreate);
		title = (EditText) findViewById(R.id.quickNotifTitle);
		content = (EditText) findViewById(R.id.quickNotifContent);
		isOngoing = (CheckBox) findViewById(R.id.quickNotifCheckbox);
		prioritySpinner = (Spinner) findViewById(R.id.prioritySpinnerQuickNotif);
		
		alwaysOngoing = mySharedPreferences.getBoolean("pref_always_checked", false);
		// The preference only pre-ticks the box; the user can still untick it before Create.
		if(alwaysOngoing) isOngoing.setChecked(true);
		
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.priorities, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prioritySpinner.setAdapter(spinnerAdapter);
		
		prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view,
		            int pos, long id) {
		        item = parent.getItemAtPosition(pos).toString();
		        
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    	
		    }
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Take to parent activity
				finish();
			}
		});
		
		create.setOnClickListener(new View.OnClickListener() {
			
			Notification qNotif = null;
			@Override
			public void onClick(View v) {
				// Creating notif depends on whether style used is BigTextStyle or not
					if(content.getText().toString().length() <= 30){
						qNotif = getDefault(builder);
					}
					else{
						if(content.getText().toString().length() > 30)
							qNotif = getBigText(builder);
						else
							qNotif = getBigText(builder);
					}
				// Ongoing notifications cannot be swiped away. The assignment leaves
				// FLAG_ONGOING_EVENT as the only flag on the built notification.
				if(isOngoing.isChecked())
					qNotif.flags = Notification.FLAG_ONGOING_EVENT;

				// Show notification
				sendNotification(qNotif);
				
				// The row mirrors the posted notification for the list screens. "ongoing" is
				// always "true" and "there" always "on", while the checkbox state is carried by
				// "pinned".
				ContentValues cv = new ContentValues();
				
				// Create basic notif for cursor adapter
				cv.put("name", "text");
				cv.put("title", title.getText().toString());
				cv.put("content", content.getText().toString());
				cv.put("icon",R.drawable.light);
				cv.put("there", "on");
				cv.put("ongoing", "true");
				boolean ongoing = false;
				String pinned = "false";
				if(isOngoing.isChecked())
					ongoing = true;
				if(ongoing)
					pinned = "true";
				cv.put("pinned", pinned);
				// Set as a side effect of whichever builder method ran above, so this read depends
				// on that call happening first.
				cv.put("priority", priority);
				// The insert must come after building, because the builder predicted this row's
				// _id for prevCid and deleteID; inserting any other row in between would break
				// that match.
				db.insert("comments_table",null,cv);
				
				// Take her back home
				QuickNotif.this.finish();
			}
		});
	}
	
	// Build text only notification
	private Notification getDefault(Notification.Builder builder){
		// DEFAULT
		Bitmap large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_bookmark);
		builder.setContentTitle(title.getText().toString())
			   .setContentText(content.getText().toString())
			   .setLargeIcon(large)
			   .setSmallIcon(R.drawable.ic_action_bookmark)
			   .setTicker(getResources().getString(R.string.ticker_text_default));
			   
		Notification n = null;
		
		// These extras reach EditNotification when the notification is tapped. "id" reads
		// "notifID" before sendNotification advances it, so it equals the id the notification is
		// posted under.
		Bundle bundle = new Bundle();
		bundle.putString("title", title.getText().toString());
		bundle.putString("content", content.getText().toString());
		bundle.putString("priority", item);
		bundle.putInt("icon", R.drawable.ic_action_bookmark);
		bundle.putInt("id", settings.getInt("notifID", 1));
		bundle.putBoolean("ongoing", isOngoing.isChecked());
		
		// Unknown labels fall back to PRIORITY_DEFAULT, and the bundle keeps the raw label as
		// "priority".
		if(item.equals("Normal")){
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		    bundle.putString("priority", "default");
		}
		else if(item.equals("Maximum")){
			builder.setPriority(Notification.PRIORITY_MAX);
			bundle.putString("priority", "max");
		}
		else if(item.equals("Minimum (hides icon)")){
			builder.setPriority(Notification.PRIORITY_MIN);
			bundle.putString("priority", "min");
		}
		else 
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		// Stores the key that the Create handler writes into the row's priority column.
		priority = bundle.getString("priority");
		
		// The next row id is predicted as latest _id + 1, or 1 when the table is empty. For
		// example, a latest _id of 7 gives 8. It becomes deleteID so the receiver can find the row
		// inserted after this.
		long lastId = DbHelper.nextId();
		bundle.putInt("prevCid", (int)lastId);
		
		// Intents
		Intent notificationIntent = new Intent(this, EditNotification.class);
		notificationIntent.putExtras(bundle);
		
		// PendingIntents
		PendingIntent contentIntent = PendingIntent.getActivity(this, settings.getInt("notifID", 1), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		
		Intent deleteIntent = new Intent(this, NotifDeletedReceiver.class);
		deleteIntent.putExtra("deleteID", (int)lastId);
		Log.i("Notif", "Delete intent id: "+lastId);
		// Broadcast fires when the user dismisses the notification, passing the predicted row id
		// so the receiver can act on that row.
		PendingIntent deletePintent = PendingIntent.getBroadcast(this, settings.getInt("notifID", 1), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setDeleteIntent(deletePintent);
		
		// ACTIONS
		// Share
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title.getText().toString());
		shareIntent.putExtra(Intent.EXTRA_TEXT, content.getText().toString());
		// It shares the request code with the content intent, but the intents differ (ACTION_SEND
		// versus an explicit component), so they do not replace each other.
		PendingIntent share = PendingIntent.getActivity(this, settings.getInt("notifID", 1), shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if(notifActions)
			builder.addAction(R.drawable.ic_action_share, getString(R.string.share), share);
				
		// Building through the style lets the expanded notification show the full content and
		// title instead of one truncated line.
		Notification.BigTextStyle bigText = new Notification.BigTextStyle(builder);
		bigText.bigText(content.getText().toString());
		bigText.setBigContentTitle(title.getText().toString());
		n = bigText.build();
		
		return n;
	}
	
	// Build big text notification
	private Notification getBigText(Notification.Builder builder){
		// DEFAULT
		Bitmap large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_bookmark);
		builder.setContentTitle(title.getText().toString())
			   .setContentText(content.getText().toString())
			   .setLargeIcon(large)
			   .setSmallIcon(R.drawable.ic_action_bookmark)
			   .setTicker(getResources().getString(R.string.ticker_text_default));
		
		Notification n = null;
		// Priority comes from the spinner's label, as in getDefault; any other label gives "default".
		priority = item.equals("Maximum") ? "max" : item.equals("Minimum (hides icon)") ? "min" : "default";
		
		if(priority.equals("default"))
		    builder.setPriority(Notification.PRIORITY_DEFAULT);
		else if(priority.equals("max"))
			builder.setPriority(Notification.PRIORITY_MAX);
		else if(priority.equals("min"))
			builder.setPriority(Notification.PRIORITY_MIN);
		else 
			builder.setPriority(Notification.PRIORITY_DEFAULT);
			
		// Holds the same extras as in getDefault, except that "priority" is always one of the
		// three keys.
		Bundle bundle = new Bundle();
		bundle.putString("title", title.getText().toString());
		bundle.putString("content", content.getText().toString());
		bundle.putString("priority", priority);
		bundle.putInt("icon", R.drawable.ic_action_bookmark);
		bundle.putInt("id", settings.getInt("notifID", 1));
		bundle.putBoolean("ongoing", isOngoing.isChecked());
		// As in getDefault, prevCid and the delete intent carry the _id of the row inserted below.
		long lastId = DbHelper.nextId();
		bundle.putInt("prevCid", (int)lastId);
		// Intents
		Intent notificationIntent = new Intent(this, EditNotification.class);
		notificationIntent.putExtras(bundle);
				
		// ACTIONS
		// Share
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title.getText().toString());
		shareIntent.putExtra(Intent.EXTRA_TEXT, content.getText().toString());
		PendingIntent share = PendingIntent.getActivity(this, settings.getInt("notifID", 1), shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The content intent is created after the share intent, but it still uses the same
		// notification-id request code; the two do not clash because their intents differ.
		PendingIntent contentIntent = PendingIntent.getActivity(this, settings.getInt("notifID", 1), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		Intent deleteIntent = new Intent(this, NotifDeletedReceiver.class);
		deleteIntent.putExtra("deleteID", (int)lastId);
		// Same dismissal broadcast as in getDefault, carrying the predicted row id.
		builder.setDeleteIntent(PendingIntent.getBroadcast(this, settings.getInt("notifID", 1), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		if(notifActions)
			builder.addAction(R.drawable.ic_action_share, "Share", share);
				
		Notification.BigTextStyle bigText = new Notification.BigTextStyle(builder);
		bigText.bigText(content.getText().toString());
		bigText.setBigContentTitle(title.getText().toString());
		n = bigText.build();
		return n;
	}
	
	public void sendNotification(Notification notif){
		// Post-increment posts under the current id and then advances it; for example, with
		// NOTIF_REF 5 the notification is id 5 and 6 is saved. commit writes synchronously, so the
		// next screen to read "notifID" sees 6.
		manager.notify(NOTIF_REF++, notif);
		// Update Id
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("notifID", NOTIF_REF);
		editor.commit();
		Log.i("Notif","Id = "+NOTIF_REF);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper opened in onCreate, which owns the db handle used by the Create
		// handler.
		DbHelper.close();
	}
}
