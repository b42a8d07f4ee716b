/*
 * Re-posts saved notifications when a broadcast arrives, and can also post a fixed quick-access
 * notification. onReceive reads the rows whose ongoing column is 'true' and picks a text or list
 * layout from each row's name column. Notification ids come from a counter kept under "notifID" in
 * MyPrefsFile. onReceive loads it into NOTIF_REF, and sendNotification posts with the current
 * value, then increments and saves it, so ids keep rising across broadcasts. onReceive sets ctx,
 * manager, settings and notifActions before createText and createList run, and both methods depend
 * on those fields.
 */
package com.garretor.notifpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class MySystemService extends BroadcastReceiver {

	/**
	 * Holds the next notification id, which is also the request code for each notification's
	 * intents. It is reloaded from preferences on each broadcast.
	 */
	private int NOTIF_REF;

	Context ctx;

	DbHelper DbHelper;
	SQLiteDatabase db;
	SharedPreferences prefs;
	public static final String PREFS_NAME = "MyPrefsFile";
	SharedPreferences settings;
	
	NotificationManager manager;
	/**
	 * Controls whether a share action is added. It defaults to true when the preference is unset.
	 */
	boolean notifActions;

	@Override
	public void onReceive(Context context, Intent intent) {

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean quickNotifTrue = prefs.getBoolean("pref_quick_notif", false);

		ctx = context;
		// The counter starts at 1 when it has never been saved.
		NOTIF_REF = settings.getInt("notifID", 1);
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifActions = prefs.getBoolean("pref_notif_actions", true);

		DbHelper = new DbHelper(context);
		db = DbHelper.getWritableDatabase();

		// The query selects rows whose ongoing column holds the exact text 'true'. Rows with any
		// other value are not restored.
		String selectQuery = new StringBuilder().append("SELECT * FROM ")
				.append("comments_table").append(" WHERE ")
				.append("ongoing").append(" = '")
				.append("true")
				.append("'").toString();
		Cursor c = db.rawQuery(selectQuery, null);

		// Rows whose name is neither "text" nor "list" are skipped. The icon and _id columns are
		// stored as text and parsed to int, so a non-numeric value throws NumberFormatException
		// and stops the loop.
		while (c.moveToNext()) {

			if (c.getString(c.getColumnIndex("name")).equals("text")) {
				createText(c.getString(c.getColumnIndex("title")),
						c.getString(c.getColumnIndex("content")),
						Integer.parseInt(c.getString(c.getColumnIndex("icon"))),
						Integer.parseInt(c.getString(c.getColumnIndex("_id"))),
						c.getString(c.getColumnIndex("pinned")),
						c.getString(c.getColumnIndex("priority")));
			} else if (c.getString(c.getColumnIndex("name")).equals("list")) {
				createList(c.getString(c.getColumnIndex("title")),
						c.getString(c.getColumnIndex("content")),
						Integer.parseInt(c.getString(c.getColumnIndex("icon"))),
						Integer.parseInt(c.getString(c.getColumnIndex("_id"))),
						c.getString(c.getColumnIndex("pinned")),
						c.getString(c.getColumnIndex("priority")));
			}
		}

		// The cursor is closed before the helper closes the database it reads from.
		c.close();
		DbHelper.close();
		
		if (quickNotifTrue) {
			Intent clearBroadcast = new Intent(context, Util.class);
			
			Log.i("Notif", "Create QuickNotif called");
			
			Bitmap large = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_fox);
			
			PendingIntent clear = null;
			PendingIntent foxNotifIntent = null;
			PendingIntent quickNotif = null;
			
			// FLAG_CANCEL_CURRENT discards an earlier matching PendingIntent and creates a fresh
			// one that opens MainActivity.
			foxNotifIntent = PendingIntent.getActivity(
					context,
					1,
					new Intent(context, MainActivity.class),
					PendingIntent.FLAG_CANCEL_CURRENT);
			
			quickNotif = PendingIntent.getActivity( 			// Launch QuickNotif when notification is clicked
					context, 
					2,
					new Intent(context,QuickNotif.class), 
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// The "clear" action sends a broadcast to Util.
			clear =  PendingIntent.getBroadcast(
					context,
					7, 
					clearBroadcast, 
					0);
			
			Notification notification = null;	
					
			
			notification = new Notification.Builder(context)
						.setContentTitle(context.getString(R.string.quick_notif_title))
	               		.setContentText(context.getString(R.string.quick_notif_content))
	               		.setLargeIcon(large)
	               		.setSmallIcon(R.drawable.ic_fox)
	               		.setTicker(context.getString(R.string.quick_notif_ticker))
	               		.setPriority(Notification.PRIORITY_MIN)
	               		.addAction(R.drawable.ic_fox,
	               				context.getString(R.string.quick_notif_open_app),
	               				foxNotifIntent)
	               		.addAction(R.drawable.ic_action_flags_dark,
	               				context.getString(R.string.quick_notif_action_clear),
	               				clear)
	               		.setContentIntent(quickNotif)
	               		.build();
					
					// Assigning flags replaces every flag with FLAG_ONGOING_EVENT, so the user
					// cannot swipe this notification away.
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					
					// The fixed id 999 means each broadcast replaces the same quick notification
					// instead of adding another.
					manager.notify(999, notification);
				}
		
	}

	/**
	 * Builds an expanded text notification that opens EditNotification with the row's data when
	 * tapped.
	 */
	private void createText(String title, String content, int icon, int cid,
			String pinned, String priority) {
		Notification.Builder builder = new Notification.Builder(ctx);

		Intent intent = new Intent(ctx, EditNotification.class);
		Bundle bundle = new Bundle();

		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putString("priority", priority);
		bundle.putBoolean("ongoing", pinned.equals("true"));
		bundle.putInt("icon", icon);
		// NOTIF_REF still holds the id that sendNotification will post with, so the editor
		// receives the live notification id. prevCid carries the database row id.
		bundle.putInt("id", NOTIF_REF);
		bundle.putInt("prevCid", cid);
		intent.putExtras(bundle);

		// Each notification gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite
		// another notification's extras. Those intents differ only in their extras.
		PendingIntent pi = PendingIntent.getActivity(ctx, NOTIF_REF, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pi).setSmallIcon(icon)
				.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), icon))
				.setTicker(ctx.getResources().getString(R.string.ticker_text_restored))
				.setWhen(System.currentTimeMillis()).setContentTitle(title)
				.setContentText(content);
		
		Intent deleteIntent = new Intent(ctx, NotifDeletedReceiver.class);
		deleteIntent.putExtra("deleteID", cid);
		Log.i("Notif", "Delete intent id: " + cid);
		
        // The request code is the saved counter. It matches NOTIF_REF at this point because every
        // increment is committed before the next notification is built.
        builder.setDeleteIntent(PendingIntent.getBroadcast(ctx, settings.getInt("notifID", 1), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
        // Any other priority string leaves the builder's default priority.
        if (priority.equals("default"))
        	builder.setPriority(Notification.PRIORITY_DEFAULT);
        else if (priority.equals("min"))
        	builder.setPriority(Notification.PRIORITY_MIN);
        else if (priority.equals("max"))
        	builder.setPriority(Notification.PRIORITY_MAX);
     // Create share intent
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        // This reuses NOTIF_REF as the request code, but it is an ACTION_SEND intent rather than a
        // component intent, so it does not collide with the content intent.
        PendingIntent share = PendingIntent.getActivity(ctx, NOTIF_REF,
                shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (notifActions)
        builder.addAction(R.drawable.ic_action_share, 
        		ctx.getString(R.string.share), 
        		share);

		// The big-text style shows the whole content when the notification is expanded, and the
		// big title repeats the title.
		Notification noti = new Notification.BigTextStyle(builder)
				.bigText(content).setBigContentTitle(title).build();

		// Pinned rows are stored as the text "true". Those become ongoing notifications that
		// cannot be swiped away.
		if (pinned.equals("true"))
			noti.flags = Notification.FLAG_ONGOING_EVENT;

		sendNotification(noti);

	}

	/**
	 * Builds an inbox-style notification from a list saved as one comma-and-space joined string.
	 * Tapping it opens EditNewList.
	 */
	private void createList(String title, String content, int icon, int cid,
			String pinned, String priority) {
		String[] items = convertStringToArray(content);
		int extra = 0;
		// Counts the items past seven for the summary. For example, 10 items give extra = 3 and
		// the summary "+ 3 more".
		if (items.length > 7)
			extra = items.length - 7;

		Notification.Builder builder = new Notification.Builder(ctx);

		Intent intent = new Intent(ctx, EditNewList.class);
		Bundle bundle = new Bundle();

		bundle.putString("title", title);
		bundle.putStringArray("listItems", items);
		bundle.putInt("iconID", icon);
		bundle.putInt("id", NOTIF_REF);
		bundle.putString("priority", priority);
		bundle.putBoolean("ongoing", pinned.equals("true"));
		bundle.putInt("prevCid", cid);
		intent.putExtras(bundle);

		PendingIntent pi = PendingIntent.getActivity(ctx, NOTIF_REF, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pi).setSmallIcon(icon)
				.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), icon))
				.setTicker(ctx.getResources().getString(R.string.ticker_text_restored))
				.setWhen(System.currentTimeMillis()).setContentTitle(title)
				.setContentText(content);

		Notification.InboxStyle noti = new Notification.InboxStyle(builder);

		noti.setBigContentTitle(title);

		// Every item is added as a line, including those past the seventh.
		for (int i = 0; i < items.length; i++) {
			noti.addLine(items[i]);
		}

		if (items.length > 7)
			noti.setSummaryText("+ " + extra + " more");
		
		Intent deleteIntent = new Intent(ctx, NotifDeletedReceiver.class);
		deleteIntent.putExtra("deleteID", cid);
		Log.i("Notif", "Delete intent id: " + cid);
		
        builder.setDeleteIntent(PendingIntent.getBroadcast(ctx, settings.getInt("notifID", 1), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
        if (priority.equals("default"))
        	builder.setPriority(Notification.PRIORITY_DEFAULT);
        else if (priority.equals("min"))
        	builder.setPriority(Notification.PRIORITY_MIN);
        else if (priority.equals("max"))
        	builder.setPriority(Notification.PRIORITY_MAX);
        
        // Create the intent etc for sharing
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content.toString());
        PendingIntent share = PendingIntent.getActivity(ctx, NOTIF_REF,
                shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (notifActions)
        builder.addAction(R.drawable.ic_action_share, 
        		ctx.getString(R.string.share), 
        		share);

		// Building through the style applies the inbox layout. Actions added to the builder before
		// this call are included.
		Notification no = noti.build();

		if (pinned.equals("true"))
			no.flags = Notification.FLAG_ONGOING_EVENT;

		sendNotification(no);
	}

	/**
	 * Splits only on a comma followed by a space. For example, "milk, eggs,bread" gives ["milk",
	 * "eggs,bread"], and an empty string gives one empty item.
	 */
	public static String[] convertStringToArray(String str) {
		String[] arr = str.split(", ");
		return arr;
	}

	private void sendNotification(Notification notif) {
		// Posts with the current id, then increments it and commits the new value, so the next
		// notification or broadcast continues from there. For example, a saved value of 5 with two
		// restored rows gives ids 5 and 6 and leaves 7 saved.
		manager.notify(NOTIF_REF++, notif);
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("notifID", NOTIF_REF);
		editor.commit();
	}

}
