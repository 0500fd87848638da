/*
 * Loads the user's purchased packages into a PurchasedListAdapter ten at a time as the list
 * scrolls. Each background step asks the proxy for the page that starts just after the rows the
 * wrapped adapter already holds, and keeps it in models. The append step adds that page to the
 * adapter's app list. A cached loading row is shown meanwhile.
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

public class EndlessPurchasedListAdapter extends EndlessAdapter {

    AppServiceProxy proxy;
    
    List models;
    View pendView;
    
    
    public EndlessPurchasedListAdapter(Context context) {
        super(context, new PurchasedListAdapter(context), 0);
    }

    @Override
    protected boolean cacheInBackground() {
        if (proxy == null)
            proxy = AppServiceProxy.newInstance();
        
        // The start index is one-based: with 20 rows held, the request is for 10 rows starting at
        // 21.
        int rowsLoaded = getWrappedAdapter().getCount();
        models = proxy.getPurchased(rowsLoaded + 1, 10);
        
        // True only when the page held at least one row; a null or empty page gives false.
        return models != null && models.size() > 0;
    }

    @Override
    protected void appendCachedData() {
        // Null or empty pages add nothing.
        if (models != null && models.size() > 0) {
            ((PurchasedListAdapter) getWrappedAdapter()).getAppList().addAll(models);
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        if (pendView != null) {
            return pendView;
        } else {
            Context context = getContext();
            // No context means no row can be inflated yet; pendView stays null so a later call
            // retries.
            if (context == null)
                return null;
            
            pendView = LayoutInflater.from(context)
                    .inflate(R.layout.list_loading_item, parent, false);
            return pendView;
        }
    }
}
