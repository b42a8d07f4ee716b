/*
 * Snoozes a reminder: it schedules an AlarmReceiver broadcast for the same cid a set number of
 * minutes from now, tells the user, and removes the notification shown under notifID.
 */
package com.garretor.notifpro;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class SnoozeTrigger extends BroadcastReceiver{
	NotificationManager manager;
	SharedPreferences mySharedPreferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Get values from intent
		int cid = intent.getIntExtra("cid", 0);
		int notifID = intent.getIntExtra("notifID", 0);
		Calendar current = Calendar.getInstance();
		// Minutes come from a string preference; for example "10" adds 600 seconds. An empty or
		// non-numeric value makes parseInt throw NumberFormatException.
		int mins = Integer.parseInt(mySharedPreferences.getString("reminder_snooze_duration", ""));
		current.add(Calendar.SECOND, mins*60);
		
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.putExtra("cid", cid);
		Log.i("Notif","ID sent to service: "+cid);
		// The request code is cid, so snoozing the same reminder again updates its one alarm
		// rather than adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, cid, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
	    alarmManager.set(AlarmManager.RTC_WAKEUP, current.getTimeInMillis(), pendingIntent);
		
	    // Tell user
	    Toast.makeText(context, context.getResources().getString(R.string.snooze_toast)+""+mins+" "+context.getResources().getString(R.string.mins), Toast.LENGTH_SHORT).show();
        // The notification is cancelled only after the alarm is set, so the reminder stays visible
        // if an earlier step throws.
        manager.cancel(notifID);
    }

}
