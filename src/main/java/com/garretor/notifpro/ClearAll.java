package com.garretor.notifpro;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Started by Util from the quick notification's clear action: removes the notifications posted
 * under the ids the "notifID" counter has handed out, leaving the quick notification (999) up,
 * marks every stored row not ongoing so none comes back at boot, and closes.
 */
public class ClearAll extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int next = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getInt("notifID", 1);
		for (int id = 1; id < next; id++) {
			manager.cancel(id);
		}

		ContentValues values = new ContentValues();
		values.put("ongoing", "false");
		new DbHelper(this).getWritableDatabase().update("comments_table", values, null, null);

		Toast.makeText(this, R.string.notifications_cleared, Toast.LENGTH_SHORT).show();
		finish();
	}
}
