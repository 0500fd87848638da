/*
 * Pages app lists from AppServiceProxy into a wrapped AppListAdapter: the EndlessAdapter base
 * calls a background fetch, and the fetched page is then appended. Each request's offset is the
 * number of apps already held by the wrapped adapter, so pages follow on without a separate
 * counter. A list fetches recommended packages, a category list, or a list without category (-2)
 * keyed by title. reset clears the apps and restarts paging with the new settings.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.lannedor.market.R;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.model.DynamicListModel;
import com.lannedor.market.model.LinkModel;
import com.lannedor.market.util.endless.EndlessAdapter;

import java.util.List;

public class EndlessAppListAdapter extends EndlessAdapter {

    AppServiceProxy proxy;
    AppListAdapter wrappedAdapter;

    View pendView;
    int category;
    String title;
    boolean isRecommended = false;

    List models;
    LinkModel listInfo;

    /**
     * Builds a fresh AppListAdapter for the given context and wraps it.
     */
    public static EndlessAppListAdapter newInstance(Context context, int category, String searchQuery, boolean isRecommended) {
        AppListAdapter listAdapter = new AppListAdapter(context);
        EndlessAppListAdapter adptr = new EndlessAppListAdapter(context, listAdapter, category, searchQuery, isRecommended);
        return adptr;
    }

    /**
     * The wrapped adapter must be an AppListAdapter, or the cast throws ClassCastException.
     */
    public EndlessAppListAdapter(Context context, ListAdapter wrapped, String searchQuery, boolean isRecommended) {
        super(context, wrapped, 0);
        wrappedAdapter = (AppListAdapter) wrapped;

        this.isRecommended = isRecommended;
        // -2: list without a category
        this.category = -2;
        this.title = searchQuery;
    }

    public EndlessAppListAdapter(Context context, ListAdapter wrapped, int category, String searchQuery, boolean isRecommended) {
        super(context, wrapped, 0);
        wrappedAdapter = (AppListAdapter) wrapped;

        this.isRecommended = isRecommended;
        this.category = category;
        this.title = searchQuery;
    }

    /**
     * Clearing the apps before restartAppending makes the next fetch start from offset 0.
     */
    public void reset(int category, String title, boolean isRecommended) {
        wrappedAdapter.apps.clear();

        this.isRecommended = isRecommended;
        this.category = category;
        this.title = title;
        this.restartAppending();
    }

    public void reset(int category, String title, boolean isRecommended, List appList) {
        wrappedAdapter.apps.clear();

        this.isRecommended = isRecommended;
        this.category = category;
        this.title = title;
        this.restartAppending();
    }

    @Override
    protected boolean cacheInBackground() {
        // The proxy is created on the first background fetch and reused afterwards.
        if (proxy == null)
            proxy = AppServiceProxy.newInstance();

        int i = wrappedAdapter.getCount();
        // Recommended lists ask for 9 items on the first page and 19 after that; e.g. once 9 are
        // held, the next request starts at offset 9.
        if (isRecommended)
            models = proxy.getRecommendedPackages(category, title, i, i == 0 ? 9 : 19);
        else {
            // Dynamic lists are requested from i + 1 with 19 items, e.g. from 1 when empty and
            // from 20 once 19 are held; category -2 selects the overload without a category, and
            // the list info is kept for getListInfo.
            DynamicListModel tempList = category == -2 ? proxy.getDynamicList(title, i + 1,
                    19) : proxy.getDynamicList(category, title, i + 1, 19);
            models = tempList.packages;
            listInfo = tempList.info;
        }

        // A null or empty page returns false, the same signal the installed list uses for nothing
        // more to append.
        return models != null && models.size() > 0;
    }

    @Override
    protected void appendCachedData() {
        if (models != null && models.size() > 0)
            wrappedAdapter.apps.addAll(models);
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        if (pendView != null)
            return (pendView);

        Context context = getContext();
        if (context == null)
            return (null);

        // Inflated once and cached, so later calls return the same view.
        pendView = LayoutInflater.from(context).inflate(R.layout.pending_list_item, parent, false);

        return (pendView);
    }

    public LinkModel getListInfo() {
        return listInfo;
    }
}
