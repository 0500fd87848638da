/*
 * Shows one publisher's page: its name from the launching intent, an about section that expands or
 * collapses when its title is tapped, and a list of the publisher's products. onCreate sets up the
 * views and starts LoadInfoTask with the publisher id. The task fetches the publisher details and
 * product list off the UI thread. It then builds the list adapter, swaps the progress layer for
 * the content and fills in the about text. Tapping a product opens its app or game detail screen.
 */
package com.lannedor.market.pulisher;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.market.R;
import com.lannedor.market.apps.AppDetailActivity;
import com.lannedor.market.apps.AppListAdapter;
import com.lannedor.market.games.GameDetailActivity;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.PublisherModel;
import com.lannedor.util.AppUtil;
import com.lannedor.market.view.VerticalExpandableLayout;
import com.seldevik.util.ColorUtils;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.NormalActionBarItem;

import java.util.List;

public class PublisherInfoActivity extends AndActivity implements AdapterView.OnItemClickListener{
	
	/**
	 * Set once the load task finishes; null until then.
	 */
	ProductListAdapter adapter;
	InfoServiceProxy infoService = InfoServiceProxy.instance();
	ListView productList;
	/**
	 * Written by the background task and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns, so the value written there is visible.
	 */
	PublisherModel publisherModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.about_publisher);
		
		addActionBarItem(getActionBar_2().newActionBarItem(NormalActionBarItem.class)
                .setDrawable(new ActionBarDrawable(this, R.drawable.ic_action_search)), R.id.finder_item);
		getActionBar_2().setTitle("");
		
		// Both extras are read as strings; a missing publisher id reaches the task as null.
		String publisherNameStr = getIntent().getStringExtra("publisher-name");
		String publisherId = getIntent().getStringExtra("publisher-id");
		
		
		
		((TextView) findViewById(R.id.publisher_name)).setTypeface(AppUtil.blackFace());
		((TextView) findViewById(R.id.publisher_name)).setText(publisherNameStr);
		
		((TextView) findViewById(R.id.about_title)).setTypeface(AppUtil.blackFace());
		((TextView) findViewById(R.id.about_text)).setTypeface(AppUtil.regularFace());
		
		final VerticalExpandableLayout about = (VerticalExpandableLayout) findViewById(R.id.about_layout);
		
		View toggleLayout = findViewById(R.id.about_title);
		toggleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				about.toggleExpand();
			}
		});
	
		
		productList = (ListView) findViewById(R.id.product_list);
		productList.setSelector(android.R.color.transparent);
		productList.setSmoothScrollbarEnabled(true);
		productList.setVerticalScrollBarEnabled(false);
		productList.setCacheColorHint(0);
		productList.setDividerHeight(0);
		productList.setVerticalFadingEdgeEnabled(true);
		productList.setFadingEdgeLength(40);
		
		
		// The publisher id travels as the task's single parameter and is read back as params[0].
		new LoadInfoTask().execute(new String[]{publisherId});
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProductListAdapter adapter = (ProductListAdapter)parent.getAdapter();
		PackageModel model = adapter.getItem(position);
		// Main category 1 opens the app detail screen and every other value opens the game detail
		// screen; this activity's class name is sent under CALLER.
		Intent intent = new Intent(this, model.getMainCategory() == 1 ? AppDetailActivity.class : GameDetailActivity.class);
		intent.putExtra("item-id",model.getId());
		intent.putExtra("namespace", model.getNamespace());
		intent.putExtra("CALLER", PublisherInfoActivity.class.getName());
		startActivity(intent);
	}
	private void createListAdapter(List<PackageModel> packages) {
		adapter = new ProductListAdapter(this,packages);
		// The activity is handed to the adapter together with the list, since it is the item click
		// listener.
		adapter.setListener(productList,this);
		productList.setAdapter(adapter);
	}
	class LoadInfoTask extends AsyncTask<String, Object, List<PackageModel>>{
		
		@Override
		protected List<PackageModel> doInBackground(String... params) {
			// The fetch waits a fixed second before calling the service.
			SystemClock.sleep(1000);
			
			String publisherId = params[0];
			publisherModel = infoService.infoOfPublisher(publisherId, true);
			List<PackageModel> packages = infoService.productOf(publisherId);
			return packages;
		}
		@Override
		protected void onPostExecute(List<PackageModel> result) {
			super.onPostExecute(result);
			
			
			// The adapter is built even when the product list is null; its count is then 0.
			createListAdapter(result);
			findViewById(R.id.top_layer).setVisibility(View.VISIBLE);
			findViewById(R.id.progress_layer).setVisibility(View.INVISIBLE);
			// The about text stays unset when the publisher lookup returned null.
			if(publisherModel!= null){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((TextView) findViewById(R.id.about_text)).setText(publisherModel.getAbout());
					}
				});
				
				
			}
		}
	}
	/**
	 * Reports a count of half the product total, rounded up, while items are looked up by position
	 * in the full list.
	 */
	class ProductListAdapter  extends AppListAdapter{
		
		ProductListAdapter(Context context,List<PackageModel> packages) {
			super(context);
			// Row colour is the home background lightened by a factor of 0.7; itemColor and
			// packages are fields inherited from AppListAdapter.
			itemColor = ColorUtils.getColor(R.color.home_background);
			itemColor = ColorUtils.lightenColor(itemColor, 0.7f);
			this.packages = packages;
		}
		@Override
		public int getCount() {
			// Integer division happens before Math.floor, so the result is (size + 1) / 2 rounded
			// down: 5 packages give 3, 4 give 2, none give 0.
			return packages == null ? 0 : (int)Math.floor((packages.size() + 1) / 2);
		}
		@Override
		public PackageModel getItem(int position) {
			// Positions index the full package list directly.
			return packages.get(position);
			
		}
		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}
		
	
	}
	
}
