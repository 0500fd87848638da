/*
 * Lists user-installed apps by reading every package from PackageManager in one background pass
 * and turning each into a PackageModel for the wrapped InstalledListAdapter. Packages without
 * applicationInfo, those flagged as system apps and those without a versionName are skipped. The
 * collected models are then appended to the wrapped adapter's list.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.endless.EndlessAdapter;

import java.util.ArrayList;
import java.util.List;

public class EndlessInstalledListAdapter extends EndlessAdapter {

    View pendView;
    List models;

    public EndlessInstalledListAdapter(Context context) {
        super(context, new InstalledListAdapter(context), 0);
    }

    @Override
    protected boolean cacheInBackground() {
        // Each call builds a new models list, so results from an earlier call are not mixed in.
        PackageManager pm = getContext().getPackageManager();
        models = new ArrayList();
        // Flags 0 asks for basic package info only, which is enough for label, version and package
        // name.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        if (packageInfos != null)
            for (PackageInfo i : packageInfos) {
                // Keeps only packages whose FLAG_SYSTEM bit is clear.
                if (i.applicationInfo != null && ((i.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {

                    if (i.versionName == null)
                        continue;

                    PackageModel model = new PackageModel();
                    // The label is loaded through PackageManager and passed through
                    // StringUtil.reshape before display.
                    model.displayName = StringUtil.reshape(i.applicationInfo.loadLabel(pm).toString());
                    model.versionName = i.versionName;
                    model.versionCode = i.versionCode;
                    model.namespace = i.packageName;

                    models.add(model);
                }
            }

        // All installed packages are loaded at once, so there is nothing more to append
        return (false);
    }

    @Override
    protected void appendCachedData() {
        if (models != null && models.size() > 0)
        {
            // The wrapped adapter is the InstalledListAdapter created in the constructor, so this
            // cast holds.
            InstalledListAdapter a = (InstalledListAdapter)getWrappedAdapter();
            a.getAppList().addAll(models);
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        if (pendView != null)
            return (pendView);

        Context context = getContext();
        if (context == null)
            return (null);

        pendView = LayoutInflater.from(context).inflate(R.layout.pending_list_item, parent, false);

        return (pendView);
    }
}
