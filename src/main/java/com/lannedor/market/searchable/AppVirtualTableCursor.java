package com.lannedor.market.searchable;

import android.database.MatrixCursor;

import com.lannedor.market.model.PackageModel;

import java.util.List;

/**
 * Read-only cursor over a list of packages, one row each: _id, namespace, version, name, activity.
 */
public class AppVirtualTableCursor extends MatrixCursor {

	public static final String[] COLUMNS = { "_id", "namespace", "version", "name", "activity" };

	public AppVirtualTableCursor(List packages) {
		super(COLUMNS);
		for (Object o : packages) {
			PackageModel p = (PackageModel) o;
			addRow(new Object[] { p.id, p.namespace, p.versionCode, p.name, p.activityName });
		}
	}
}
