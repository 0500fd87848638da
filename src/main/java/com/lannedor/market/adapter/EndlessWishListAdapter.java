/*
 * Loads the user's wish list into a WishListAdapter ten entries at a time as the list scrolls.
 * Each background step requests the page that follows the rows the wrapped adapter already holds,
 * using a proxy created on first use. The append step adds that page to the adapter's app list.
 * One inflated loading row is cached and reused.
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

public class EndlessWishListAdapter extends EndlessAdapter {

    AppServiceProxy proxy;
    
    List models;
    View pendView;
    
    
    public EndlessWishListAdapter(Context context) {
        super(context, new WishListAdapter(context), 0);
    }

    @Override
    protected boolean cacheInBackground() {
        if (proxy == null)
            proxy = AppServiceProxy.newInstance();
        
        // One-based start: with no rows yet the first request is for rows 1 to 10, and with 10
        // held the next starts at 11.
        int rowsLoaded = getWrappedAdapter().getCount();
        models = proxy.getWishList(rowsLoaded + 1, 10);
        
        // True only when the page held at least one row; null or empty gives false.
        return models != null && models.size() > 0;
    }

    @Override
    protected void appendCachedData() {
        // Null or empty pages add nothing to the wrapped list.
        if (models != null && models.size() > 0) {
            ((WishListAdapter) getWrappedAdapter()).getAppList().addAll(models);
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        if (pendView != null) {
            return pendView;
        } else {
            Context context = getContext();
            // Without a context null is returned and pendView stays unset, so a later call can
            // still inflate it.
            if (context == null)
                return null;
            
            pendView = LayoutInflater.from(context)
                    .inflate(R.layout.list_loading_item, parent, false);
            return pendView;
        }
    }
}
