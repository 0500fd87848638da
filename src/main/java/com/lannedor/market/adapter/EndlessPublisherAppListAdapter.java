/*
 * Backs an endless-scrolling list with all packages of one publisher, fetched in a single call.
 * The background step creates an AppServiceProxy on first use and stores the result in models. The
 * append step then copies models into the wrapped AppListAdapter's apps list. A loading row is
 * inflated once and reused.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.market.R;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.util.endless.EndlessAdapter;

import java.util.List;

public class EndlessPublisherAppListAdapter extends EndlessAdapter {
    
    AppServiceProxy proxy;
    String publisherId;
    
    List models;
    View pendView;
    
    
    public EndlessPublisherAppListAdapter(Context context, String pubId) {
        super(context, new AppListAdapter(context), 0);
        publisherId = pubId;
    }

    @Override
    protected boolean cacheInBackground() {
        // The proxy is created on the first background load and kept for any later ones.
        if (proxy == null)
            proxy = AppServiceProxy.newInstance();
        
        models = proxy.getPublisherPackages(publisherId);
        
        // Returns false whatever came back, since the whole publisher list arrives in one call
        // rather than by page.
        return false;
    }

    @Override
    protected void appendCachedData() {
        // A null or empty result leaves the wrapped list untouched.
        if (models != null && models.size() > 0) {
            ((AppListAdapter) getWrappedAdapter()).apps.addAll(models);
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        if (pendView != null) {
            return pendView;
        } else {
            Context context = getContext();
            // With no context no loading row can be inflated, so null is returned and pendView
            // stays unset for a later call.
            if (context == null)
                return null;
            
            pendView = LayoutInflater.from(context)
                    .inflate(R.layout.list_loading_item, parent, false);
            return pendView;
        }
    }
}
