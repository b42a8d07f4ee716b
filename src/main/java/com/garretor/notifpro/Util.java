/*
 * Opens the ClearAll screen whenever this receiver gets a broadcast, whatever the intent holds.
 */
package com.garretor.notifpro;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Util extends BroadcastReceiver {

	private NotificationManager manager;
	SharedPreferences mySharedPreferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent clearIntent = new Intent(context, ClearAll.class);
		// A receiver has no activity task, so starting an activity from its context needs
		// FLAG_ACTIVITY_NEW_TASK.
		clearIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(clearIntent);
    }

}
