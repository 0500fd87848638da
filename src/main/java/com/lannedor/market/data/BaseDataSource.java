/*
 * Gives each data source a shared SQLite helper for the one database file at schema version 2. The
 * first instance constructed creates the static helper and becomes its upgrade target, so the
 * onUpgradeDataSource that runs on an upgrade belongs to that instance. Subclasses call open
 * before each statement and close after it.
 */
package com.lannedor.market.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDataSource {

	private static final String DATABASE_NAME = "cando.db";
	private static final int DATABASE_VERSION = 2;

	/**
	 * Static and created once under the null check, so every data source shares one helper whose
	 * dataSource is the first instance built.
	 */
	protected static MySQLiteOpenHelper openHelper = null;
	protected SQLiteDatabase database;

	Context context;

	public BaseDataSource(Context context) {
		this.context = context;
		if (openHelper==null)
			openHelper = new MySQLiteOpenHelper(this, context);
	}
	
	protected void onUpgradeDataSource(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Note: this method can be overriden in implementation classes
	}

	public void open() {
		// getWritableDatabase creates or migrates the file as needed, so the first open may run
		// onCreate or onUpgrade.
		database = openHelper.getWritableDatabase();
	}

	public void close() {
		database.close();
	}

	static class MySQLiteOpenHelper extends SQLiteOpenHelper {

		static final String CREATE_CARD = "CREATE TABLE IF NOT EXISTS Cards(" +
				"Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"Name TEXT NOT NULL," +
				"Number TEXT NOT NULL," +
				"Cvv2 TEXT," +
				"ExpYear TEXT," +
				"ExpMonth TEXT," +
				"Email TEXT );";

		final BaseDataSource dataSource;

		public MySQLiteOpenHelper(BaseDataSource dataSource, Context context) {
			super(context, DATABASE_NAME, null,
					DATABASE_VERSION);
			this.dataSource = dataSource;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_CARD);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from version 1 to 2 is handled; any other pair of versions leaves the
			// tables as they are.
			if (oldVersion == 1 && newVersion == 2)
				dataSource.onUpgradeDataSource(db, oldVersion, newVersion);
		}

	}
}
