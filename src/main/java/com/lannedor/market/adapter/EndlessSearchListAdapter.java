/*
 * Streams search results for one query into a SearchListAdapter in pages of LOAD_COUNT rows. The
 * background step asks the proxy for the next page at the wrapped adapter's current count. It
 * keeps both the rows and the result code that came with them. The append step adds the rows and
 * then passes the code to the listener set through setOnResultCodeRecievedListener. A loading row
 * inflated once is reused between pages.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.market.R;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.model.SearchListModel;
import com.lannedor.market.util.endless.EndlessAdapter;

import java.util.List;

public class EndlessSearchListAdapter extends EndlessAdapter {
    
    static final int LOAD_COUNT = 20;
    
    AppServiceProxy proxy;
    String query;
    
    List models;
    View pendView;
    /**
     * -1 means no code has been received yet; appendCachedData notifies the listener only when the
     * value differs from it.
     */
    int resultCode = -1;
    onSearchResultCodeRecivedListener listener;

    /**
     * Receives the result code that comes with a search page; it is called from appendCachedData
     * on the append step.
     */
    public interface onSearchResultCodeRecivedListener {
        public void onRecived(int resultCode);
    }
    
    public EndlessSearchListAdapter(Context context, String query) {
        super(context, new SearchListAdapter(context), 0);
        this.query = query;
    }

    @Override
    protected boolean cacheInBackground() {
        if (proxy == null)
            proxy = AppServiceProxy.newInstance();        
        // This offset is zero-based, unlike the purchased and wish lists: with 40 rows held, the
        // request starts at 40.
        int rowsLoaded = getWrappedAdapter().getCount();
        
        SearchListModel result =
                proxy.search(query, rowsLoaded, EndlessSearchListAdapter.LOAD_COUNT);
        models = result.list;
        resultCode = result.resultCode;
        
        // Another page is signalled only when this one was full: 20 rows give true, while 13 rows
        // or null give false.
        return models != null && models.size() == EndlessSearchListAdapter.LOAD_COUNT;
    }

    @Override
    protected void appendCachedData() {
        if (models != null && models.size() > 0) {
            ((SearchListAdapter) getWrappedAdapter()).getAppList().addAll(models);
        }
        
        // Runs after the rows are added, so the listener sees the updated list. resultCode keeps
        // its last value, so once one is received every later append reports it again.
        if (resultCode != -1)
            listener.onRecived(resultCode);
    }
    
    public void setOnResultCodeRecievedListener(onSearchResultCodeRecivedListener listener) {
        this.listener = listener;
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
}
