/*
 * Shows the reviews of one package and lets a signed-in user rate it. onCreate resolves the item
 * from a serialized package extra, an id/namespace pair or a URI query parameter, then gets a
 * reviews provider from DataProviderManager and asks it for the package. The calls are chained:
 * the package listener asks for the user's own review, and that listener builds the endless
 * adapter and hides the loading view. Sort changes rebuild the adapter, and a submitted review is
 * stored back into the provider once onReviewSet reports success. The provider id is saved across
 * recreation, and the provider is destroyed in onDestroy.
 */
package com.lannedor.market.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.adapter.EndlessReviewsAdapter;
import com.lannedor.market.communication.ServiceResultCode;
import com.lannedor.market.dialog.SetReviewDialog;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.provider.DataProvider;
import com.lannedor.market.provider.DataProviderManager;
import com.lannedor.market.provider.ReviewsDataProvider;
import com.lannedor.market.user.User;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.view.CommentView;

import java.util.Calendar;

public class ReviewsActivity extends BaseMarketActivity {

	public static final String EXTRA_IN_ITEM_ID = "ItemId";
	public static final String EXTRA_IN_NAMESPACE = "Namespace";
	public static final String EXTRA_REVIEW_ORDER_BY = "orderBy";
	public static final String EXTRA_IN_PACKAGE = "Package";
	public static final String EXTRA_IN_MY_REVIEW = "MyReview";
	/**
	 * Holds the loaded package and the user's review; every listener below reads from it, so it
	 * must be set before initLayout runs.
	 */
	ReviewsDataProvider dataProvider;
	EndlessReviewsAdapter endlessAdapter;
	/**
	 * Long.MIN_VALUE marks an item known only by its namespace, until the loaded package supplies
	 * the real id.
	 */
	long itemId;
	String namespace;
	/**
	 * Either "date" or "like"; the order-by extra in initLayout or the sort combo box can replace
	 * it.
	 */
	String orderBy = "date";
	/**
	 * The submitted rating and text are kept here because onReviewSet only receives a success flag
	 * and must rebuild the review from them.
	 */
	float lastRating;
	String lastReview;

	CommentView commentView;
	View lytLoading;

	DataProvider.OnDataProvidedListener onPackageProvided = new DataProvider.OnDataProvidedListener() {
		@Override
		public void onFinish(Object... params) {
			// Null data means the load failed; server-unavailable gets its own screen, and any
			// other code shows the network error whose retry calls providePackage again.
			if (dataProvider.pack.data == null) {
				if (dataProvider.pack.resultCode == ServiceResultCode.RESULT_CODE_ERROR_SERVER_UNAVAILABLE)
					showServerError();
				else
					showNetworkError(dataProvider.pack.resultCode);
			} else {
				// Overwrites the ids from the intent with the loaded package's values, so an
				// activity opened by namespace alone still gives the adapter a numeric id.
				itemId = ((PackageModel) dataProvider.pack.data).id;
				namespace = ((PackageModel) dataProvider.pack.data).namespace;
				commentView.setPackage((PackageModel) dataProvider.pack.data);

				// The user's review is requested only after the package has loaded.
				dataProvider.provideMyReview(onMyReviewProvided);
			}
		}
	};

	DataProvider.OnDataProvidedListener onMyReviewProvided = new DataProvider.OnDataProvidedListener() {
		@Override
		public void onFinish(Object... params) {
			// The review may be null; the list is built either way.
			commentView.setMyReview((ReviewModel) dataProvider.myReview.data);
			prepareCommentView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionbarTitle(R.string.reviews);

		String id = "";

		// After recreation the saved provider id is passed to the manager along with the item.
		if (savedInstanceState != null)
			id = savedInstanceState.getString("data-provider-id");

		// The package extra wins over the id/namespace extras, which win over the URI; if none
		// applies the activity finishes and returns before any layout is set.
		if (getIntent().hasExtra(EXTRA_IN_PACKAGE)) {
			PackageModel pm = (PackageModel) getIntent().getSerializableExtra(
					EXTRA_IN_PACKAGE);
			itemId = pm.id;
			namespace = pm.namespace;
			dataProvider = DataProviderManager.Instance.getReviewsProvider(pm,
					id);
		} else if (getIntent().hasExtra(EXTRA_IN_ITEM_ID)
				|| getIntent().hasExtra(EXTRA_IN_NAMESPACE)) {
			// Without an item id extra this yields Long.MIN_VALUE, and the namespace may be null.
			itemId = getIntent().getLongExtra(EXTRA_IN_ITEM_ID,
					Long.MIN_VALUE);
			namespace = getIntent().getStringExtra(EXTRA_IN_NAMESPACE);
			dataProvider = DataProviderManager.Instance.getReviewsProvider(itemId, namespace, id);
		} else if (parseIntentUri()) {
			dataProvider = DataProviderManager.Instance.getReviewsProvider(itemId, namespace, id);
		} else {
			finish();
			return;
		}

		// A review passed in by the caller is given to the provider before the package load
		// starts.
		if(getIntent().hasExtra(EXTRA_IN_MY_REVIEW)){
			ReviewModel rm = (ReviewModel) getIntent().getSerializableExtra(EXTRA_IN_MY_REVIEW);
			dataProvider.staticMyReview(rm);
		}

		// Must come before lytLoading is used, since initLayout is what finds that view.
		initLayout();

		lytLoading.setVisibility(View.VISIBLE);
		dataProvider.providePackage(onPackageProvided);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Null when onCreate finished early without resolving an item.
		if (dataProvider != null)
			DataProviderManager.Instance.destroyProvider(dataProvider.id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save provider id so onCreate can reopen the same provider
		if (dataProvider != null)
			outState.putString("data-provider-id", dataProvider.id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.reviews, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuSearch:
			onSearchRequested();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	void initLayout() {
		setContentView(R.layout.lyt_reviews);

		commentView = (CommentView) findViewById(R.id.commentsReviews1);
		// The extra replaces the default "date" order and is also passed to the comment view.
		if (getIntent().hasExtra(EXTRA_REVIEW_ORDER_BY)) {
			orderBy = getIntent().getStringExtra(EXTRA_REVIEW_ORDER_BY);
			commentView.setReviewsOrderBy(getIntent().getStringExtra(
					EXTRA_REVIEW_ORDER_BY));
		}

		lytLoading = findViewById(R.id.lytLoading);

		commentView.setActionListener(onCommentViewActionClicked);
	}

	void prepareCommentView() {
		commentView.prepareReviewsDynamic();
		// Uses itemId, which by now holds the loaded package's id.
		endlessAdapter = new EndlessReviewsAdapter(commentView, itemId, orderBy);
		commentView.setDynamicAdapter(endlessAdapter);
		lytLoading.setVisibility(View.GONE);
	}

	CommentView.ActionListener onCommentViewActionClicked = new CommentView.ActionListener() {
		SetReviewDialog setReviewDlg;

		@Override
		public void onMoreClicked() {

		}

		@Override
		public boolean onLikeClicked(ReviewModel rm, boolean like) {
			// No completion listener is given, and true is returned without waiting for the
			// server.
			dataProvider.likeReview(rm.id, like, null);
			return true;
		}

		@Override
		public void onYourReviewClicked() {
			if (User.hasAccount()) {
				// Only an installed app may be reviewed; the check uses the loaded package's
				// namespace.
				if (AppUtil.getInstalledPackage(ReviewsActivity.this,
						((PackageModel) dataProvider.pack.data).namespace) == null) {
					MessageToast.makeText(
							ReviewsActivity.this,
							getString(R.string.err_set_rate_only_installed_app)).show(
							0);
					return;
				}

				// Created once on first use and reused on later clicks.
				if (setReviewDlg == null)
					setReviewDlg = new SetReviewDialog(ReviewsActivity.this,
							reviewActionListener);
				// Prefills the dialog with the existing review, or with empty text and a 0 rating.
				if (dataProvider.myReview.data != null)
					setReviewDlg.show(((ReviewModel) dataProvider.myReview.data).text,
							((ReviewModel) dataProvider.myReview.data).rate);
				else
					setReviewDlg.show("", 0f);
			} else
				MessageToast.makeText(ReviewsActivity.this,
						getString(R.string.err_set_rate_only_authorized_user)).show(
						0);
		}

		@Override
		public void onComboBoxClicked(int itemIndex) {
			// Index 0 sorts by date, 1 by likes; any other index keeps the current order.
			if(itemIndex == 0)
				orderBy = "date";
			else if(itemIndex == 1)
				orderBy = "like";
			
			// Old rows are cleared before the new adapter is set, so rows in the old order are not
			// left in the list.
			commentView.getDynamicReviews().clear();
			endlessAdapter = new EndlessReviewsAdapter(commentView, itemId, orderBy);
			commentView.setDynamicAdapter(endlessAdapter);
		}
	};

	SetReviewDialog.ReviewActionListener reviewActionListener = new SetReviewDialog.ReviewActionListener() {

		@Override
		public void onOK(float rating, String review) {
			// -1 is sent when the package is not installed; otherwise the installed versionCode
			// goes along with the review.
			int pInstalledVersionCode = -1;
			if(AppUtil.getInstalledPackage(ReviewsActivity.this, ((PackageModel) dataProvider.pack.data).namespace) != null)
				pInstalledVersionCode = AppUtil.getInstalledPackage(ReviewsActivity.this, ((PackageModel) dataProvider.pack.data).namespace).versionCode;

			lastRating = rating;
			lastReview = review;
			dataProvider.setReview(rating, review, pInstalledVersionCode,
					onReviewSet);
		}

		@Override
		public void onCancel() {

		}
	};

	DataProvider.OnDataProvidedListener onReviewSet = new DataProvider.OnDataProvidedListener() {

		@Override
		public void onFinish(Object... params) {

			// params[0] is the success flag. On success, a review with the submitted rate and text
			// and the current time is stored as my review and shown.
			if ((Boolean) params[0]) {
				ReviewModel rm = new ReviewModel();
				// The cast truncates, so a rating of 3.5 is stored as 3.
				rm.rate = (int) lastRating;
				rm.sendDate = Calendar.getInstance();
				rm.sendDate.setTimeInMillis(System.currentTimeMillis());
				rm.text = lastReview;

				// Storing it in the provider makes the next dialog open prefilled with this
				// review.
				dataProvider.myReview.data = rm;
				commentView.setMyReview(rm);
			}
		}
	};

	@Override
	protected void onNetworkErrorRetryClicked() {
		hideNetworkError();
		dataProvider.providePackage(onPackageProvided, true);
	}

	/**
	 * Prefers the "id" query parameter over "appId". A numeric value such as "42" sets itemId 42
	 * with an empty namespace; a non-numeric value sets itemId to Long.MIN_VALUE and uses the
	 * value as the namespace. If both parameters are missing, the thrown exception is caught and
	 * false is returned; false is also returned when the intent has no URI.
	 */
	boolean parseIntentUri() {
		try {
			Uri data = getIntent().getData();
			if (data != null) {
				String id1 = "";
				if (data.getQueryParameter("id") != null)
					id1 = data.getQueryParameter("id");
				else if (data.getQueryParameter("appId") != null)
					id1 = data.getQueryParameter("appId");
				else
					throw new Exception("Missing id/appId QueryString");

				try {
					this.itemId = Long.parseLong(id1);
					this.namespace = "";
				} catch (NumberFormatException e) {
					this.itemId = Long.MIN_VALUE;
					this.namespace = id1;
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
