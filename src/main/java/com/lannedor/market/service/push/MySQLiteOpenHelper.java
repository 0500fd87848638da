/*
 * Creates the single Push table that PushDataSource reads and writes, in database file push.db at
 * schema version 1.
 */
package com.lannedor.market.service.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MySQLiteOpenHelper extends SQLiteOpenHelper {

	final PushDataSource dataSource;

	/**
	 * Id is the text primary key, so a second row with the same Id conflicts. The two date columns
	 * are INTEGER and hold the long millisecond values from PushMessage.
	 */
	final static String CREATE_PUSH = "CREATE TABLE IF NOT EXISTS " + PushDataSource.TABLE_NAME + "("
	        + PushDataSource.COLUMN_ID + " TEXT PRIMARY KEY NOT NULL,"
	        + PushDataSource.COLUMN_COMMAND + " TEXT NOT NULL,"
	        + PushDataSource.COLUMN_TARGET + " TEXT,"
	        + PushDataSource.COLUMN_ALT_TARGET + " TEXT,"
	        + PushDataSource.COLUMN_TITLE + " TEXT,"
	        + PushDataSource.COLUMN_SUB_TITLE + " TEXT,"
	        + PushDataSource.COLUMN_ICON + " TEXT,"
	        + PushDataSource.COLUMN_EXPIRE_DATE + " INTEGER,"
	        + PushDataSource.COLUMN_TRIGGER_DATE + " INTEGER,"
	        + PushDataSource.COLUMN_DESC + " TEXT" + " );";


	public MySQLiteOpenHelper(PushDataSource dataSource, Context context) {
		super(context, "push.db", null,
		        1);
		this.dataSource = dataSource;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_PUSH);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
	        int newVersion) {
		// Any version bump drops the table, which discards every stored message, and then
		// recreates it empty.
		database.execSQL("DROP TABLE IF EXISTS " + PushDataSource.TABLE_NAME);
		onCreate(database);
	}
}
