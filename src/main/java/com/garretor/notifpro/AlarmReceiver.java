/*
 * Turns a scheduled alarm broadcast into a posted notification. onReceive reads the row id "cid"
 * from the intent, loads that row from comments_table through DbHelper and, when the row's name
 * column is "text", builds a notification with tap, dismiss, share and optional snooze intents.
 * The row's values live in fields filled by onReceive that createNotif then reads, so createNotif
 * depends on onReceive running first. Notification ids come from a "notifID" counter in
 * MyPrefsFile that sendNotification increments and saves after each post. setAlarm schedules an
 * RTC_WAKEUP broadcast back to this receiver carrying a cid.
 */
package com.garretor.notifpro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	
	Vibrator myVibrator;
	private NotificationManager manager;
	/**
	 * The id for the next notification, loaded in onReceive and post-incremented in
	 * sendNotification.
	 */
	private int NOTIF_REF;
	DbHelper DbHelper;
    SQLiteDatabase db;
    String title;
    String content;
    String type;
    String pinned;
    String priority;
    String ongoing;
    int iconID;
    int cid;
    public static final String PREFS_NAME = "MyPrefsFile";
    SharedPreferences settings;
		/**
		 * The first value is the delay before vibrating, then on/off durations alternate in ms:
		 * wait 50, vibrate 100, pause 100, vibrate 100, pause 1000.
		 */
		long[] vibratePattern = new long[] {
			50, 100, 100, 100, 1000
	};
	SharedPreferences prefs;
	
    @Override
    public void onReceive(Context ctx, Intent intent) 
    {
    	Log.i("Notif", "Alarm received");
    	myVibrator =  (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    	settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    	// Defaults to 1 when the counter has never been saved.
    	NOTIF_REF = settings.getInt("notifID", 1);
    	manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// set up db
    	DbHelper = new DbHelper(ctx);
    	db = DbHelper.getWritableDatabase();
    	
    	// do query
    	String[] column = {
  			"_id",
  	          "title",
  	          "content",
  	          "icon",
  	          "name",
  	          "pinned",
  	          "priority"
        };
        
    	String WHERE = " _id=";
        // A missing extra gives 0, and the query below then looks up _id 0.
        cid=intent.getIntExtra("cid", 0);
      	Log.i("Notif", "ID received from intent: " + cid);
        
        // The selection is built by concatenation, e.g. cid 42 gives " _id= 42"; since cid is an
        // int, only a number can enter the clause.
        Cursor c = db.query("comments_table", column, WHERE + " " + cid,
        		null, null, null,  "_id" + " DESC");

        
        // Only the first row is read; a cid with no row posts nothing.
        if (c != null && c.moveToFirst()) { 
            title = c.getString(c.getColumnIndex("title"));
            content = c.getString(c.getColumnIndex("content"));
            type = c.getString(c.getColumnIndex("name"));
            priority = c.getString(c.getColumnIndex("priority"));
            // ongoing and pinned are both read from the "pinned" column.
            ongoing = c.getString(c.getColumnIndex("pinned"));
            // The icon column holds a drawable resource id stored as text; non-numeric text makes
            // parseInt throw NumberFormatException.
            iconID = Integer.parseInt(c.getString(c.getColumnIndex("icon")));
            pinned = c.getString(c.getColumnIndex("pinned"));
            
            // The name column selects the layout: "text" goes to createNotif, any other value to
            // createListNotif.
            if (type.equals("text")) {
                createNotif(ctx);
            } else { createListNotif(ctx); }
        }
        c.close();
        DbHelper.close();
    }
    
    void createNotif(Context ctx) {
    	Notification.Builder builder = new Notification.Builder(ctx);
    	Intent notifyIntent = new Intent(ctx, EditNotification.class);

		Bundle data = new Bundle();
		boolean ongoingExtra = false;
		// pinned is stored as a string, and only the exact text "true" counts as pinned.
		if(pinned.equals("true")) { ongoingExtra = true; }
		data.putString("title", title);
		data.putString("content", content);
		data.putString("priority", priority);
		data.putBoolean("ongoing", ongoingExtra);
		data.putInt("icon", iconID);
		data.putInt("id", NOTIF_REF);
		data.putInt("prevCid", cid);
		notifyIntent.putExtras(data);
		// Using NOTIF_REF as the request code gives each notification its own PendingIntent;
		// FLAG_UPDATE_CURRENT replaces the extras when a matching one already exists, so a shared
		// code would let a later alarm overwrite an earlier tap intent.
		PendingIntent pi = PendingIntent.getActivity(ctx, NOTIF_REF, notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
    	
		builder.setContentIntent(pi).setSmallIcon(iconID).setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), iconID))
		.setTicker(ctx.getResources().getString(R.string.reminder_ticker) + title).setWhen(
		    System.currentTimeMillis()).setContentTitle(title).setContentText(content);
		
		// Each sound, vibrate and LED preference defaults to true when unset.
		boolean vibratePref = prefs.getBoolean("pref_reminder_notif_vibrate", true);
		boolean soundPref = prefs.getBoolean("pref_reminder_notif_sound", true);
		boolean ledPref = prefs.getBoolean("pref_reminder_notif_led", true);
		if(vibratePref) builder.setVibrate(vibratePattern);
		if(soundPref) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// The LED blinks on for 750 ms, then off for 1000 ms.
		if(ledPref) builder.setLights(Color.CYAN, 750, 1000);
		
		// The delete intent fires when the user dismisses the notification and hands the row's cid
		// to NotifDeletedReceiver.
		Intent i = new Intent(ctx, NotifDeletedReceiver.class);
		i.putExtra("deleteID", cid);
		PendingIntent nClickedIntent = PendingIntent.getBroadcast(ctx, NOTIF_REF, i, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setDeleteIntent(nClickedIntent);
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		// This reuses the NOTIF_REF request code, but the ACTION_SEND intent differs from the tap
		// intent, so it gets its own PendingIntent.
		PendingIntent share = PendingIntent.getActivity(ctx, NOTIF_REF, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Any other priority string leaves the builder's default priority.
		if(priority.equals("default")) {
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		} else if(priority.equals("min")) {
			builder.setPriority(Notification.PRIORITY_MIN);
		} else if(priority.equals("max")) {
			builder.setPriority(Notification.PRIORITY_MAX);
		}
		
		boolean notifActions = prefs.getBoolean("pref_notif_actions", true);
		boolean snoozeAction = prefs.getBoolean("pref_reminder_snooze", false);
		if(snoozeAction) {
			Intent newIntent = new Intent(ctx, SnoozeTrigger.class);
			newIntent.putExtra("cid", cid);
			newIntent.putExtra("notifID", NOTIF_REF);
			Log.i("Notif", "ID sent to service: " + cid);
			// The snooze PendingIntent is keyed by cid rather than NOTIF_REF, so a later
			// notification for the same row replaces this one's extras.
			PendingIntent newPendInt = PendingIntent.getBroadcast(ctx, cid, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_action_alarm, ctx.getString(R.string.reminder_snooze_title), newPendInt);
		}
		
		if(notifActions) {
			builder.addAction(R.drawable.ic_action_share, ctx.getString(R.string.share), share);
		}
		
		// BigTextStyle shows the full content and title when the notification is expanded; build()
		// produces the Notification from the builder.
		Notification noti = new Notification.BigTextStyle(builder).bigText(content).setBigContentTitle(title).build();
		boolean isPinned = false;
		if(pinned.equals("true")) { isPinned = true; }
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away.
		if(isPinned) noti.flags |= Notification.FLAG_ONGOING_EVENT;
		
		sendNotification(noti, ctx);
	}
    
    void createListNotif(Context ctx) {
    	
    }
    
    private void sendNotification(Notification notif, Context ctx) {
		// Post-increment posts under the current id and stores the next one, e.g. stored 5 →
		// posted as id 5, saved as 6; commit() writes synchronously before onReceive returns.
		manager.notify(NOTIF_REF++, notif);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("notifID",NOTIF_REF);
		editor.commit();
	}
    
    
    private void setAlarm(Calendar targetCal, long cid, Context context){
    	Intent intent = new Intent(context, AlarmReceiver.class);
    	// cid is narrowed to int for both the extra and the request code; scheduling the same cid
    	// again with FLAG_UPDATE_CURRENT makes a matching PendingIntent, so AlarmManager replaces
    	// the earlier alarm.
    	intent.putExtra("cid", (int) cid);
    	Log.i("Notif", "ID sent to service: " + cid);
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) cid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	//set the alarm for particular time
    	alarmManager.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);
     }
}
