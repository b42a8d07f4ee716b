/*
 * Runs when a list notification is dismissed: it reads the row id that createNoti put in
 * "deleteID" and sets that comments_table row's ongoing column to "false". A database helper is
 * opened and closed for each broadcast.
 */
package com.garretor.notifpro;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class NotifDeletedReceiver extends BroadcastReceiver {// This class handles database items when notifications are dismissed
    SQLiteDatabase db;
    DbHelper DbHelper;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        DbHelper = new DbHelper(context);
        db = DbHelper.getWritableDatabase();
        
        // Defaults to 0 when the extra is absent.
        int id = intent.getIntExtra("deleteID", 0);
        Log.i("Notif", "Delete id received: "+id);
        
        ContentValues values = new ContentValues();
        values.put("ongoing", "false"); // Mark the notification as not ongoing
        
        // LIKE with no wildcards compares the _id against the id's text form.
        String selection = "_id" + " LIKE ?";
        String[] selectionArgs = { String.valueOf(id) };
        
        db.update("comments_table", values, selection, selectionArgs);
        DbHelper.close();
    }
}
