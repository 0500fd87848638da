/*
 * Shows a grid of apps chosen by a filter read from the launching intent's data URI, loading more
 * as the user scrolls, and opens an app's details page when it is tapped. onCreate builds the
 * layout first so that appgrid and lytProgress exist. It then reads the filter, because filterName
 * is passed into the EndlessAppListAdapter, which wraps a plain AppListAdapter and feeds the grid.
 * When data is appended, the progress view is hidden, and once the adapter reports list info its
 * display name becomes the action bar title.
 */
package com.lannedor.market.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.adapter.AppListAdapter;
import com.lannedor.market.adapter.EndlessAppListAdapter;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.endless.EndlessAdapter.OnDataAppendedListener;
import com.lannedor.market.view.CustomAppGridView;
import com.lannedor.market.view.CustomAppGridView.AppItemClickListener;

public class CustomListActivity extends BaseMarketActivity {

    static final int PAGE_APP_COUNT = 20;

    EndlessAppListAdapter appAdapter;
    CustomAppGridView appgrid;
    String filterName;
    View lytProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionbarTitle("");
        initLayout();
        // Must run before the adapter is built, since filterName is read only at construction;
        // with no data URI it stays null.
        parseIntentUri();

        appAdapter = new EndlessAppListAdapter(this,
                new AppListAdapter(this), filterName, false);

        appAdapter.setOnDataAppendedListener(onDataAppended);
        appgrid.setAdapter(appAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                onSearchRequested();
                break;

            default:
                break;
        }
        // The search item is handled, but control still falls through to the superclass, which
        // supplies the return value.
        return super.onOptionsItemSelected(item);
    }

    void initLayout() {
        setContentView(R.layout.layout_customlist);
        appgrid = (CustomAppGridView) findViewById(R.id.applist);
        appgrid.setOnAppItemClickListener(onAppItemClicked);

        lytProgress = findViewById(R.id.progressbar);
    }

    void parseIntentUri() {
       try {
            Uri uri = this.getIntent().getData();
            if (uri != null) {
                // "filter" wins over "tops": for ?filter=a&tops=b the name is "a"; if neither is
                // present filterName keeps its previous value.
                if (uri.getQueryParameter("filter") != null)
                    filterName = uri.getQueryParameter("filter");
                else if (uri.getQueryParameter("tops") != null)
                    filterName = uri.getQueryParameter("tops");
            }
        } catch (Exception e) {
            // Any failure while reading the URI leaves filterName as it was, and the screen is
            // still built.
            e.printStackTrace();
        }
    }

    AppItemClickListener onAppItemClicked = new AppItemClickListener() {
        @Override
        public void onAppItemClicked(BaseModel m) {
            // Only PackageModel items open details, passing their id as the "appid" extra; other
            // BaseModel kinds are ignored on tap.
            if (m instanceof PackageModel) {
                Intent detailsIntent = new Intent(CustomListActivity.this,
                        AppDetailsActivity.class);
                detailsIntent.putExtra("appid", ((PackageModel) m).id);
                startActivity(detailsIntent);
            }
        }
    };

    OnDataAppendedListener onDataAppended = new OnDataAppendedListener() {
        @Override
        public void onDataAppended() {
            lytProgress.setVisibility(View.GONE);
            if (appAdapter.getListInfo() != null) {
                setActionbarTitle(appAdapter.getListInfo().displayName);
                // The listener stays attached until list info arrives, so the title is retried on
                // each append; after it is detached, later appends no longer touch the title or
                // the progress view.
                appAdapter.setOnDataAppendedListener(null);
            }
        }
    };
}
