package com.garretor.notifpro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the "data" database holding one table of saved notifications; VERSION controls when
 * onUpgrade runs.
 */
public class DbHelper extends SQLiteOpenHelper{

	//WHEN UPDATING TABLE, INCREASE VERSION
	public static final int VERSION = 1;

	Context ctx;

	/**
	 * Every column except _id is text. The column constants are compile-time constants, so using
	 * them before their declarations is valid.
	 */
	private final String createDb = "create table if not exists "+ 
			TABLE_NAME +" ( " 
			+ C_ID +" integer primary key autoincrement, "
			+ TYPE +" text, "
			+ TITLE + " text, "
			+ CONTENT + " text, "
			+ ICON + " text, "
			+ THERE + " text, "
			+ VISIBLE + " text, "
			+ PINNED + " text, "
			+ PRIORITY + " text); ";


	//DATABASE CONSTANTS
	public static final String DATABASE_NAME = "data"; //NAME OF DATABASE
	public static final String TABLE_NAME = "comments_table"; //NAME OF TABLE
	public static final String C_ID = "_id"; //AUTO-INCREMENT ID
	/**
	 * Stored column names differ from the constant names ("name", "ongoing"); queries must go
	 * through the constants.
	 */
	public static final String TYPE = "name"; //TEXT FOR TYPE - NORMAL, TEXT, PICTURE
	public static final String TITLE = "title"; //TEXT FOR TITLE FOR ALL
	public static final String CONTENT = "content"; //TEXT FOR CONTENT(NOT REQUIRED
	//FOR NORMAL NOTIF)
	public static final String ICON = "icon";
	public static final String THERE = "there";	
	public static final String VISIBLE = "ongoing";
	public static final String PINNED = "pinned";
	public static final String PRIORITY = "priority";

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		ctx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// "if not exists" makes running this statement again harmless.
		db.execSQL(createDb);
	}

	/**
	 * The _id the next insert into comments_table is expected to get: the highest _id plus one, or
	 * 1, the first _id SQLite gives, on an empty table.
	 */
	public long nextId() {
		Cursor c = getWritableDatabase().rawQuery("SELECT _id from comments_table order by _id DESC limit 1", null);
		long lastId = 1;
		if (c.moveToFirst()) {
			lastId = c.getLong(0) + 1;
		}
		c.close();
		return lastId;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("Notif", "onUpgrade()");
		// An upgrade discards every stored row and creates the table again, pinned column included.
		db.execSQL("drop table " + TABLE_NAME);
		
		if (newVersion > oldVersion)
		onCreate(db);
	}

}
