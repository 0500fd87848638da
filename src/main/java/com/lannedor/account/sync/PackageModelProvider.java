/*
 * Registers a content provider with five path URIs under one authority, but each operation returns
 * a fixed result whatever the URI or arguments. Queries get an AppVirtualTableCursor over an empty
 * list, while insert, update and delete change nothing.
 */
package com.lannedor.account.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.lannedor.market.searchable.AppVirtualTableCursor;

import java.util.ArrayList;

public class PackageModelProvider extends ContentProvider {

	private static String TAG = "PackageModelProvider";
	public static String PROVIDER_NAME = "com.lannedor.account.data.package";
	public static final Uri ID_URI = Uri.parse("content://"+ PROVIDER_NAME + "/id");
	public static final Uri NAMESPACE_URI = Uri.parse("content://"+ PROVIDER_NAME + "/namespace");
	public static final Uri VERSION_URI = Uri.parse("content://"+ PROVIDER_NAME + "/version");
	public static final Uri NAME_URI = Uri.parse("content://"+ PROVIDER_NAME + "/name");
	public static final Uri ACTIVITY_URI = Uri.parse("content://"+ PROVIDER_NAME + "/activity");

	/**
	 * Maps the five paths under PROVIDER_NAME to codes 1 through 5; any other URI gives NO_MATCH
	 * (-1).
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(PROVIDER_NAME, "id", 1);
		uriMatcher.addURI(PROVIDER_NAME, "namespace", 2);
		uriMatcher.addURI(PROVIDER_NAME, "version", 3);
		uriMatcher.addURI(PROVIDER_NAME, "name", 4);
		uriMatcher.addURI(PROVIDER_NAME, "activity", 5);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Reports zero rows deleted.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Returns the authority string itself as the MIME type.
		return PROVIDER_NAME;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The returned URI is the bare authority, with no content scheme, whatever values were
		// passed.
		return Uri.parse(PROVIDER_NAME);
	}

	@Override
	public boolean onCreate() {
		// Nothing to set up; true tells the system the provider loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		// Each query gets a cursor over an empty list.
		return  new AppVirtualTableCursor(new ArrayList());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		return 0;
	}
}
