/*
 * Prepares the one SQLite file that subclasses share. The constructor opens it, runs onCreate when
 * the file could not be opened or onUpgrade when its stored version is lower, stamps the current
 * version and closes it again. After that, subclasses wrap each operation in open() and close().
 * The file lives in the app's databases directory, and a same-named file in the cache directory is
 * moved there when the new location is still empty.
 */
package com.lannedor.push.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

class BaseDataSource {

	private static final String DATABASE_NAME = "payamad.db";

	private File fileDB;
	protected Context context;
	protected SQLiteDatabase database;

	/** Call super constructor in getInstance in child classes */
	public BaseDataSource(Context context) {
		fileDB = getDatabaseFile(context);

		this.context = context;

		fileDB = getDatabaseFile(context);

		try {
			database = SQLiteDatabase.openDatabase(fileDB.getAbsolutePath(),
					null, SQLiteDatabase.OPEN_READWRITE);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// openDatabase fails when the file does not exist yet, which leaves database null and
		// leads to a fresh create.
		if (database == null) {
			database = SQLiteDatabase.openOrCreateDatabase(fileDB, null);
			onCreate();
		} else if (database.getVersion() < getDatabaseVersion()) {

			onUpgrade();
		}

		// The version is stamped only after the hooks return, so a hook that throws leaves the old
		// version in place.
		if (database != null) {
			database.setVersion(getDatabaseVersion());
			database.close();
			database = null;
		}
	}

	/** Increment version number for changes with upgrade */
	protected int getDatabaseVersion() {
		return 1;
	}

	protected void onCreate() {

	}

	protected void onUpgrade() {

	}

	/**
	 * Does nothing while a connection is held; a failed open is only printed and leaves database
	 * null.
	 */
	protected void open() {
		if (database == null)
			try {
				database = SQLiteDatabase.openDatabase(
						fileDB.getAbsolutePath(), null,
						SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	protected void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	private File getCacheDirectory(Context context) {
		File result = context.getCacheDir();
		if (!result.exists())
			result.mkdirs();
		return result;
	}

	private File getDatabaseFile(Context context) {
		File result = context.getDatabasePath(DATABASE_NAME);
		File parent = result.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		// The cache-directory file is moved only when no file exists at the databases path yet.
		File old = new File(getCacheDirectory(context), DATABASE_NAME);
		if (!result.exists() && old.exists())
			old.renameTo(result);
		return result;
	}
}
