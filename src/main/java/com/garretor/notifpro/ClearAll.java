package com.garretor.notifpro;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Started by Util from the quick notification's clear action: removes the app's notifications,
 * marks every stored row not ongoing so none comes back at boot, and closes.
 */
public class ClearAll extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

		ContentValues values = new ContentValues();
		values.put("ongoing", "false");
		new DbHelper(this).getWritableDatabase().update("comments_table", values, null, null);

		Toast.makeText(this, R.string.notifications_cleared, Toast.LENGTH_SHORT).show();
		finish();
	}
}
