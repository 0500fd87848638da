/*
 * Stores push messages in a single Push table keyed by message id. getInstance keeps one shared
 * instance, and the base constructor creates or rebuilds the table on first construction. Every
 * public query method opens the connection, runs one statement and closes it again. makeMessage
 * reads columns by position, so it depends on the order of allColumns.
 */
package com.lannedor.push.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannedor.push.PushMessage;

import java.util.ArrayList;
import java.util.List;

public class PushDataSource extends BaseDataSource {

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

	/**
	 * Order matters: both queries request these columns, and makeMessage reads them back by index
	 * 0 to 9 in exactly this order.
	 */
	public static final String[] allColumns = { COLUMN_ID, COLUMN_COMMAND,
			COLUMN_TARGET, COLUMN_ALT_TARGET, COLUMN_TITLE, COLUMN_SUB_TITLE,
			COLUMN_ICON, COLUMN_EXPIRE_DATE, COLUMN_TRIGGER_DATE, COLUMN_DESC };

	private static PushDataSource instance;

	/**
	 * Creates the instance on the first call; later calls return it and ignore their context
	 * argument.
	 */
	public static PushDataSource getInstance(Context context) {
		if (instance == null)
			instance = new PushDataSource(context);

		return instance;
	}

	public PushDataSource(Context context) {
		super(context);
	}

	/**
	 * Raising this above the stored version makes the base constructor call onUpgrade, which drops
	 * the table and so every stored message.
	 */
	@Override
	protected int getDatabaseVersion() {
		return 1;
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		// Runs while the base constructor holds the database open. IF NOT EXISTS lets onUpgrade
		// reuse this after its drop. Only Id and Command are required, and the two dates are
		// stored as integers.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
				+ COLUMN_ID + " TEXT PRIMARY KEY NOT NULL," + COLUMN_COMMAND
				+ " TEXT NOT NULL," + COLUMN_TARGET + " TEXT," + COLUMN_ALT_TARGET
				+ " TEXT," + COLUMN_TITLE + " TEXT," + COLUMN_SUB_TITLE
				+ " TEXT," + COLUMN_ICON + " TEXT," + COLUMN_EXPIRE_DATE
				+ " INTEGER," + COLUMN_TRIGGER_DATE + " INTEGER," + COLUMN_DESC
				+ " TEXT );");
	}

	@Override
	protected void onUpgrade() {
		super.onUpgrade();
		// Rows are discarded rather than migrated, then the table is rebuilt by onCreate.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate();
	}

	public long add(PushMessage message) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, message.id);
		values.put(COLUMN_COMMAND, message.command);
		values.put(COLUMN_TARGET, message.target);
		values.put(COLUMN_ALT_TARGET, message.altTarget);
		values.put(COLUMN_TITLE, message.title);
		values.put(COLUMN_SUB_TITLE, message.subtitle);
		values.put(COLUMN_ICON, message.icon);
		values.put(COLUMN_EXPIRE_DATE, message.expireDate);
		values.put(COLUMN_TRIGGER_DATE, message.triggerDate);
		values.put(COLUMN_DESC, message.desc);

		open();

		// CONFLICT_REPLACE makes a message whose id is already stored overwrite that row instead
		// of failing; the result is the new row id, or -1 on error.
		long result = database.insertWithOnConflict(TABLE_NAME,
				null, values, SQLiteDatabase.CONFLICT_REPLACE);

		close();

		return result;
	}

	public List<PushMessage> getAllMessages() {
		List<PushMessage> result = new ArrayList<PushMessage>();

		open();

		// There is no selection or ordering, so rows come back in SQLite's order, and an empty
		// table yields an empty list.
		Cursor cursor = database.query(TABLE_NAME, allColumns, null, null,
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result.add(makeMessage(cursor));
			}
			cursor.close();
		}
		close();

		return result;
	}

	public PushMessage getMessageById(String id) {
		PushMessage result = null;
		open();

		// The id is passed as a bound argument; because Id is the primary key, at most one row
		// matches, and null is returned when none does.
		Cursor cursor = database.query(TABLE_NAME, allColumns, COLUMN_ID
				+ "=?", new String[] { id }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				result = makeMessage(cursor);
			cursor.close();
		}
		close();

		return result;
	}

	public void removeMessageById(String id) {
		open();

		// Deleting an id that is not stored removes nothing and raises no error.
		database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { id });

		close();
	}

	PushMessage makeMessage(Cursor cursor) {
		PushMessage message = new PushMessage();
		// Indexes follow allColumns: 7 and 8 are the two dates, read as longs, and every other
		// column is read as a string.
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
}
