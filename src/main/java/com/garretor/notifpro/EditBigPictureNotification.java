/*
 * Lets the user edit a posted big-text notification and repost it, or remove it. onCreate reads
 * the title, content, priority, id and icon from the launching intent and fills three text fields,
 * putting the same title into both the collapsed and the expanded title fields. Save builds a
 * fresh notification from the current field text through getNotification and posts it under the
 * same id through updateNotification. Delete cancels that id after a confirmation dialog, and
 * Cancel just closes the screen.
 */
package com.garretor.notifpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EditBigPictureNotification extends Activity {
	EditText editTitle, editExpandedTitle, editContent;
	private NotificationManager manager;
	String title, content, priority;
	Button save, delete, cancel;
	private int notifID, iconID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Notif Edit", "Edit onCreate()");
		
		setContentView(R.layout.edit_big_picture_notification_copy);
		setTitle(R.string.editing);
		
		manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		/* Get the intent */
		Intent notifIntent = getIntent();
		
		/* Get extras from itent */
		title = notifIntent.getStringExtra("title");
		content = notifIntent.getStringExtra("content");
		priority = notifIntent.getStringExtra("priority");
		// Without an "id" extra the id falls back to 1, so Save or Delete would then act on
		// notification 1.
		notifID = notifIntent.getIntExtra("id", 1);
		// One resource id serves as both the small icon and the bitmap decoded for the large icon;
		// 0 is the fallback.
		iconID = notifIntent.getIntExtra("icon", 0);
		
		/* Initialize edit texts and buttons */
		editTitle = (EditText)findViewById(R.id.editBigTextNotifTitle);
		editContent = (EditText)findViewById(R.id.editBigTextNotifContent);
		editExpandedTitle = (EditText)findViewById(R.id.editBigTextNotifExpandedTitle);
		editTitle.setText(title);
		editExpandedTitle.setText(title);
		editContent.setText(content);
		save = (Button)findViewById(R.id.editDefaultSave);
		save.setOnClickListener( new View.OnClickListener() { 
			  @Override
			  public void onClick(View v) { 
				  // The builder is new on each click, so the reposted notification carries only
				  // what getNotification sets.
				  updateNotification(notifID, getNotification(new Notification.Builder(EditBigPictureNotification.this)));
				  finish();
			  } 
			} );
		delete = (Button)findViewById(R.id.editDefaultDelete);
		delete.setOnClickListener( new View.OnClickListener() { 
			  @Override
			  public void onClick(View v) { 
				  new AlertDialog.Builder(EditBigPictureNotification.this).setIcon(R.drawable.ic_action_warning)
					.setTitle(R.string.warning)
					.setMessage(R.string.warning_dialog_single_notif)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i("NotifEdit", "ID to be deleted: " + notifID);
							// Cancelling by id removes whatever notification is posted under that
							// id; finish runs only after confirming, and the negative button just
							// closes the dialog.
							manager.cancel(notifID);
							finish();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			  } 
			} );
		cancel = (Button)findViewById(R.id.editDefaultCancel);
		cancel.setOnClickListener( new View.OnClickListener() { 
			  @Override
			  public void onClick(View v) { 
				  finish();
			  } 
			} );
	}
	
/**
 * Builds the notification from the fields as they are now: collapsed title from editTitle,
 * expanded title and big text from the other two fields, timestamp of now, and priority from the
 * string read at launch.
 */
private Notification getNotification(Notification.Builder theBuilder){
		
		/* Decode bitmap needed for large icon */
		Bitmap large = BitmapFactory.decodeResource(getResources(), iconID);
		
		theBuilder.setWhen(System.currentTimeMillis())
		.setContentTitle(editTitle.getText().toString())
		.setLargeIcon(large)
		.setSmallIcon(iconID)
		.setTicker(getResources().getString(R.string.ticker_text_updated));
		
			
			/* Set priority based on input */
			if (priority.equals("default")){
				theBuilder.setPriority(Notification.PRIORITY_DEFAULT);
			}
			else if (priority.equals("max")){
				theBuilder.setPriority(Notification.PRIORITY_MAX);
			}
			else if (priority.equals("min")){
				theBuilder.setPriority(Notification.PRIORITY_MIN);
			}
			else {
				theBuilder.setPriority(Notification.PRIORITY_DEFAULT);
			}
			
		Notification n = new Notification.BigTextStyle(theBuilder)
				.bigText(editContent.getText().toString())
				.setBigContentTitle(editExpandedTitle.getText().toString())
				.build();
		
		return n;
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Notif Edit", "Edit onResume()");
		
		/* Get notif ID from intent*/
		Intent notifIntent = getIntent();
		// Reads the same extra as onCreate, so notifID keeps the launching intent's id.
		notifID = notifIntent.getIntExtra("id", 1);
		
		Log.i("Notif Edit", "Title: " + title + "; Expanded Title: " + "; Content: " + content + "ID: " + notifID);
	}
	
	private void updateNotification(int ID, Notification notif){
		/* Notify setup */
		manager.notify(ID, notif);
		
		Log.i("Notif Edit", "Updated ID: " + ID);
		
	}
}
