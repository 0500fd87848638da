/*
 * Shows one publisher. The PublisherModel passed in the intent supplies the id and username for a
 * PublisherDataProvider, which DataProviderManager keeps under an id that survives recreation, and
 * that provider fetches the full model. When the model arrives, its name fills the title and text,
 * the about text is shown, and the grid gets an endless adapter for that publisher's apps. A
 * failed fetch shows the server or network error screen, and its retry fetches again.
 */
package com.lannedor.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.adapter.EndlessPublisherAppListAdapter;
import com.lannedor.market.communication.ServiceResultCode;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.PublisherModel;
import com.lannedor.market.provider.DataProvider;
import com.lannedor.market.provider.DataProviderManager;
import com.lannedor.market.provider.PublisherDataProvider;
import com.lannedor.market.view.CustomAppGridView;

/**
 * A publisher's page: name and about text, then the publisher's apps. The Publisher extra names
 * the publisher by id or username; its details come from the server.
 */
public class PublisherActivity extends BaseMarketActivity {

	public static final String EXTRA_IN_PUBLISHER = "Publisher";

	PublisherDataProvider dataProvider;

	TextView txtName;
	TextView txtAbout;
	CustomAppGridView appgrid;
	View lytProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionbarTitle(R.string.publisher);

		PublisherModel publisher = (PublisherModel) getIntent().getSerializableExtra(EXTRA_IN_PUBLISHER);
		// Without the extra the screen closes before any layout or provider exists, which is why
		// onDestroy and onSaveInstanceState check dataProvider for null.
		if (publisher == null) {
			finish();
			return;
		}

		initLayout();

		// Empty on a first start; otherwise it is the id saved by onSaveInstanceState.
		String providerId = savedInstanceState == null ? "" : savedInstanceState.getString("data-provider-id");
		dataProvider = DataProviderManager.Instance.getPublisherProvider(publisher.id, publisher.username, providerId);

		lytProgress.setVisibility(View.VISIBLE);
		dataProvider.providePublisher(onPublisherProvided);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (dataProvider != null)
			DataProviderManager.Instance.destroyProvider(dataProvider.id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (dataProvider != null)
			outState.putString("data-provider-id", dataProvider.id);
	}

	void initLayout() {
		setContentView(R.layout.act_publisher);

		txtName = (TextView) findViewById(R.id.publisher_txtName);
		txtAbout = (TextView) findViewById(R.id.publisher_txtAbout);
		appgrid = (CustomAppGridView) findViewById(R.id.publisher_applist);
		appgrid.setOnAppItemClickListener(onAppItemClicked);
		lytProgress = findViewById(R.id.publisher_lytProgress);
	}

	DataProvider.OnDataProvidedListener onPublisherProvided = new DataProvider.OnDataProvidedListener() {
		@Override
		public void onFinish(Object... params) {
			// Null data means the fetch failed. The server-unavailable code gets the server error
			// screen, and any other code gets the network error screen with that code.
			PublisherModel publisher = (PublisherModel) dataProvider.publisher.data;
			if (publisher == null) {
				if (dataProvider.publisher.resultCode == ServiceResultCode.RESULT_CODE_ERROR_SERVER_UNAVAILABLE)
					showServerError();
				else
					showNetworkError(dataProvider.publisher.resultCode);
				return;
			}

			setActionbarTitle(publisher.publisherName);
			txtName.setText(publisher.publisherName);
			txtAbout.setText(publisher.about);
			// The app list is keyed by the id in the server's model, not the one in the extra.
			appgrid.setAdapter(new EndlessPublisherAppListAdapter(PublisherActivity.this, publisher.id));
			lytProgress.setVisibility(View.GONE);
		}
	};

	CustomAppGridView.AppItemClickListener onAppItemClicked = new CustomAppGridView.AppItemClickListener() {
		@Override
		public void onAppItemClicked(BaseModel model) {
			// Only package items open the details screen, by their id in the "appid" extra.
			if (model instanceof PackageModel) {
				Intent detailsIntent = new Intent(PublisherActivity.this, AppDetailsActivity.class);
				detailsIntent.putExtra("appid", ((PackageModel) model).id);
				startActivity(detailsIntent);
			}
		}
	};

	@Override
	protected void onNetworkErrorRetryClicked() {
		hideNetworkError();
		lytProgress.setVisibility(View.VISIBLE);
		// Repeats the fetch with true as the extra argument after hiding the error.
		dataProvider.providePublisher(onPublisherProvided, true);
	}
}
