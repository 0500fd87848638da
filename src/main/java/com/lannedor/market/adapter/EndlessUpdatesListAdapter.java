/*
 * Shows the pending app updates held by UpdateManager in an UpdatesListAdapter2 built with the
 * given ViewGroup. The background step reads the whole update list at once. The append step copies
 * it into the wrapped adapter's app list. The same list stays readable through getUpdatePackages,
 * and destroy passes cleanup on to the wrapped adapter.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.market.R;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.download.update.UpdateManager;
import com.lannedor.market.util.endless.EndlessAdapter;

import java.util.List;

public class EndlessUpdatesListAdapter extends EndlessAdapter {
    
    AppServiceProxy proxy;
    
    List models;
    View pendView;
    
    
    public EndlessUpdatesListAdapter(Context context, ViewGroup vg) {
        super(context, new UpdatesListAdapter2(context, vg), 0);
    }

    @Override
    protected boolean cacheInBackground() {
        // No proxy is involved; the updates come straight from the shared UpdateManager instance.
        models = UpdateManager.Instance.getUpdates();
        
        // Always false, since the full update list is read in one go.
        return false;
    }

    @Override
    protected void appendCachedData() {
        if (models != null && models.size() > 0) {
            ((UpdatesListAdapter2) getWrappedAdapter()).getAppList().addAll(models);
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        if (pendView != null) {
            return pendView;
        } else {
            Context context = getContext();
            if (context == null)
                return null;
            
            pendView = LayoutInflater.from(context)
                    .inflate(R.layout.list_loading_item, parent, false);
            return pendView;
        }
    }
    
    /**
     * Forwards cleanup to the wrapped UpdatesListAdapter2.
     */
    public void destroy() {
        ((UpdatesListAdapter2) getWrappedAdapter()).destroy();
    }
    
    /**
     * Returns the list from the last background load, or null before the first one has run.
     */
    public List getUpdatePackages() {
        return models;
    }
}
