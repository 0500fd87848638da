package com.lannedor.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The device's contacts provider, for the tests and the start command (Host.equip): one phone
 * number (Mina's) and one email (Reza's), in the columns the query asks for.
 */
public class DeviceContacts extends ContentProvider {
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
			cursor.addRow(new Object[] { "Mina", "0912-111-0003", "1" });
		else
			cursor.addRow(new Object[] { "Reza", "reza@mail.example", "2" });
		return cursor;
	}

	public boolean onCreate() { return true; }
	public String getType(Uri uri) { return null; }
	public Uri insert(Uri uri, ContentValues values) { return null; }
	public int delete(Uri uri, String selection, String[] args) { return 0; }
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
