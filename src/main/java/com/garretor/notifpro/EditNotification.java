package com.garretor.notifpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Editor for one posted notification; also receives beamed notifications over NFC and can send the
 * one being edited.
 */
public class EditNotification extends Activity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback{

	/**
	 * Static, so shared by every instance of this activity. Holds either a stored key ("default",
	 * "max", "min") or a spinner label until getNotification turns it back into a key.
	 */
	static String item;
	static int notifID;
	static int iconID;
	/**
	 * Rows whose _id matches this value get their "ongoing" column set to "false" on save and on
	 * delete.
	 */
	static long prevCid = 0;																	// Important!! (the c_id of the previous notification [set on delete and update in the DB, in order to change it's 'ongoing' status])
	
	DbHelper DbHelper;
	SQLiteDatabase db;
	private NotificationManager manager;
	
	String priority;
	boolean isOngoing;
	String title, content, pOngoing = "false";
	boolean newOngoing;
	boolean notifActions;
	CheckBox editOngoing;
	Button delete, cancel, save;
	EditText editTextTitle, editTextContent;
	Spinner prioritySpinner;
	SharedPreferences prefs;
	
	private static final int MESSAGE_SENT = 1;
	NfcAdapter mNfcAdapter;					// NFC 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("Notif Edit", "Edit onCreate()");
		setContentView(R.layout.edit_notification);
		this.setTitle(R.string.editing);

		DbHelper = new DbHelper(this);
		db       = DbHelper.getWritableDatabase();					// Allows us to use the database - reading and writing
		prefs	 = PreferenceManager.getDefaultSharedPreferences(this);
		manager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Callers supply "title", "content" and "priority" extras; a beamed start (NDEF_DISCOVERED)
		// has none, and its priority falls back to "default".
		Intent notifIntent = getIntent();		// Used to obtain notification information, created when the user tapped a notification.
		
		// Getting our intent information (title, content, priority and notifID)
		title    = notifIntent.getStringExtra("title");
		content  = notifIntent.getStringExtra("content");
		priority = notifIntent.getStringExtra("priority");
		if (priority == null) priority = "default";
		notifID  = notifIntent.getIntExtra("id", 1);
		iconID   = notifIntent.getIntExtra("icon", 0);
		isOngoing = notifIntent.getBooleanExtra("ongoing", false);
		// Read as an int and widened to long; with no extra it is 0, so the later updates then
		// match only an _id of 0.
		prevCid  = notifIntent.getIntExtra("prevCid", 0);
		Log.i("NOTIF", "Last notif's c_id: " + prevCid);
		
		Log.i("EditNotif", "ID got is " + notifID);

		editTextTitle   = (EditText) findViewById(R.id.edit_notif_title);
		editTextContent = (EditText) findViewById(R.id.edit_notif_content);
		editTextTitle.setText(title);
		editTextContent.setText(content);

		// Defaults to true, so the share action is shown until the user turns it off.
		notifActions = prefs.getBoolean("pref_notif_actions", true);				// Whether to show the share action on the notification
		
		/* Save button */
		save = (Button) findViewById(R.id.editDefaultSave);
		save.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				
				// Updated Notification
				Notification.Builder theBuilder = new Notification.Builder(getApplicationContext());
				
				// Must run before newOngoing is read, because getNotification sets it from the
				// checkbox. It also inserts a new row into comments_table.
				Notification mNotif = getNotification(theBuilder);
				if(newOngoing == true){
					// Assignment replaces the flags build() produced and leaves only
					// FLAG_ONGOING_EVENT.
					mNotif.flags = Notification.FLAG_ONGOING_EVENT;									// Set the notification as 'Ongoing' [LOCKED]
					pOngoing = "true";
				}
				updateNotification(notifID, mNotif);
				
				// Can't be ongoing anymore
				ContentValues values = new ContentValues();
				values.put("ongoing", "false");
				String selection = "_id" + " LIKE ?";
				String[] selectionArgs = {String.valueOf(prevCid)};
				db.update("comments_table", values, selection, selectionArgs);			// 'Updating' the item!!
				finish();																		// Close Activity
			}
		});
		
		/* Delete button */
		delete = (Button) findViewById(R.id.editDefaultDelete);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				new AlertDialog.Builder(EditNotification.this)
			    .setIcon(R.drawable.ic_action_warning)
			    .setTitle(R.string.warning)
			    .setMessage(R.string.warning_dialog_single_notif)
			    .setPositiveButton(getString(R.string.confirm_delete), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) { 
			    		// Deleting NOTIFICATION
						Log.i("NotifEdit", "ID to be deleted: " + notifID);
						// Only the status bar entry is removed here; its table row is updated, not
						// deleted.
						manager.cancel(notifID);
			    		
						ContentValues values = new ContentValues();
						values.put("ongoing", "false");
						String selection = "_id" + " LIKE ?";
						String[] selectionArgs = {String.valueOf(prevCid)};
						db.update("comments_table", values, selection, selectionArgs);
						finish();
			        }
			     })
			    .setNegativeButton(R.string.cancel, null)
			    .show();
				
			}
		});
		
		cancel = (Button) findViewById(R.id.editDefaultCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
				
	    /* Ongoing CheckBox */
		editOngoing = (CheckBox) findViewById(R.id.checkBoxEditOngoing);
		if(isOngoing == true){
			editOngoing.setChecked(true);
		}
		
		/* Priority Spinner */
		prioritySpinner = (Spinner) findViewById(R.id.spinnerEdit);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.priorities, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prioritySpinner.setAdapter(spinnerAdapter);
		// Indexes 0, 1 and 2 must follow the order of R.array.priorities. A value other than these
		// three leaves item unchanged.
		if(priority.equals("default")){
			prioritySpinner.setSelection(0);
			item = "default";
		}else if(priority.equals("max")){
			prioritySpinner.setSelection(1);
			item = "max";
		}else if(priority.equals("min")){
			prioritySpinner.setSelection(2);
			item = "min";
		}
		
		prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
            	// Stores the displayed label, such as "Maximum", not the key; getNotification maps
            	// it back.
            	item = parent.getItemAtPosition(pos).toString();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		
		/* NFC */
		// Check for available NFC Adapter (So we don't do anything stupid like crash on phones without NFC)
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// The editor works without NFC; only beaming is unavailable.
		if (mNfcAdapter == null) {
			Toast.makeText(this, "NFC not on this device", Toast.LENGTH_SHORT).show();
		}else{
			// Register callback
			mNfcAdapter.setNdefPushMessageCallback(this, this);
			mNfcAdapter.setOnNdefPushCompleteCallback(this, this);
		}	
	}
	/************/
	/* onCreate */
	/************/
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Notif Edit", "Edit onResume()");
		// An NFC launch carries the beamed message in its intent, and the message becomes a new
		// notification instead of an edit.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			processIntent(getIntent());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DbHelper.close();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// onResume runs after this, and it reads getIntent(), so the new intent must replace the
		// old one first.
		setIntent(intent);
	}
	
	@SuppressWarnings("deprecation")
	private Notification getNotification(Notification.Builder theBuilder) {
		
		if(editOngoing.isChecked()){
			newOngoing = true;
		}else{
			newOngoing = false;
		}
		
		Bitmap large = BitmapFactory.decodeResource(getResources(), iconID);
		theBuilder.setWhen(System.currentTimeMillis())
					.setContentTitle(editTextTitle.getText().toString())
					.setContentText(editTextContent.getText().toString())
					.setLargeIcon(large)
					.setSmallIcon(iconID)
					.setTicker(getResources().getString(R.string.ticker_text_updated));
				
		// Accepts both the key and the spinner label and stores the key, so the bundle below
		// carries a value the next onCreate can match. Anything else gets default priority and
		// item is kept as it is.
		if(item.equals("default") || item.equals("Normal")){
			theBuilder.setPriority(Notification.PRIORITY_DEFAULT);
			item = "default";
		}else if(item.equals("max") || item.equals("Maximum")){
			theBuilder.setPriority(Notification.PRIORITY_MAX);
			item = "max";
		}else if(item.equals("min") || item.equals("Minimum (hides icon)")){
			theBuilder.setPriority(Notification.PRIORITY_MIN);
			item = "min";
		}else{
			theBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		}

		// Setting up OnDelete Intent
		long lastId = DbHelper.nextId();
		
		/*
		 *  Bundle our information that we need to send to the activity handling our intent
		 *  (so in EditNotification)
		 */
		Bundle newBundle = new Bundle();
		newBundle.putString("title", editTextTitle.getText().toString());				// Put our title
		newBundle.putString("content", editTextContent.getText().toString());			// Put our conent (text)
		newBundle.putString("priority", item);
		newBundle.putBoolean("ongoing", newOngoing);
		newBundle.putInt("icon", iconID);
		newBundle.putInt("id", notifID);				// Put our notifID
		newBundle.putInt("prevCid", (int)lastId);		// The row inserted below, retired by the next edit
		
		Intent notificationIntent = new Intent(this, EditNotification.class);		// What activity to start when the uses taps it
		notificationIntent.putExtras(newBundle);									// Add the extras we declared above.
		// Using notifID as the request code keeps one PendingIntent per notification, so different
		// notifications do not share extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notifID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);			// Exports our notification (intent) to another application so that it may fill it in.
		theBuilder.setContentIntent(contentIntent);									// Sets the pending intent to be launched when the notification is clicked.
		
		// Setting up OnDelete Intent cont.
		Intent deleteIntent = new Intent(this, NotifDeletedReceiver.class);			// Build our delete intent
		deleteIntent.putExtra("deleteID", (int)lastId);								// Insert our notifID into the intent
		Log.i("Notif", "Delete intent id: " + lastId);
		theBuilder.setDeleteIntent(
		    PendingIntent.getBroadcast(this, notifID, 
		    deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		/*
		 * Creating Intent (format) to share our notification, which is shown on our big notification style
		 * when expanded.
		 */
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, editTextTitle.getText().toString());		// Put our Intent's subject (so the title)
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, editTextContent.getText().toString());		// Put our Intent's Content
		
		/*
		 * Creating the PendingIntent for our Share Intent.
		 */
		PendingIntent share = PendingIntent.getActivity(this, notifID, shareIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);	
		
		/*  
		 *  Add the action button to our notifications
		 *  if the user enables show actions in settings.
		 */
		if(notifActions){
			theBuilder.addAction(R.drawable.ic_action_share, getString(R.string.share), share);
		}
		
		// Inserting Notification Information
		ContentValues cv = new ContentValues();	
		cv.put("name", "text");
		cv.put("title", editTextTitle.getText().toString());
		cv.put("content", editTextContent.getText().toString());
		cv.put("icon", iconID);
		// A new row always starts as ongoing; "pinned" records the checkbox choice.
		cv.put("ongoing", "true");
		cv.put("there", "on");
		// pOngoing is never set back to "false" in this class, so once true it stays true for this
		// activity instance.
		if(newOngoing == true)
			pOngoing = "true";
		cv.put("pinned", pOngoing);
		cv.put("priority", item);
		db.insert("comments_table", null, cv);
		
		// build() happens after the insert, so the row exists even if the notification is never
		// posted.
		return new Notification.BigTextStyle(theBuilder)
	     .bigText(editTextContent.getText().toString())
	     .setBigContentTitle(editTextTitle.getText().toString()).build();
	}
	
	private void updateNotification(int ID, Notification notif) {
		manager.notify(ID, notif);					// Also updates the Notification if the ID is already active (in the notification bar)
		Log.i("Notif", "Updated ID: " + ID);
		
		ContentValues values = new ContentValues();
		values.put("ongoing", "false");
		String selection = "_id" + " LIKE ?";
		String[] selectionArgs = {String.valueOf(prevCid)};
		db.update("comments_table", values, selection,  selectionArgs);
	}
	
	/*** NFC ***/
	public NdefMessage createNdefMessage(NfcEvent event) {
		String title = editTextTitle.getText().toString();
		String content = editTextContent.getText().toString();
		// Format read back by processIntent: title, '*', content, '%', icon id. For example
		// "Hi*Yo%7".
		String object = title + "*" + content + "%" + iconID;
		NdefMessage msg = new NdefMessage(
				NdefRecord.createMime("application/com.garretor.notifpro", object.getBytes())
				);
		return msg;
	}
	
	public void onNdefPushComplete(NfcEvent arg0) {
		// A handler is needed to send messages to the activity when this callback occurs, because it happens from a binder thread
		mHandler.obtainMessage(MESSAGE_SENT).sendToTarget();
	}
	
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SENT:
				Toast.makeText(getApplicationContext(), getString(R.string.beam_sent), Toast.LENGTH_LONG).show();
				finish();
				break;
			}
		}
	};
	
	void processIntent(Intent intent) {
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		// only one message sent during the beam
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		String message = new String(msg.getRecords()[0].getPayload());
		// The first '*' and the last '%' split the payload. For "Hi*Yo%7": pos=2, iconPos=5,
		// giving "Hi", "Yo" and "7". A '*' in the title moves the split.
		int pos = message.indexOf("*");
		int iconPos = message.lastIndexOf("%");
		String title = message.substring(0, pos);
		String content = message.substring(pos+1, iconPos);
		String iconText = message.substring(iconPos+1, message.length());
		// The text after '%' must be a decimal int, or parseInt throws NumberFormatException.
		int theIcon = Integer.parseInt(iconText);				// Getting back our int icon from the string :')
		createNotif(title, content, theIcon);
	}
	
	
	@SuppressWarnings("deprecation")
	private void createNotif(String title, String content, int icon) {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		
		// id is already declared in the global int, but needs to be incremented.
		int id = settings.getInt("notifID", 1);
		int idOfNotification = id;
		
		// Notification 
		Bitmap large = BitmapFactory.decodeResource(getResources(), icon);
		Notification.Builder builder = new Notification.Builder(this);
		
		builder.setContentTitle(title)
			   .setContentText(content)
		       .setLargeIcon(large)
		       .setSmallIcon(icon)
		       .setTicker(getResources().getString(R.string.beam_notif_created));
		
		/*
		 *  Bundle our information that we need to send to the activity handling our intent
		 *  (so in EditNotification)
		 */
		Bundle bundle = new Bundle();
		bundle.putString("title", title);			// Put our title
		bundle.putString("content", content);		// Put our content (text)
		bundle.putInt("icon", icon);				// Our notification icon
		bundle.putInt("id", id);					// Put our notifID
		
		// Compares against spinner labels only; any other value of item gives default priority.
		if(item.equals("Default")){
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		}else if(item.equals("Maximum")){
			builder.setPriority(Notification.PRIORITY_MAX);
		}else if(item.equals("Minimum (hides icon)")){
			builder.setPriority(Notification.PRIORITY_MIN);
		}else{
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		}
		
		// A beamed notification always opens the editor as default priority and not ongoing,
		// whatever priority was set on the builder.
		bundle.putString("priority", "default");
		bundle.putBoolean("ongoing", false);
		long lastId = DbHelper.nextId();
		bundle.putInt("prevCid", (int)lastId);		// The row inserted below, retired by its edit
		
		// What activity to start when the uses taps it
		// But we create an intent with all the information we need (via a bundle above), we add them
		// and send the intent, which the activity receives, we get the information from that intent.
		Intent intent = new Intent(this, EditNotification.class);
		intent.putExtras(bundle);				// Add the extras we declared above.
		
		// contentIntent is the "pending intent" that is launched when the user clicks the expanded notification
		// When user taps our notification we start our activity ("EditNotification") with the intent above, which
		// has all our information in the extras.
		PendingIntent pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pi);							// Set the "pending intent" to be launched when the notification is clicked (by the user).
				
		// Creating OnDelete Intent
		Intent deleteIntent = new Intent(this, NotifDeletedReceiver.class);			// Build our delete intent
		deleteIntent.putExtra("deleteID", (int)lastId);								// Insert the _id of the row inserted below
		Log.i("Notif", "Delete intent id: " + lastId);
		builder.setDeleteIntent(
		    PendingIntent.getBroadcast(this, settings.getInt("notifID", 1), 
		    deleteIntent,  PendingIntent.FLAG_UPDATE_CURRENT));

		// Add the action button to our notification
		int notif_ref = settings.getInt("notifID", 1);
		
		// Creating the SHARE INTENT
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);				// Put our Intent's subject (so the title)
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);				// Put our Conent (text than can be shared)
		
		/*
		 * Creating the PendingIntent for our Share Intent.
		 */
		PendingIntent share = PendingIntent.getActivity(this, notif_ref, shareIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);			
		
		builder.addAction(R.drawable.ic_action_share, "Share", share);
		
		// Will display the notification in the notification bar
		Notification notification =  new Notification.BigTextStyle(builder)
	     .bigText(content)
	     .setBigContentTitle(title)
	     .build();
		
		// notif_ref equals id, because the preference is not changed between the two reads.
		manager.notify(notif_ref, notification);
		
		// Inserting Notification Information
		ContentValues cv = new ContentValues();	
		cv.put("name", "text");
		cv.put("title", title);
		cv.put("content", content);
		cv.put("icon", icon);
		cv.put("ongoing", "true");
		cv.put("there", "on");
		cv.put("pinned", "false");
		cv.put("priority", "default");
		db.insert("comments_table", null, cv);		// ON CREATE!
	
		// Notification ID counting
		SharedPreferences.Editor editor = settings.edit();
		if(idOfNotification == id)
			id += 1;
		editor.putInt("notifID", id);						// 'Save' our new notifications ID value
		editor.commit();									// Commit the changes.
 		
		finish();
	}
	
}
