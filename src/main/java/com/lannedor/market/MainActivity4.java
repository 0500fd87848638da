/*
 * Runs the market home screen. onCreate sets StrictMode to log violations, sets up Persian text,
 * builds the layout and asks a HomeDataProvider for the home pack. When the pack arrives,
 * onHomePackProvided fills the banner slideshow, the three featured tile grids (which share one
 * running tile index) and up to ten app slides inflated from ViewStubs. The static flags let other
 * screens ask for a reload or a login on the next create or resume. The provider id is kept in
 * saved state, and the handler runs delayed tasks: an info post, a first-run guide overlay and an
 * idle toast.
 */
package com.lannedor.market;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.activity.CategoryListActivity;
import com.lannedor.market.activity.GanjeActivity;
import com.lannedor.market.activity.ProfileActivity;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.communication.ServiceResultCode;
import com.lannedor.market.dialog.WhatsNewDialog;
import com.lannedor.market.download.update.UpdateManager;
import com.lannedor.market.download.update.UpdateManager.OnUpdateRefreshedListener;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.DynamicListModel;
import com.lannedor.market.model.DynamicListPackModel;
import com.lannedor.market.model.HomePackModel;
import com.lannedor.market.model.LinkModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.provider.DataProvider;
import com.lannedor.market.provider.DataProviderManager;
import com.lannedor.market.provider.HomeDataProvider;
import com.lannedor.market.user.User;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.EmptyClickListener;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.MiscUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.market.util.shake.ShakeDetectorSensor;
import com.lannedor.market.view.AppSlideView5;
import com.lannedor.market.view.AppSlideView5.OnAppItemClickListener;
import com.lannedor.market.view.FeaturedLinksView;
import com.lannedor.market.view.FocusView;
import com.lannedor.market.view.MainButton;
import com.lannedor.market.view.ScrollViewY;
import com.lannedor.market.view.SlideShowView;
import com.lannedor.market.view.UpdateMenuActionProvider;
import com.lannedor.persiantext.PersianText;

import java.util.ArrayList;
import java.util.List;

public class MainActivity4 extends BaseMarketActivity {

	/**
	 * Tag for the error logs written when a link URI does not form a valid view intent.
	 */
	static final String LOG_TAG = "Cando2";

	/**
	 * Set from outside to force the next onCreate or onResume to re-request the home pack with
	 * refresh; it is cleared as soon as that request is issued.
	 */
	public static boolean shouldRefresh = false;
	/**
	 * When true, onCreate performs one login with the success description and clears the flag.
	 */
	public static boolean shouldLogin = false;

	/**
	 * True from onCreate until onPause sees the activity finishing; a configuration change does
	 * not clear it.
	 */
	public static boolean isRunning = false;
	
	ScrollViewY yScroller;
	View loading;
	SlideShowView slideShow;
	/**
	 * Holds the ViewStubs slide1 to slide10 in layout order. The index of each stub matches the
	 * index of the home pack list that fills it.
	 */
	List slideSubs = new ArrayList();
	MainButton btnCat;
	MainButton btnGanje;
	FeaturedLinksView featuredApps1;
	FeaturedLinksView featuredApps2;
	FeaturedLinksView featuredApps3;

	/**
	 * Looked up in DataProviderManager by id. The id is saved in onSaveInstanceState, and the
	 * provider is released in onDestroy.
	 */
	HomeDataProvider dataProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// StrictMode exists from API 9 on; with penaltyLog, violations are only logged and never
		// crash the app.
		if( android.os.Build.VERSION.SDK_INT >= 9){
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectAll()
					.penaltyLog()
					.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectAll()
					.penaltyLog()
					.build());
		}
		
		super.onCreate(savedInstanceState);
		
		setActionbarTitle("");

		isRunning = true;
		// If Persian text setup fails, onCreate returns before the layout, the provider and the
		// listeners are set up. This is why onResume, onSaveInstanceState and onDestroy check
		// dataProvider for null.
		boolean initialized = PersianText.Instance.init(this, FontManager.getInstance().load(getString(R.string.FontPrimary)), LocaleUtil.RightToLeft);
		if( !initialized )
			return;

		// start time tracking
		GoogleAnalyticsHelper.Instance.startTiming("activity", "home");

		initLayout();

		if( shouldLogin ) {
			User.login(User.loginResultSuccessDesc);
			shouldLogin = false;
		}

		// With no saved state, an empty id is passed; after recreation, the saved id asks the
		// manager for the same provider.
		String dataProviderId = "";
		if(savedInstanceState != null)
			dataProviderId = savedInstanceState.getString("data-provider-id");

		dataProvider = DataProviderManager.Instance.getHomePackProvider(dataProviderId);
		// The loading indicator stays up until onHomePackProvided hides it after a successful
		// load.
		showProgress( true );
		// The pending refresh request is used here and then cleared, so the onResume that follows
		// does not load a second time.
		dataProvider.provideHomePack(onHomePackProvided, shouldRefresh);
		shouldRefresh = false;

		// Registered here and removed in onDestroy. Its callbacks invalidate the menu so the
		// update badge is redrawn.
		UpdateManager.Instance.addUpdateRefreshListener(onUpdateRefreshed);
		
		if( SystemPrefs.getInstance().isShakeEnable() )
			ShakeDetectorSensor.Instance.init(CandoApplication.Instance);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Cancelling here means the idle toast appears only after 30 uninterrupted seconds on a
		// resumed screen.
		if(handler != null) {
			handler.removeCallbacks(showGotBoredMassage);
		}
		if( isFinishing() ){
			isRunning = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		ShakeDetectorSensor.Instance.deActive();
		
		UpdateManager.Instance.removeUpdateRefreshListener(onUpdateRefreshed);

		// Releases the provider under its id, so the manager does not keep it after this activity
		// ends.
		if(dataProvider != null) {
			DataProviderManager.Instance.destroyProvider(dataProvider.id);
		}
		
		// Drops a pending info post so it cannot run against a destroyed activity.
		if(handler != null) handler.removeCallbacks(runnablePostInfo);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The next onCreate reads this key to reuse the provider and its loaded data.
		if(dataProvider != null)
			outState.putString("data-provider-id", dataProvider.id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The update item is hidden when the cache is empty. Otherwise its action provider shows
		// the count, for example a badge of 3 for three cached updates.
		List updateModels = UpdateManager.Instance.getCachedUpdates();
		if(updateModels.size() == 0)
			menu.findItem(R.id.menu_update).setVisible(false).setEnabled(false);
		else {
			UpdateMenuActionProvider provider =
					(UpdateMenuActionProvider) menu.findItem(R.id.menu_update).setVisible(true).setEnabled(true).getActionProvider();
			provider.setNumber(updateModels.size());
		}

		// With no account on the device, the profile item gets the login icon taken from the theme
		// attribute.
		if( User.getAccountIfExist() == null ) {
			MenuItem miProfile = menu.findItem(R.id.menu_profile);
			miProfile.setIcon(ViewUtil.getThemeResourceId(R.attr.ic_menu_profile_login));
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The profile case reuses the click listener with a null view, which works because that
		// listener never reads its view. Every item still reaches super afterwards.
		switch (item.getItemId()) {
		case R.id.menu_search:
			onSearchRequested();
			break;
		case R.id.menu_profile:
			onProfileClicked.onClick(null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// update menu items
		supportInvalidateOptionsMenu();

		// The reload rebuilds the whole layout first. The stubs from the last load were inflated
		// and replaced, so fresh stubs are needed.
		if(shouldRefresh && dataProvider != null) {
			initLayout();
			showProgress( true );

			dataProvider.provideHomePack(onHomePackProvided, shouldRefresh);
			shouldRefresh = false;
		}

		// Posted on every resume and removed in onPause, so at most one idle toast is pending per
		// visible period.
		handler.postDelayed(showGotBoredMassage, 30000);
	}

	/**
	 * setContentView replaces the whole view tree, so every reference and listener is looked up
	 * again here. The loading view and featuredApps2 and 3 are null-checked; the other views are
	 * assumed to exist in the layout.
	 */
	void initLayout() {
		setContentView(R.layout.activity_main);
		
		loading = findViewById(R.id.loading_indicator);
		if(loading != null) loading.setOnClickListener( new EmptyClickListener() );

		yScroller = (ScrollViewY) findViewById(R.id.yScroller);

		slideShow = (SlideShowView) findViewById(R.id.slideShow);
		slideShow.setOnItemClickListener( onSlideShowItemClicked );

		featuredApps1 = (FeaturedLinksView) findViewById(R.id.featuredApps1);
		featuredApps1.setOnItemClickListener(onFeaturedItemClicked);

		featuredApps2 = (FeaturedLinksView) findViewById(R.id.featuredApps2);
		if(featuredApps2 != null) featuredApps2.setOnItemClickListener(onFeaturedItemClicked);
		featuredApps3 = (FeaturedLinksView) findViewById(R.id.featuredApps3);
		if(featuredApps3 != null) featuredApps3.setOnItemClickListener(onFeaturedItemClicked);

		// Cleared first so repeated calls do not add stubs again. A stub missing from the layout
		// is stored as null, which keeps positions aligned, and onFinish skips it.
		slideSubs.clear();
		slideSubs.add((ViewStub) findViewById(R.id.slide1));
		slideSubs.add((ViewStub) findViewById(R.id.slide2));
		slideSubs.add((ViewStub) findViewById(R.id.slide3));
		slideSubs.add((ViewStub) findViewById(R.id.slide4));
		slideSubs.add((ViewStub) findViewById(R.id.slide5));
		slideSubs.add((ViewStub) findViewById(R.id.slide6));
		slideSubs.add((ViewStub) findViewById(R.id.slide7));
		slideSubs.add((ViewStub) findViewById(R.id.slide8));
		slideSubs.add((ViewStub) findViewById(R.id.slide9));
		slideSubs.add((ViewStub) findViewById(R.id.slide10));

		btnCat = (MainButton) findViewById(R.id.btnCategory);
		btnGanje = (MainButton) findViewById(R.id.btnGanje);
		
		btnCat.setOnClickListener(onCatGanjeClicked);
		btnGanje.setOnClickListener(onCatGanjeClicked);
	}
	
	@Override
	public void onBackPressed() {
		// If the side menu is open, Back only closes it. Otherwise the activity finishes and the
		// process is ended with System.exit.
		if(menu != null && menu.isMenuShowing()) menu.showContent();
		else	 {
			super.onBackPressed();
			//exit application
			finish();
			System.exit(0);
		}
	}

	// ///////////////////////////////////////////////
	// / handlers

	OnUpdateRefreshedListener onUpdateRefreshed = new OnUpdateRefreshedListener() {

		@Override
		public void onUpdateRefreshed(boolean success) {
			// Only a successful refresh redraws the menu. A finished cache load is treated the
			// same way.
			if (success)
				supportInvalidateOptionsMenu();
		}

		@Override
		public void onCachedUpdatesLoaded() {
			onUpdateRefreshed(true);
		}
	};

	View.OnClickListener onProfileClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// With no account, the add-account flow starts with REQID_LOGIN. Otherwise the profile
			// screen opens for a result under REQID_PROFILE.
			if(User.getAccountIfExist() == null)
				User.addAccount(MainActivity4.this, REQID_LOGIN);
			else {
				startActivityForResult(new Intent(MainActivity4.this, ProfileActivity.class), REQID_PROFILE);
			}
		}
	};

	View.OnClickListener onCatGanjeClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// One listener serves both buttons, told apart by the identity of the clicked view.
			// The category list opens with category 1 and starts its app list.
			if (v == btnCat){
				Intent intent = new Intent(MainActivity4.this, CategoryListActivity.class);
				intent.putExtra("SelectedCategory", 1);
				intent.putExtra("StartAppList", true);
				startActivity(intent);
			}
			else if (v == btnGanje){
				Intent intent = new Intent(MainActivity4.this, GanjeActivity.class);
				startActivity(intent);
			}
		}
	};
	
	OnAppItemClickListener onAppItemClicked = new OnAppItemClickListener() {
		@Override
		public void onItemClicked(PackageModel packageModel) {
			Intent detailsIntent = new Intent(MainActivity4.this, AppDetailsActivity.class);
			// The details screen gets the package id and a caller tag naming this screen.
			detailsIntent.putExtra("appid", packageModel.id);
			detailsIntent.putExtra("caller", "caller_main_activity");
			startActivity(detailsIntent);
		}
	};

	View.OnClickListener onAppSlideMoreClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// onFinish sets the tag to the list's href. A null tag is parsed as an empty string,
			// then the isEmpty check rejects it and it is logged.
			String uri = (String) view.getTag();
			// Add OnAppItem More Clicked
			GoogleAnalyticsHelper.Instance.addEvent("ui", "more_click", uri);

			Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri == null ? "" : uri));
			if(!TextUtils.isEmpty(uri) && AppUtil.isIntentValid(linkIntent))
				startActivity(linkIntent);
			else
				Log.e(LOG_TAG, "Invalid Intent Uri. uri=" + uri);
		}
	};

	com.lannedor.market.view.FeaturedLinksView.OnItemClickListener onFeaturedItemClicked = new FeaturedLinksView.OnItemClickListener() {
		@Override
		public void onItemClicked(View view, int id) {
			// onFinish tags the image with its LinkModel. An image that got no tile has a null
			// tag, and its click is ignored.
			LinkModel link = (LinkModel) view.getTag();

			if(link != null) {
				// Add OnFeatured Item Clicked
				GoogleAnalyticsHelper.Instance.addEvent("ui", "featured_click", link.href);

				Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.href));
				if( AppUtil.isIntentValid(linkIntent) )
					startActivity(linkIntent);
				else
					Log.e(LOG_TAG, "Invalid Intent Uri. uri=" + link.href);
			}
		}
	};

	com.lannedor.market.view.SlideShowView.OnItemClickListener onSlideShowItemClicked = new SlideShowView.OnItemClickListener() {
		@Override
		public void onItemClicked(LinkModel model) {
			// A null model is ignored. Any other banner is tracked as a click and opened as a view
			// intent if something can handle it.
			if(model != null) {
				// Add OnBanner Item Clicked
				GoogleAnalyticsHelper.Instance.addEvent("ui", "banner_click", model.href);
				
				Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.href));
				if( AppUtil.isIntentValid(linkIntent) )
					startActivity(linkIntent);
				else
					Log.e(LOG_TAG, "Invalid Intent Uri. uri=" + model.href);
			}
		}
	};

	DataProvider.OnDataProvidedListener onHomePackProvided = new DataProvider.OnDataProvidedListener() {
		@Override
		public void onFinish(Object... params) {
			// With no data, only timeout and IO errors show the network error, and only
			// server-unavailable shows the server error. With any other code, nothing is shown and
			// the loading indicator stays up.
			if(dataProvider.homePack.data == null) {
				if(dataProvider.homePack.resultCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_TIMEOUT || dataProvider.homePack.resultCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_IO ) {
					showNetworkError(dataProvider.homePack.resultCode);
				}
				else if(dataProvider.homePack.resultCode == ServiceResultCode.RESULT_CODE_ERROR_SERVER_UNAVAILABLE) {
					showServerError();
				}
			} else {
				
				List<LinkModel> banners = ((HomePackModel) dataProvider.homePack.data).banners;
				if( banners != null ) {
					// Banners are shuffled on each load, so their order changes. Then the
					// slideshow's items are replaced, not added to.
					MiscUtil.shuffleList(banners);
					slideShow.getItems().clear();
					slideShow.getItems().addAll(banners);
					slideShow.notifyDataSetChanged();
				}

				List<LinkModel> tiles = ((HomePackModel) dataProvider.homePack.data).tiles;
				if(tiles != null) {

					// index runs across all three grids, so tiles fill grid 1, then grid 2, then
					// grid 3. With 10 tiles and three grids of 4 images, grid 1 gets tiles 0-3,
					// grid 2 gets 4-7, and grid 3 gets min(4, 10-8) = 2 tiles, 8-9. Its last two
					// images keep their old content.
					int index = 0;

					if(featuredApps1 != null) {
						List<ImageView> images = featuredApps1.getImageViews();
						int count = ( images.size() < tiles.size() )? images.size() : tiles.size();
						for (int i = 0; i < count; i++, index++) {
							(images.get(i)).setTag(tiles.get(index));
							ImageLoaderUtil.displayImage(tiles.get(index).image, images.get(i), ImageLoaderConfig.bigimageDisplayImageOptions, null);
						}
					}

					if(featuredApps2 != null) {
						List<ImageView> images = featuredApps2.getImageViews();
						int count = ( images.size() < tiles.size() - index )? images.size() : tiles.size() - index;
						for (int i = 0; i < count; i++, index++) {
							(images.get(i)).setTag(tiles.get(index));
							ImageLoaderUtil.displayImage(tiles.get(index).image, images.get(i), ImageLoaderConfig.bigimageDisplayImageOptions, null);
						}
					}

					if(featuredApps3 != null) {
						List<ImageView> images = featuredApps3.getImageViews();
						int count = ( images.size() < tiles.size() - index )? images.size() : tiles.size() - index;
						for (int i = 0; i < count; i++, index++) {
							(images.get(i)).setTag(tiles.get(index));
							ImageLoaderUtil.displayImage(tiles.get(index).image, images.get(i), ImageLoaderConfig.bigimageDisplayImageOptions, null);
						}
					}

				}
				
				List<DynamicListPackModel> lists = ((HomePackModel) dataProvider.homePack.data).lists;
				if(lists != null) {
					// The count is capped by the number of stubs. For example, 12 lists and 10
					// stubs inflate 10 slides, and the last 2 lists are dropped.
					int count = Math.min(lists.size(), slideSubs.size());

					for(int i = 0; i < count; i++) {
						DynamicListPackModel dynamicListPackModel = lists.get(i);
						ViewStub vsSubSlide = (ViewStub) slideSubs.get(i);
						if(vsSubSlide == null) continue;
						// inflate swaps the stub for an AppSlideView5 in the view tree, and a stub
						// can be inflated only once.
						AppSlideView5 mainSlide = (AppSlideView5) vsSubSlide.inflate();
						mainSlide.setListCount( dynamicListPackModel.packLists.size() );
						mainSlide.setTitle( dynamicListPackModel.info.displayName );
						mainSlide.setShowEditList(dynamicListPackModel.isUserList);
						// Inner list j of the pack fills sub-list j of the slide, giving its
						// title, packages and price flag.
						for(int j = 0; j < dynamicListPackModel.packLists.size(); j++) {
							DynamicListModel dynamicListModel = (DynamicListModel) dynamicListPackModel.packLists.get(j);
							mainSlide.setListTitle(j, dynamicListModel.info.displayName);
							mainSlide.getListPackages(j).addAll(dynamicListModel.packages);
							mainSlide.setShowPrice(j, dynamicListModel.showPrice);
						}
						mainSlide.notifyListsChanged();
						// The href stored on the More button is what onAppSlideMoreClicked opens.
						mainSlide.getMoreButtonView().setTag(dynamicListPackModel.info.href);
						mainSlide.setOnMoreButtonClickedListener(onAppSlideMoreClicked);
						mainSlide.setOnAppItemClickListener(onAppItemClicked);
					}

					// With the list empty, a later call of this callback gets a count of 0 and
					// inflates nothing. initLayout fills the list again.
					slideSubs.clear();
				}

				// Rescans the page so the new horizontal slides are known to the vertical
				// scroller.
				yScroller.detectHorizontalScrollers();
				loading.setVisibility( View.GONE );
				
				
				// Until the what's-new dialog has been shown, each successful load requests the
				// cando pack. The guide is scheduled after 5 s only when the stored last version
				// code is 140 or lower.
				if( !SystemPrefs.getInstance().isWhatsNewShown() ) {
					//show new features on first time
					dataProvider.provideCandoPack(onCandoPackProvided);
					//show helping view on first time
					if(handler != null)
					{
						if (SystemPrefs.getInstance().getLastVersionCode() <= 140)
							handler.postDelayed(runnableShowGuide, 5000);
					}
				}

				// Sends the provider's information 3 s after a successful load. onDestroy cancels
				// the post if it is still pending.
				if(handler != null) handler.postDelayed(runnablePostInfo, 3000);
				
				// Pairs with startTiming in onCreate. Timing is stopped only on a successful load.
				GoogleAnalyticsHelper.Instance.stopTiming("activity", "home");
			}
		}
	};
	
	DataProvider.OnDataProvidedListener onCandoPackProvided = new DataProvider.OnDataProvidedListener() {
		@Override
		public void onFinish(Object... params) {
			// The shown flag is set only when the pack has data, so a failed fetch is tried again
			// on a later load.
			if(dataProvider.candoPack.data != null) {
				SystemPrefs.getInstance().setWhatsNewShown(true);
				new WhatsNewDialog(MainActivity4.this, ((PackageModel) dataProvider.candoPack.data).whatsnew).show();
			}
		}
	};

	Runnable runnablePostInfo = new Runnable() {

		@Override
		public void run() {
			if(dataProvider != null) dataProvider.postInformation();
		}
	};
	
	@Override
	protected void onNetworkErrorRetryClicked(){
		// Retry hides the error, logs in again and forces a refreshed home pack, whatever
		// shouldRefresh says.
		hideNetworkError();
		showProgress( true );
		User.login(User.loginResultSuccessDesc);
		dataProvider.provideHomePack(onHomePackProvided, true);
	}
	
	Runnable runnableShowGuide = new Runnable() {
		
		@Override
		public void run() {
			try
			{

				// Stage one of the guide: the overlay goes on btnCat's root view, covering the
				// whole window, and the foreground animation plays. Any exception is printed and
				// no guide is shown.
				viewGuide = LayoutInflater.from(MainActivity4.this).inflate(R.layout.view_main_guide, null);
				viewGuide.setOnClickListener(onGuideClicked);
				ImageView viewIndicator = (ImageView)viewGuide.findViewById(R.id.imgGuideForeground);
				viewIndicator.setVisibility(View.VISIBLE);
				AnimationDrawable frameAnima = (AnimationDrawable)viewIndicator.getDrawable();
				frameAnima.start();

				ViewGroup parent = (ViewGroup)btnCat.getRootView();
				// The guide overlay covers the whole root view.
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				viewGuide.setLayoutParams(params);
				
				parent.addView(viewGuide);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	
	View.OnClickListener onGuideClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each tap moves the guide one stage on. While the foreground is visible, the tap
			// hides it and points at the first app slide; if no slide exists, the overlay is
			// removed at once. Once the change-apps animation is visible, the next tap removes the
			// overlay.
			if (viewGuide.findViewById(R.id.imgGuideForeground).getVisibility() == View.VISIBLE)
			{
				viewGuide.findViewById(R.id.imgGuideForeground).setVisibility(View.GONE);
				viewGuide.findViewById(R.id.imgGuideBackground).setVisibility(View.GONE);

				ViewGroup parent = (ViewGroup)btnCat.getRootView();
				View app = selectBestAppSlide();
				if (app == null)
				{	
					parent.removeView(viewGuide);
					viewGuide = null;
				}
				else
				{
					//set app slide background
					int hOffset = (int) DimenUtil.dp2px(MainActivity4.this, 35);
					// The scroll offset is subtracted because the overlay sits on the root view
					// and does not scroll. The arrow starts 35 dp below the slide's top and 50 dp
					// in from its left.
					int top = DimenUtil .getRelativeTop(app, parent) + hOffset - yScroller.getScrollY();
					int left = DimenUtil.getRelativeLeft(app, parent) + (int) DimenUtil.dp2px(MainActivity4.this, 50);
					ImageView viewChangePackIndicator = (ImageView)viewGuide.findViewById(R.id.changeAppsAnim);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewChangePackIndicator.getLayoutParams();
					params.topMargin = top;
					params.leftMargin = left;
					// The change-apps indicator is 50 dp shorter than the slide.
					params.height = app.getHeight() - (int) DimenUtil.dp2px(MainActivity4.this, 50);
					viewChangePackIndicator.setLayoutParams(params);

					viewChangePackIndicator.setVisibility(View.VISIBLE);
					AnimationDrawable frameAnimaChangeApp = (AnimationDrawable)viewChangePackIndicator.getDrawable();
					frameAnimaChangeApp.start();

					//set app slide scroll
					ImageView viewScrollIndicator = (ImageView)viewGuide.findViewById(R.id.scrollAppsAnim);
					ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams)viewScrollIndicator.getLayoutParams();
					// The scroll indicator sits 80 dp above the slide's top and shares its left
					// edge with the change-apps indicator.
					params2.topMargin = DimenUtil .getRelativeTop(app, parent) - (int) DimenUtil.dp2px(MainActivity4.this, 80) - yScroller.getScrollY();
					params2.leftMargin = left;
					viewScrollIndicator.setLayoutParams(params2);

					viewScrollIndicator.setVisibility(View.VISIBLE);
					AnimationDrawable frameAnimaScrollApp = (AnimationDrawable)viewScrollIndicator.getDrawable();
					frameAnimaScrollApp.start();

					//set focus background on app
					FocusView viewFocus = (FocusView)viewGuide.findViewById(R.id.focusFrame);
					// The focus frame takes the current scroll so it can line up its highlight
					// with the slide.
					viewFocus.setFocusView(app, yScroller.getScrollY());
					viewFocus.setVisibility(View.VISIBLE);

				}
			}
			else if (viewGuide.findViewById(R.id.changeAppsAnim).getVisibility() == View.VISIBLE)
			{
				ViewGroup parent = (ViewGroup)btnCat.getRootView();
				parent.removeView(viewGuide);
				viewGuide = null;
			}
		}

		// finds the first inflated app slide and scrolls it into view
		private View selectBestAppSlide()
 		{
			// Only slide1 to slide9 are searched. The loop stops at the first slide that contains
			// a mainSlide view.
			int appSubIds[] = {
					R.id.slide1,
					R.id.slide2,
					R.id.slide3,
					R.id.slide4,
					R.id.slide5,
					R.id.slide6,
					R.id.slide7,
					R.id.slide8,
					R.id.slide9};

			int subId = 0;
			ViewGroup parent = (ViewGroup)btnCat.getRootView();
			View app= null;

			while( subId < appSubIds.length && app == null)
			{
				View slide = findViewById(appSubIds[subId]);
				app = slide.findViewById(R.id.mainSlide);
				subId++;
			}
			if (app != null)
			{
		    	// In portrait, half the screen height is also subtracted to bring the slide
		    	// further down the screen; landscape scrolls it to 120 dp below the top.
		    	if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
		    		yScroller.scrollTo(0, DimenUtil .getRelativeTop(app, parent) - (int) DimenUtil.dp2px(MainActivity4.this, 120) - DimenUtil.getScreenSize(MainActivity4.this).y / 2);
		    	else
		    		yScroller.scrollTo(0, DimenUtil .getRelativeTop(app, parent) - (int) DimenUtil.dp2px(MainActivity4.this, 120)  );
			}
			return app;
 		}
		
	};
	
	Runnable showGotBoredMassage = new Runnable() {
		
		@Override
		public void run() {
			// The toast text comes from a string resource and stays for Toast.LENGTH_LONG.
			Toast waitingToast = Toast.makeText(MainActivity4.this, R.string.str_help_got_bored_text, Toast.LENGTH_LONG);
 			waitingToast.show();
		}
	};
	
	
	/**
	 * Set by runnableShowGuide and set back to null when onGuideClicked removes the overlay.
	 */
	View viewGuide ;
	   
	void showProgress(boolean show) {
		// onFinish hides the indicator directly on success, without calling this method.
		loading.setVisibility( (show)? View.VISIBLE : View.GONE );
	}
}
