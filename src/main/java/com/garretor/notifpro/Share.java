/*
 * Receives text shared from other apps through ACTION_SEND or an auto-send action and turns it
 * into a "Note to Self" notification. It also writes a matching comments_table row, then closes.
 * Priority and ongoing state come from default preferences instead of a form. The notification id
 * counter is shared with QuickNotif through the "notifID" key in MyPrefsFile. getDefault runs
 * nextId before its insert so that deleteID and prevCid match the new row, and sendNotification
 * comes from the parent class.
 */
package com.garretor.notifpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class Share extends MainActivity {
	
	private NotificationManager manager;
	private int NOTIF_REF;
	Notification notif;
	DbHelper DbHelper;
	SQLiteDatabase db;
	SharedPreferences settings;
	String sharedText;
	boolean notifActions;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Same preferences file and key as QuickNotif, so both screens advance one id sequence.
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		NOTIF_REF = settings.getInt("notifID", 1);
		
		// Get instance of Notification Manager
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notif = null;
		
		// Create db and link
		DbHelper = new DbHelper(this);
		db = DbHelper.getWritableDatabase();
		
		notifActions = mySharedPreferences.getBoolean("pref_notif_actions", true);
		
		Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The null check on type keeps startsWith below from being called on null.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if ("*/*".equals(type)) {
            	handleSendText(intent);
			} else if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
            }
        }
        else if("com.google.android.gm.action.AUTO_SEND".equals(action) && type != null){
        	if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if ("*/*".equals(type)) {
            	handleSendText(intent);
			}
        }
	}
	
	private void handleSendText(Intent intent) {
		Notification.Builder builder = new Notification.Builder(this);
		
        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Only when EXTRA_TEXT is present does a notification get posted and the activity finish.
        if (sharedText != null) {
            Notification sNotif = getDefault(builder);
            boolean ongoing = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ongoing_default", false);
			if(ongoing)
				sNotif.flags = Notification.FLAG_ONGOING_EVENT;
			// Called after getDefault has read "notifID" for its request codes and extras, so
			// those match the id posted here.
			sendNotification(sNotif);
			finish();
        }
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DbHelper.close();
	}
    
    // Shared images are read but not used yet
    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }
    
    void handleSendMultipleImages(Intent intent) {
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
    
    private Notification getDefault(Notification.Builder builder){
		// DEFAULT
		Bitmap large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_bookmark);
		builder.setContentTitle("Note to Self")
			   .setContentText(sharedText)
			   .setLargeIcon(large)
			   .setSmallIcon(R.drawable.light)
			   .setTicker(getResources().getString(R.string.ticker_text_default));
				   
		Notification n = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Expects the keys "default", "max" or "min". Any other stored value gets PRIORITY_DEFAULT
		// but is still passed on unchanged in the bundle and the row.
		String priority = prefs.getString("priority", "default");
		
		if(priority.equals("default"))
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		else if(priority.equals("max"))
			builder.setPriority(Notification.PRIORITY_MAX);
		else if(priority.equals("min"))
			builder.setPriority(Notification.PRIORITY_MIN);
		else 
			builder.setPriority(Notification.PRIORITY_DEFAULT);
			
		boolean ongoing = prefs.getBoolean("ongoing_default", false);
		
		// Computed before the insert below, so latest _id + 1 is the id the new row is expected to
		// receive; an empty table gives 1.
		long lastId = DbHelper.nextId();
		
		Intent deleteIntent = new Intent(this, NotifDeletedReceiver.class);
		deleteIntent.putExtra("deleteID", (int)lastId);
		Log.i("Notif","Delete intent id: "+lastId);
		// The request code is the current "notifID", which is the id this notification will be
		// posted under.
		PendingIntent deletePintent = PendingIntent.getBroadcast(this, settings.getInt("notifID", 1), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setDeleteIntent(deletePintent);
		
		// Share
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Note to Self");
		shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
		PendingIntent share = PendingIntent.getActivity(this, settings.getInt("notifID", 1), shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The share action re-shares the same text under the "Note to Self" subject.
		if(notifActions)
		builder.addAction(R.drawable.ic_action_share, getString(R.string.share), share);
		
		// Extras for EditNotification; "id" equals the posted notification id because
		// sendNotification has not run yet.
		Bundle bundle = new Bundle();
		bundle.putString("title", "Note to Self");
		bundle.putString("content", sharedText);
		bundle.putString("priority", priority);
		bundle.putInt("icon", R.drawable.light);
		bundle.putInt("id", settings.getInt("notifID", 1));
		bundle.putBoolean("ongoing", ongoing);
		bundle.putInt("prevCid", (int)lastId);
		
		// "ongoing" is always "true" and "there" always "on"; the real ongoing state goes into
		// "pinned" as "true" or "false".
		ContentValues cv = new ContentValues();
		
		cv.put("name", "text");
		cv.put("title", "Note to Self");
		cv.put("content", sharedText);
		cv.put("icon", R.drawable.light);
		cv.put("ongoing", "true");
		cv.put("there", "on");
		// Stored as the other screens do, for History and the restore at boot.
		cv.put("pinned", String.valueOf(ongoing));
		cv.put("priority", priority);
		
		// The insert happens inside the builder, after nextId has been read. Keeping that order is
		// what makes deleteID and prevCid equal this row's _id.
		db.insert("comments_table",null, cv);
		
		Intent notificationIntent = new Intent(this, EditNotification.class);
		notificationIntent.putExtras(bundle);
		// FLAG_UPDATE_CURRENT refreshes the extras if a PendingIntent with this request code
		// already exists.
		PendingIntent contentIntent = PendingIntent.getActivity(this, settings.getInt("notifID", 1), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		
		Notification.BigTextStyle bigText = new Notification.BigTextStyle(builder);
		bigText.bigText(sharedText);
		bigText.setBigContentTitle("Note to Self");
		n = bigText.build();
		
		return n;
	}
}
