/*
 * Shows a scrolling list of link entries and opens the tapped entry's href in whatever activity
 * handles ACTION_VIEW for that URI. initLayout inflates the layout, wraps a GanjeListAdapter in an
 * EndlessGanjeListAdapter and gives both the wrapper and the click listener to the
 * CustomGanjeView. The listener reads each tapped view's tag to find its link and starts the view
 * intent only after AppUtil.isIntentValid approves it.
 */
package com.lannedor.market.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.adapter.EndlessGanjeListAdapter;
import com.lannedor.market.adapter.GanjeListAdapter;
import com.lannedor.market.adapter.GanjeListAdapter.GanjeItemHolder;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.view.CustomGanjeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;

import java.util.List;

public class GanjeActivity extends BaseMarketActivity {

    DisplayImageOptions iconDisplayOptions;
    List models;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionbarTitle(R.string.ganje);

        iconDisplayOptions = new Builder().
                displayer(ImageLoaderConfig.simpleBitmapDisplayer).
                cacheInMemory().
                cacheOnDisc().
                build();

        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.layout_ganje);
        GanjeListAdapter gla = new GanjeListAdapter(this);

        // The endless wrapper is what the view receives; the plain adapter inside it supplies the
        // item views.
        EndlessGanjeListAdapter ega = new EndlessGanjeListAdapter(this, gla);
        CustomGanjeView ganjeView = (CustomGanjeView) findViewById(R.id.list);
        ganjeView.setAdapter(ega);
        ganjeView.setOnAppItemClickListener(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.ganje_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The search item is handled, but the call still falls through to the superclass,
            // whose result is returned.
            case R.id.action_search:
                onSearchRequested();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Depends on every clicked item view carrying a GanjeItemHolder tag whose linkModel is
            // set; the href string is parsed into the URI to view.
            GanjeItemHolder holder = (GanjeItemHolder) v.getTag();
            Intent iBrowse = new Intent(Intent.ACTION_VIEW, Uri.parse(holder.linkModel.href));
            // When AppUtil.isIntentValid rejects the intent, the tap does nothing instead of
            // starting an activity.
            if (AppUtil.isIntentValid(iBrowse)) {
                startActivity(iBrowse);
            }
        }
    };

}
