package com.lannedor.market.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.adapter.EndlessSearchListAdapter;
import com.lannedor.market.communication.ServiceResultCode;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.GoogleAnalyticsHelper;

/**
 * The app's searchable screen (the manifest's default searchable, so onSearchRequested in every
 * screen reaches it): the search box sends the query here as ACTION_SEARCH, and the results are
 * listed page by page. A pick opens the app's details; no result shows the not-found text.
 */
public class SearchActivity extends BaseMarketActivity {

	ListView lstResults;
	View txtNotFound;

	String query;
	EndlessSearchListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_search);
		lstResults = (ListView) findViewById(R.id.search_lstResults);
		lstResults.setOnItemClickListener(onResultClicked);
		txtNotFound = findViewById(R.id.search_txtNotFound);

		search(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		search(intent);
	}

	void search(Intent intent) {
		if (!Intent.ACTION_SEARCH.equals(intent.getAction()))
			return;

		query = intent.getStringExtra(SearchManager.QUERY);
		setActionbarTitle(query);
		txtNotFound.setVisibility(View.GONE);

		adapter = new EndlessSearchListAdapter(this, query);
		adapter.setOnResultCodeRecievedListener(onResultCodeReceived);
		lstResults.setAdapter(adapter);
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
		}
		return super.onOptionsItemSelected(item);
	}

	EndlessSearchListAdapter.onSearchResultCodeRecivedListener onResultCodeReceived =
			new EndlessSearchListAdapter.onSearchResultCodeRecivedListener() {
		@Override
		public void onRecived(int resultCode) {
			if (resultCode == ServiceResultCode.RESULT_CODE_ERROR_SERVER_UNAVAILABLE)
				showServerError();
			else if (resultCode != 0)
				showNetworkError(resultCode);
			else if (adapter.getWrappedAdapter().getCount() == 0) {
				txtNotFound.setVisibility(View.VISIBLE);
				GoogleAnalyticsHelper.Instance.addEvent(GoogleAnalyticsHelper.CATEGORY_DATA,
						GoogleAnalyticsHelper.ACTION_DATA_SEARCH_NOT_FOUND, query);
			}
		}
	};

	AdapterView.OnItemClickListener onResultClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
			Object item = adapter.getItem(position);
			if (item instanceof PackageModel) {
				Intent detailsIntent = new Intent(SearchActivity.this, AppDetailsActivity.class);
				detailsIntent.putExtra("appid", ((PackageModel) item).id);
				startActivity(detailsIntent);
			}
		}
	};

	@Override
	protected void onNetworkErrorRetryClicked() {
		hideNetworkError();
		search(getIntent());
	}
}
