/*
 * Stores PushMessage rows in the Push table, one per id, and reads them back. init must run first
 * because it builds the shared open helper. Each of add, getAllMessages, getMessageById and
 * removeMessageById opens the writable database, does one insert, query or delete, and closes it
 * again. Callers use the static Instance.
 */
package com.lannedor.market.service.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PushDataSource {

	public static final String TABLE_NAME = "Push";

	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_COMMAND = "Command";
	public static final String COLUMN_TARGET = "Target";
	public static final String COLUMN_ALT_TARGET = "AltTarget";
	public static final String COLUMN_TITLE = "Title";
	public static final String COLUMN_SUB_TITLE = "SubTitle";
	public static final String COLUMN_ICON = "Icon";
	public static final String COLUMN_EXPIRE_DATE = "ExpireDate";
	public static final String COLUMN_TRIGGER_DATE = "TriggerDate";
	public static final String COLUMN_DESC = "Desc";
	
	public static PushDataSource Instance = new PushDataSource();
	
	private static final String DATABASE_NAME = "push.db";
	private static final int DATABASE_VERSION = 1;
	
	Context context;
	protected SQLiteDatabase database;
	
	/**
	 * Static, so the helper built by the latest init is shared by every instance. It stays null
	 * until init runs, and open depends on it.
	 */
	protected static MySQLiteOpenHelper openHelper = null;

	/**
	 * This order fixes the cursor indexes that makeMessage reads, so the array and makeMessage
	 * must change together.
	 */
	public static final String[] allColumns = { COLUMN_ID, COLUMN_COMMAND,
			COLUMN_TARGET, COLUMN_ALT_TARGET, COLUMN_TITLE, COLUMN_SUB_TITLE, COLUMN_ICON, COLUMN_EXPIRE_DATE, COLUMN_TRIGGER_DATE, COLUMN_DESC };

	/**
	 * Returns the new row id, or -1 on error. With CONFLICT_REPLACE, a message whose id is already
	 * stored overwrites the old row instead of failing. forceShow and showDialog have no column
	 * and are not saved.
	 */
	public long add(PushMessage message) {
		
		ContentValues values = new ContentValues();
		
		values.put(PushDataSource.COLUMN_ID, message.id);
		values.put(PushDataSource.COLUMN_COMMAND, message.command);
		values.put(PushDataSource.COLUMN_TARGET, message.target);
		values.put(PushDataSource.COLUMN_ALT_TARGET, message.altTarget);
		values.put(PushDataSource.COLUMN_TITLE, message.title);
		values.put(PushDataSource.COLUMN_SUB_TITLE, message.subtitle);
		values.put(PushDataSource.COLUMN_ICON, message.icon);
		values.put(PushDataSource.COLUMN_EXPIRE_DATE, message.expireDate);
		values.put(PushDataSource.COLUMN_TRIGGER_DATE, message.triggerDate);
		values.put(PushDataSource.COLUMN_DESC, message.desc);
		
		open();
		long code = this.database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		close();

		return code;
	}

	public void close() {
		database.close();
	}

	public List getAllMessages() {

		List list = new ArrayList();
		open();

		// There is no selection, so every stored message comes back in no defined order. An empty
		// table gives an empty list.
		Cursor cursor = this.database.query(TABLE_NAME, allColumns, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				PushMessage message = makeMessage(cursor);

				list.add(message);
			}

			cursor.close();
		}
		close();

		return list;
	}

	/**
	 * Id is the primary key, so at most one row matches. Returns null when the id is not stored.
	 */
	public PushMessage getMessageById(String id) {
		PushMessage message = null;
		open();

		Cursor cursor = database.query(TABLE_NAME,
		        allColumns, COLUMN_ID + "=?",
		        new String[] { id }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				message = makeMessage(cursor);
			cursor.close();
		}
		close();

		return message;
	}

	public void init(Context context) {
		this.context = context;
		openHelper = new MySQLiteOpenHelper(this, context);
	}

	/**
	 * Reads columns by position in allColumns order: index 7 is ExpireDate and index 8 is
	 * TriggerDate, both read as long.
	 */
	PushMessage makeMessage(Cursor cursor) {
		PushMessage message = new PushMessage();
		
		message.id = cursor.getString(0);
		message.command = cursor.getString(1);
		message.target = cursor.getString(2);
		message.altTarget = cursor.getString(3);
		message.title = cursor.getString(4);
		message.subtitle = cursor.getString(5);
		message.icon = cursor.getString(6);
		message.expireDate = cursor.getLong(7);
		message.triggerDate = cursor.getLong(8);
		message.desc = cursor.getString(9);

		return message;
	}

	/**
	 * On first use, getWritableDatabase makes the helper run onCreate, which builds the table. The
	 * handle replaces database, and close closes that handle.
	 */
	public void open() {
		this.database = openHelper.getWritableDatabase();
	}

	/**
	 * Deleting an id that is not stored changes nothing.
	 */
	public void removeMessageById(String id) {
		open();
		database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { id });
		close();
	}
	
	

}
