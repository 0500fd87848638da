/*
 * Shows one game's store page. onCreate wires the views and buttons, reads an item id or namespace
 * from the launching intent, and starts LoadInfoTask. That task fetches the package, publisher,
 * screenshot ids, reviews and presenters on a worker thread, then posts prepareView to the UI
 * thread to fill the text, the buttons and the four-page info pager. The install and update
 * ConfirmButtons work through touch, accept and cancel callbacks: they start a DownloadManager
 * download, open PaymentActivity for paid items, or open the system delete screen.
 * downloadListener drives the progress bar and hands the finished file to the installer. The
 * shared application field is null until loading finishes; payment, uninstall and login results
 * and package add/remove notifications rebuild the page through prepareView.
 */
package com.lannedor.market.games;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.account.auth.AddAccountActivity;
import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.communication.ResourceServiceProxy;
import com.lannedor.download.DownloadListener;
import com.lannedor.download.DownloadManager;
import com.lannedor.download.NotificationCenter;
import com.lannedor.image.ImageLoader;
import com.lannedor.image.ImageLoadingListener;
import com.lannedor.market.MarketApplication;
import com.lannedor.market.R;
import com.lannedor.market.apps.AppsPageAdapter;
import com.lannedor.market.apps.subset.ScreenShotLayer;
import com.lannedor.market.dialogs.RatingDialog;
import com.lannedor.market.equip.FadeLine;
import com.lannedor.market.equip.button.ConfirmButton;
import com.lannedor.market.local.Device;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.payment.PaymentActivity;
import com.lannedor.market.payment.PaymentUtil;
import com.lannedor.market.pulisher.PublisherInfoActivity;
import com.lannedor.market.review.ReviewsActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.PublisherModel;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.model.UserModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.LoginResult;
import com.lannedor.util.MarketUtil;
import com.lannedor.util.User;
import com.seldevik.util.ApplicationInstaller;
import com.seldevik.util.BiDiString;
import com.seldevik.util.CalendarConversion;
import com.seldevik.util.ColorUtils;
import com.seldevik.v4.menu.MenuRow;
import com.seldevik.v4.menu.PopupMenu;
import com.viewpagerindicator.TitlePageIndicator;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class GameDetailActivity extends AndActivity {

	InfoServiceProxy infoService;
	ImageLoader imageLoader;

	ProgressBar progress;
	/**
	 * Loaded package, assigned by LoadInfoTask on its worker thread and null before that. Click
	 * handlers and listeners that dereference it assume the load has finished.
	 */
	PackageModel application;

	/**
	 * True when MarketUtil.have finds the package locally. It selects the install branch or the
	 * uninstall/update branch in installTouch, installAccept and onActivityResult.
	 */
	boolean haveIt = false;
	TextView description;
	TextView whatsNew;

	ConfirmButton install;
	ConfirmButton update;
	CheckBox autoDownloadUpdate;
	CheckBox recommend;

	DownloadManager manager;
	/**
	 * Current download task. An accept handler starts it, or prepareView reattaches it. It may be
	 * null, and installCancel passes it to the cancel callback as it is.
	 */
	DownloadManager.Download download;

	ViewPager pager;
	TitlePageIndicator indicator;
	/**
	 * Pager pages in order: description, what's new, permissions, reviews. prepareView replaces
	 * index 3 with the built review list.
	 */
	ArrayList<View> pagerLayouts;
	Gallery screenshots;
	ScreenShotAdapter screenShotAdapter;

	TextView permissions;
	RatingBar ratingBar;
	RatingDialog ratingDialog;

	/**
	 * Activities able to handle shareIntent. They are re-queried on each share click and read by
	 * shareMenuAdapter and shareMenuListener by position.
	 */
	List<ResolveInfo> infos;
	PopupMenu shareMenu;
	Intent shareIntent;
	PopupMenu friendList;
	ScreenShotLayer screenShotLayer;
	/**
	 * Users loaded for an item with recommendations. They back friendAdapter, which reports zero
	 * rows while this is null.
	 */
	List<UserModel> presenters;
	/**
	 * Reviews fetched by LoadInfoTask. prepareView shows up to the first three and adds a see-all
	 * row when more than three came back.
	 */
	List<ReviewModel> reviews;
	/**
	 * The current user's own review, fetched on a background thread in prepareView. When present,
	 * it prefills the rating dialog and the rating bar.
	 */
	ReviewModel myReview;
	/**
	 * Request code for AddAccountActivity, started from the login callback. A RESULT_OK return in
	 * onActivityResult retries the login.
	 */
	static final int REQID_GAME_ADD_ACCOUNT_FOR_INSTALL = 1500;

	/**
	 * The service, image loader and download manager instances are taken at construction, so they
	 * are ready before onCreate or any view callback uses them.
	 */
	public GameDetailActivity() {
		super();
		infoService = InfoServiceProxy.newInstance();
		imageLoader = ImageLoader.getInstance();
		manager = DownloadManager.getInstance();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.game_detail);

		long itemId;

		// Share and search action bar buttons. onHandleActionBarItemClick recognises the share one
		// by R.id.share_item.
		addActionBarItem(getActionBar_2().newActionBarItem(
				NormalActionBarItem.class).setDrawable(
				new ActionBarDrawable(this, R.drawable.social_share)),
				R.id.share_item);
		addActionBarItem(getActionBar_2().newActionBarItem(
				NormalActionBarItem.class).setDrawable(
				new ActionBarDrawable(this, R.drawable.ic_action_search)),
				R.id.finder_item);
		getActionBar_2().setTypeface(AppUtil.regularFace(),
				(int) getResources().getDimension(R.dimen.text_title_size));
		// The action bar title stays empty; the game name is shown in the page body through
		// R.id.game_name instead.
		getActionBar_2().setTitle("");

		// -1 means no id extra. Both the URI fallback below and the LoadInfoTask argument test for
		// that value.
		itemId = getIntent().getLongExtra("item-id", -1);
		String namespace = getIntent().getStringExtra("namespace");

		// Fall back to the "id" query parameter of the launching URI: a number is the id,
		// anything else the namespace
		if (itemId == -1 && getIntent().getData() != null)
			try {
				Uri uri = getIntent().getData();
				// The query is parsed as UTF-8 and every id pair is applied in order. For ?id=42,
				// itemId becomes 42; for ?id=some.pkg, Long.parseLong fails and the namespace is
				// replaced instead. Later pairs overwrite earlier ones of the same kind.
				List<NameValuePair> params = URLEncodedUtils.parse(new URI(uri
						.toString()), "UTF-8");
				for (NameValuePair pair : params)
					if (pair.getName().equalsIgnoreCase("id"))
						try {
							itemId = Long.parseLong(pair.getValue());
						} catch (NumberFormatException e) {
							namespace = pair.getValue();
						}
			} catch (URISyntaxException e1) {
				// A malformed URI leaves itemId at -1 and the namespace extra unchanged.
				e1.printStackTrace();
			}

		recommend = (CheckBox) findViewById(R.id.thumb_up);
		((TextView) findViewById(R.id.game_name)).setTypeface(AppUtil
				.blackFace());
		((TextView) findViewById(R.id.publisher_name)).setTypeface(AppUtil
				.regularFace());
		((TextView) findViewById(R.id.price)).setTypeface(AppUtil
				.regularFace());

		install = (ConfirmButton) findViewById(R.id.install_button);
		update = (ConfirmButton) findViewById(R.id.update_button);
		install.setTypeface(AppUtil.regularFace());
		update.setTypeface(AppUtil.regularFace());
		// Install and update share installCancel, so cancelling either one stops the same download
		// field.
		install.setTouch(installTouch);
		install.setTouchAccept(installAccept);
		install.setTouchCancel(installCancel);
		update.setTouch(updateTouch);
		update.setTouchAccept(updateAccept);
		update.setTouchCancel(installCancel);

		progress = (ProgressBar) findViewById(R.id.download_progress);

		screenshots = (Gallery) findViewById(R.id.screenshots);
		screenShotAdapter = new ScreenShotAdapter();
		screenshots.setAdapter(screenShotAdapter);
		screenshots.setSpacing(20);
		// The background is repainted on each draw. A diagonal gradient 4 pixels long runs from
		// the darker to the normal background color, reaches the normal color halfway, and repeats
		// across the gallery as stripes.
		screenshots.setBackgroundDrawable(new PaintDrawable() {
			@Override
			public void draw(Canvas canvas) {
				super.draw(canvas);

				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);

				int w = screenshots.getWidth();
				int h = screenshots.getHeight();

				int cb = ColorUtils.getColor(R.color.v4_colorBackground);
				int cd = ColorUtils.getColor(R.color.v4_colorBackground_darker);

				Shader s = new LinearGradient(0.0f, 0.0f, 4.0f, 4.0f, new int[] { cd, cb },
				        new float[] { 0f, .5f }, Shader.TileMode.REPEAT);

				paint.setShader(s);

				// The rectangle uses the gallery size read at draw time, so it follows later
				// layout changes.
				canvas.drawRect(new Rect(0, 0, w, h), paint);
			}
		});
		screenshots.setFadingEdgeLength(45);
		// A tap on a screenshot opens the full-screen layer at that same position.
		screenshots.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					AdapterView<?> parent, 
					View view,
					int position, 
					long id) {
				showImagePager(position);
			}
		});

		autoDownloadUpdate = (CheckBox) findViewById(R.id.automatic_update);
		autoDownloadUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				// Stores the auto-download choice per namespace. setChecked in prepareView also
				// fires this listener, which writes the stored value back. The listener reads
				// application, so it relies on the load having finished.
				User.addAutoDownload(application.getNamespace(), isChecked);
			}
		});
		ratingBar = (RatingBar) findViewById(R.id.rating_indicator);
		// The rating row opens the rating dialog, or the login prompt when no user id is stored.
		findViewById(R.id.rate_bar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				popRateDialog();
			}
		});
		findViewById(R.id.publisher_name).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Passes the publisher fields to PublisherInfoActivity. publisher is the
						// model that LoadInfoTask replaced with the infoOfPublisher result.
						PublisherModel publisher = application.getPublisher();
						Intent i = new Intent(GameDetailActivity.this,
								PublisherInfoActivity.class);
						i.putExtra("publisher-name", application.getPublisherName());
						i.putExtra("publisher-id", publisher.getId());
						i.putExtra("publisher-site", publisher.getWebsite());
						i.putExtra("publisher-email", publisher.getEmail());
						i.putExtra("CALLER", GameDetailActivity.class.getName());
						startActivity(i);

					}
				});
		// When an id was found it is boxed as a Long; otherwise the namespace String is passed,
		// possibly null. doInBackground picks the lookup by that runtime type.
		new LoadInfoTask().execute(itemId != -1 ? (Object) itemId : namespace);

		((TextView) findViewById(R.id.rate_review_label))
				.setTypeface(AppUtil.blackFace(), Typeface.BOLD);
		((TextView) findViewById(R.id.auto_update_label)).setTypeface(AppUtil
				.regularFace());
		((TextView) findViewById(R.id.developer_label))
				.setTypeface(AppUtil.blackFace(), Typeface.BOLD);
		((TextView) findViewById(R.id.visit_web)).setTypeface(AppUtil
				.regularFace());
		((TextView) findViewById(R.id.send_mail)).setTypeface(AppUtil
				.regularFace());
		((TextView) findViewById(R.id.call)).setTypeface(AppUtil.regularFace());
		((TextView) findViewById(R.id.version_code)).setTypeface(AppUtil
				.regularFace());
		((TextView) findViewById(R.id.version)).setTypeface(AppUtil
				.regularFace());
		((TextView) findViewById(R.id.recommendation)).setTypeface(AppUtil
				.regularFace());
		((TextView) findViewById(R.id.rial)).setTypeface(AppUtil.regularFace());

		// The task started above posts prepareView to the UI thread, which cannot run until
		// onCreate returns. So description, whatsNew and permissions exist by the time it uses
		// them.
		preparePager();
		// Package added and removed broadcasts arrive in onReceiveAction, which resets the buttons
		// and rebuilds the page.
		NotificationCenter.registerObserver(this,
				"market.intent.action.REMOVE_ITEM");
		NotificationCenter.registerObserver(this,
				"market.intent.action.ADD_ITEM");
	}

	/**
	 * Builds the four TextView pages with the same color, fading edge, typeface and padding, then
	 * gives the list and the R.array.app_info_titles strings to AppsPageAdapter. The titles pair
	 * with pages by position, so both must keep the same order.
	 */
	private void preparePager() {
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		pagerLayouts = new ArrayList<View>();

		description = new TextView(this);
		description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		description.setTextColor(ColorUtils.getColor(R.color.home_background));
		description.setFadingEdgeLength(25);
		description.setTypeface(AppUtil.regularFace());
		description.setPadding(15, 0, 15, 0);

		whatsNew = new TextView(this);
		whatsNew.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		whatsNew.setTextColor(ColorUtils.getColor(R.color.home_background));
		whatsNew.setFadingEdgeLength(25);
		whatsNew.setTypeface(AppUtil.regularFace());
		whatsNew.setPadding(15, 0, 15, 0);

		pagerLayouts.add(description);
		pagerLayouts.add(whatsNew);

		permissions = new TextView(this);
		permissions.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		permissions.setTextColor(ColorUtils.getColor(R.color.home_background));
		permissions.setFadingEdgeLength(25);
		// Placeholder text. prepareView replaces it only when the service returns a non-null
		// permission list.
		permissions.setText("\u066d No Permissions Available");
		permissions.setTypeface(AppUtil.regularFace());
		permissions.setPadding(15, 0, 15, 0);

		TextView rev = new TextView(this);
		rev.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		rev.setTextColor(ColorUtils.getColor(R.color.home_background));
		rev.setFadingEdgeLength(25);
		rev.setTypeface(AppUtil.regularFace());
		rev.setText(R.string.no_review);
		rev.setGravity(AppUtil.appGravity);
		rev.setPadding(15, 0, 15, 0);

		pagerLayouts.add(permissions);
		// Index 3 holds rev, the no-review placeholder that prepareView swaps for the review list
		// when reviews exist.
		pagerLayouts.add(rev);

		AppsPageAdapter adapter = new AppsPageAdapter(
				getResources().getStringArray(R.array.app_info_titles), pagerLayouts,
				this);
		pager.setAdapter(adapter);

		indicator.setViewPager(pager);
		indicator.setCurrentItem(0);

		int color = ColorUtils.getColor(R.color.home_background);
		final float density = getResources().getDisplayMetrics().density;

		indicator.setFooterColor(color);
		// Footer sizes are in dp scaled by screen density. On a 2.0 density screen the line is 2
		// px and the underline 6 px.
		indicator.setFooterLineHeight(1 * density);
		indicator.setFooterIndicatorHeight(3 * density);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setTextColor(color);
		indicator.setSelectedColor(color);
		indicator.setTypeface(AppUtil.regularFace());
		indicator.setTextSize(getResources().getDimension(R.dimen.text_medium_size));
	}

	/**
	 * Fills the page from one package model and sets the button mode. It runs on the UI thread
	 * after loading and again after uninstall, add/remove notifications and request codes 888 and
	 * 777, so it must match the current installed state. Price shows the free string at 0, plain
	 * digits for an English locale, and otherwise digits passed through BiDiString.codeNumbers.
	 * The rial label is hidden only for free items.
	 */
	private void prepareView(final PackageModel application) {
		((TextView) findViewById(R.id.game_name)).setText(application.getProperName(AppUtil.appLocale));
		((TextView) findViewById(R.id.publisher_name)).setText(application.getPublisherName());
		((TextView) findViewById(R.id.version_code)).setText(application.getVersionName());
		((TextView) findViewById(R.id.price))
				.setText(application.getPrice() == 0 ? getString(R.string.free)
						: (AppUtil.appLocale.getLanguage().equalsIgnoreCase("en") ? Integer
								.toString(application.getPrice())
								: BiDiString.codeNumbers(application.getPrice())));
		((TextView) findViewById(R.id.rial))
				.setVisibility(application.getPrice() == 0 ? View.INVISIBLE : View.VISIBLE);
		((RatingBar) findViewById(R.id.rating_avg)).setRating(application.getRateAverage());
		((TextView) findViewById(R.id.rate_count)).setText(Integer.toString(application.getRateCount()));

		// The publish date is formatted for the app locale by CalendarConversion.
		String date = CalendarConversion.formatDate(application.getPublishDate(), AppUtil.appLocale);

		((TextView) findViewById(R.id.last_update)).setText(date);
		((TextView) findViewById(R.id.download_count))
				.setText(Integer.toString(application.getDownloadCount()) + "+ downloads");
		// Converts bytes to megabytes with at most one fraction digit; 5,452,595 bytes gives 5.2
		// MB. NumberFormat.getInstance uses the default locale's separators.
		float size = application.getSize() / 1024f / 1024f;
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(1);
		((TextView) findViewById(R.id.package_size))
				.setText(format.format(size) + " MB");

		final PublisherModel publisher = application.getPublisher();
		preparePublisher(application, publisher);

		// MarketUtil.have returns the installed package model or null. haveIt is set true first
		// and cleared only in the null branch.
		final PackageModel have = MarketUtil.have(application.getNamespace());
		haveIt = true;

		if (have == null) {
			haveIt = false;
			// Not installed: install is the only action, with a buy or download confirmation text
			// chosen by price. The rating, update and recommend controls are hidden.
			install.setTexts(
					getString(R.string.install),
					application.getPrice() > 0 ? getString(R.string.accept_buy)
							: getString(R.string.accept_download),
					getString(R.string.cancel));
			update.setVisibility(View.INVISIBLE);
			findViewById(R.id.rate_bar).setVisibility(View.GONE);
			findViewById(R.id.separator_line3).setVisibility(View.GONE);
			findViewById(R.id.update_bar).setVisibility(View.GONE);
			recommend.setVisibility(View.GONE);
		}
		else {
			// The recommend box appears only for a user with a stored id. On the first call its
			// listener is attached after setChecked, so loading the stored value does not reach
			// the server.
			if (!TextUtils.isEmpty(User.getUserId())) {
				recommend.setVisibility(View.VISIBLE);
				recommend.setChecked(User.isRecommended(application.getNamespace()));
				recommend.setOnCheckedChangeListener(recommendListener);
			}
			autoDownloadUpdate.setChecked(User.isAutoDownload(application
					.getNamespace()));
			final String userId = User.getUserId();
			// The own-review lookup runs on a new thread because it is a service call. The result
			// is stored and applied to the rating bar back on the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					final ReviewModel r = infoService.getMyReview(application.getId(), userId);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							myReview = r;
							if (myReview != null)
								ratingBar.setRating(myReview.getRate());
						}
					});
				}
			}).start();

			findViewById(R.id.rate_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.separator_line3).setVisibility(View.VISIBLE);
			findViewById(R.id.update_bar).setVisibility(View.VISIBLE);
			// Tapping the logo launches the installed app, but only when the package manager
			// returns a launch intent for its namespace.
			findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent in = getPackageManager()
									.getLaunchIntentForPackage(
											have.getNamespace());
							if (in != null)
								startActivity(in);
						}
					});

			// Installed but older than the store version: the button offers uninstall and the
			// update button offers upgrade. Installed version code 10 against store code 12 takes
			// this branch; 12 against 12 takes the else branch and hides update.
			if (have.getVersionCode() < application.getVersionCode()) {
				install.setTexts(getString(R.string.uninstall),
						getString(R.string.accept_delete),
						getString(R.string.cancel));
				update.setTexts(getString(R.string.upgrade),
						getString(R.string.accept_update),
						getString(R.string.cancel));
			} else {
				install.setTexts(getString(R.string.uninstall),
						getString(R.string.accept_delete),
						getString(R.string.cancel));
				update.setVisibility(View.INVISIBLE);
			}
		}

		// Reattach to a download of this package that is still running
		download = manager.haveTask("download:apk/"
				+ application.getId());
		// The task key is "download:apk/" plus the item id, e.g. download:apk/42. Only a task
		// still DOWNLOADING gets the listener rebound, the install button put into its cancel
		// state, and the bar set to its current percent.
		if (download != null && download.state == DownloadManager.Download.DOWNLOADING) {
			manager.bindListener(download, downloadListener);
			install.toCancelState();
			progress.setIndeterminate(false);
			progress.setProgress(download.progress);
			progress.setVisibility(View.VISIBLE);
		}
		// The description and what's-new texts come from ResourceServiceProxy by item id and
		// section key. Gravity follows the app's text direction.
		description.setText(ResourceServiceProxy.instance().textOf(application.getId(), "DESCRIPTION"));
		String whats_new_str = ResourceServiceProxy.instance().textOf(application.getId(), "WHATS_NEW");
		whatsNew.setText(whats_new_str);
		description.setGravity(AppUtil.appGravity);
		whatsNew.setGravity(AppUtil.appGravity);

		// The pager height is the taller of the two text pages, measured as line count times line
		// height. Twelve 20 px lines against five gives 240 px.
		int descHeight = description.getLineCount() * description.getLineHeight();
		int newHeight = whatsNew.getLineCount() * whatsNew.getLineHeight();
		pager.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				(descHeight > newHeight ? descHeight : newHeight)));

		// A null list leaves the "No Permissions Available" placeholder in place.
		List<Integer> permIds = infoService.getPermissions(application.getId());
		if (permIds != null) {
			String[] permExplains = getResources().getStringArray(
					R.array.permissions);
			StringBuilder sb = new StringBuilder();

			// Ids index R.array.permissions. Ids outside the array and entries that are blank
			// after trimming are skipped.
			for (Integer permId : permIds)
				if (permId > -1 && permId < permExplains.length && permExplains[permId].trim().length() != 0)
					sb.append("\u066d  ").append(permExplains[permId]).append("\n");
			permissions.setText(sb);
			permissions.setGravity(AppUtil.appGravity);
		}

		// The review page is rebuilt only when reviews exist; otherwise index 3 keeps the view it
		// already holds.
		if (reviews != null && reviews.size() > 0) {
			// Height in pixels of each FadeLine separator.
			int sep = 2;
			LayoutInflater i = getLayoutInflater();
			LinearLayout view;
			LinearLayout vg = new LinearLayout(this);
			vg.setOrientation(LinearLayout.VERTICAL);
			vg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			vg.removeAllViews();
			// Shows at most three reviews, each followed by a separator. With five reviews, rows 0
			// to 2 are built and the see-all row below is added.
			for (int r = 0; r < 3 && r < reviews.size(); ++r) {
				ReviewModel review = reviews.get(r);
				view = (LinearLayout) i.inflate(R.layout.review_layout, null);
				((RatingBar) view.findViewById(R.id.user_rate)).setRating(review
						.getRate());
				((TextView) view.findViewById(R.id.username)).setText(review
						.getOwner().getNickname());
				((TextView) view.findViewById(R.id.device_type))
						.setText(review.getDeviceName());
				((TextView) view.findViewById(R.id.review_date))
						.setText(CalendarConversion
								.formatDate(review.getSendDate(), AppUtil.appLocale));
				((TextView) view.findViewById(R.id.review_text)).setText(review
						.getText());
				view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				vg.addView(view);
				FadeLine fv = new FadeLine(this);
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, sep);
				l.topMargin = 5;
				fv.setLayoutParams(l);
				fv.setBackgroundColor(0);
				fv.setFadeColor(ColorUtils
						.getColor(R.color.v4_colorBackground_more_darker));
				fv.setShadowColor(ColorUtils
						.getColor(R.color.v4_colorBackground_more_darker));
				fv.setFadeRatio(255);
				vg.addView(fv);
			}
			// The see-all row opens ReviewsActivity through reviewClicked. It is followed by a
			// separator with different colors and a fade ratio of 75.
			if (reviews.size() > 3) {
				TextView seeAll = (TextView) i.inflate(R.layout.see_all_reviews, null);
				LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				seeAll.setLayoutParams(prm);
				seeAll.setTypeface(AppUtil.regularFace());
				vg.addView(seeAll);
				seeAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						reviewClicked(v);
					}
				});
				FadeLine fv = new FadeLine(this);
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, sep);
				l.bottomMargin = 5;
				fv.setLayoutParams(l);
				fv.setBackgroundColor(0);
				fv.setFadeColor(ColorUtils
						.getColor(R.color.v4_colorBackground));
				fv.setShadowColor(ColorUtils.getColor(R.color.game_color));
				fv.setFadeRatio(75);
				vg.addView(fv);
			}
			// Replaces the placeholder at index 3 of the list given to the pager adapter.
			pagerLayouts.set(3, vg);
		}
		// A recommendation count above zero shows the recommended-by line. Tapping it opens a
		// popup of presenters; the popup is built on first use and reused afterwards.
		if (application.getRecommendation() > 0) {
			findViewById(R.id.recommendation).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.recommendation)).setGravity(AppUtil.appGravity);
			((TextView) findViewById(R.id.recommendation)).setText(getString(
					R.string.recommendedBy,
					application.getRecommendation()));
			findViewById(R.id.recommendation).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (friendList == null) {
								friendList = new PopupMenu(
										GameDetailActivity.this);
								friendList.setAdapter(friendAdapter);
							}
							friendList.show(view);
						}
					});
		}
	}

	/**
	 * First tap on install for an item that is not installed. A paid item without a login starts
	 * login with the install callback and resets the button; otherwise the bar spins while waiting
	 * for the accept. For an installed item, the tap itself does nothing.
	 */
	View.OnClickListener installTouch = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!haveIt) {
				if (application.getPrice() > 0 && !User.isLoggedIn()) {
					User.login(loginResultFullDescRedirectForInstall);
					install.reset();
				} else {
					progress.setIndeterminate(true);
					progress.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Confirmed install. Free items download at once. For paid items, PaymentUtil.checkPurchased
	 * returning 3 opens PaymentActivity with request code 555, returning 2 downloads directly, and
	 * other values do nothing here. Installed items open the system delete screen with request
	 * code 888.
	 */
	View.OnClickListener installAccept = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!haveIt) {
				if (application.getPrice() == 0) {
					download = manager.downloadApk(GameDetailActivity.this,
							application.getId(), application.getNamespace(),
							application.getName(), application.getVersionCode(),
							downloadListener);
				} else {
					int has = PaymentUtil.getInstance().checkPurchased(MarketApplication.APPID, application.getId());

					if (has == 3) {
						Intent paymentIntent = new Intent(GameDetailActivity.this,
								PaymentActivity.class);
						paymentIntent.putExtra("app-id", Long.toString(MarketApplication.APPID));
						paymentIntent.putExtra("item-id", Long.toString(application.getId()));
						startActivityForResult(paymentIntent, 555);
					} else if (has == 2) {
						download = manager.downloadApk(GameDetailActivity.this,
								application.getId(), application.getNamespace(),
								application.getName(), application.getVersionCode(),
								downloadListener);
					}
				}
			} else {
				// The namespace with single quotes removed forms the package URI, e.g.
				// package:com.example.game.
				String cleanPackageName = application
						.getNamespace().replaceAll("'", "");
				Intent uninstd = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"
						+ cleanPackageName));
				startActivityForResult(uninstd, 888);
			}
		}
	};

	/**
	 * Cancels the current task if there is one, then runs the cancel callback, which re-enables
	 * install and hides the bar on the UI thread.
	 */
	View.OnClickListener installCancel = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (download != null)
				manager.cancelTask(download);
			downloadListener.onDownloadCancel(download);
		}
	};

	/**
	 * An update tap only starts the spinning bar; the download or payment starts on accept.
	 */
	View.OnClickListener updateTouch = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			progress.setIndeterminate(true);
			progress.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * A paid update whose purchase check returns 3 goes through PaymentActivity with code 555.
	 * Every other case downloads the new version and disables install while it runs.
	 */
	View.OnClickListener updateAccept = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (application.getPrice() > 0
					&& PaymentUtil.getInstance().checkPurchased(MarketApplication.APPID, application.getId()) == 3) {

				Intent paymentIntent = new Intent(GameDetailActivity.this,
						PaymentActivity.class);
				paymentIntent.putExtra("app-id", Long.toString(MarketApplication.APPID));
				paymentIntent.putExtra("item-id", Long.toString(application.getId()));
				startActivityForResult(paymentIntent, 555);
			} else {
				download = manager.downloadApk(GameDetailActivity.this,
						application.getId(),
						application.getNamespace(),
						application.getName(),
						application.getVersionCode(),
						downloadListener);
				install.setEnabled(false);
			}
		}
	};

	/**
	 * Download callbacks shared by the install and update paths. Most UI changes are posted
	 * through runOnUiThread.
	 */
	DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onDownloadStarted(long totalSize) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Switches from the spinning bar to a 0 to 100 bar once the download reports
					// that it has started.
					progress.setIndeterminate(false);
					progress.setProgress(0);
				}
			});
		}

		@Override
		public void onDownloadProgress(int percent) {
			progress.setProgress(percent);
		}

		@Override
		public void onDownloadComplete(DownloadManager.Download dl, final String path) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The bar spins again while ApplicationInstaller handles the saved file. Both
					// buttons stay disabled until an add/remove notification or an activity result
					// re-enables them.
					progress.setIndeterminate(true);
					progress.invalidate();
					ApplicationInstaller.install(GameDetailActivity.this, path, null);
					install.setEnabled(false);
					update.setEnabled(false);
				}
			});
		}

		@Override
		public void onDownloadCancel(DownloadManager.Download dl) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!install.isEnabled())
						install.setEnabled(true);
					progress.setIndeterminate(true);
					progress.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onDownloadFailed(DownloadManager.Download dl, Exception ex) {
			// A failed download is handled the same way as a cancel.
			onDownloadCancel(dl);
		}
	};

	/**
	 * On a package removed or added action: hides the bar, re-enables and resets both buttons, and
	 * rebuilds the page so haveIt and the button texts match. Other actions go to the parent
	 * class.
	 */
	@Override
	public void onReceiveAction(Intent intent) {
		String action = intent.getAction();
		if (action.equals("market.intent.action.REMOVE_ITEM") ||
				action.equals("market.intent.action.ADD_ITEM"))
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					install.setEnabled(true);
					update.setEnabled(true);
					install.reset();
					update.reset();
					prepareView(application);
				}
			});
		else
			super.onReceiveAction(intent);
	}

	/**
	 * Sends the like or unlike to the server on a new thread with a fresh proxy, then reconciles
	 * the box and the local record on the UI thread.
	 */
	CompoundButton.OnCheckedChangeListener recommendListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					final boolean res = InfoServiceProxy.newInstance().likeApplication(application.getNamespace(), isChecked);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// If the server call fails, the box is set back to the opposite of the new value
							// without firing this listener again. The local record changes only when the call
							// succeeds.
							if (!res) {
								recommend.setOnCheckedChangeListener(null);
								recommend.setChecked(!isChecked);
								recommend.setOnCheckedChangeListener(recommendListener);
							}
							if (res)
								User.addRecommendation(application.getNamespace(), isChecked);
						}
					});
				}
			}).start();
		}
	};

	/**
	 * Codes 888 and 777 both reset the buttons and rebuild the page. Code 555 handles the payment
	 * result. The add-account code retries the login.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		if (reqCode == 888) {
			progress.setVisibility(View.GONE);
			install.setEnabled(true);
			update.setEnabled(true);
			install.reset();
			update.reset();
			prepareView(application);
		} else if (reqCode == 777) {
			progress.setVisibility(View.GONE);
			install.setEnabled(true);
			update.setEnabled(true);
			install.reset();
			update.reset();
			prepareView(application);
		} else if (reqCode == 555) {

			// Only a "purchased" or "already purchased" result code commits. A null result intent,
			// as when payment is left without an answer, counts as not committed.
			int purchaseResult = data == null ? PaymentActivity.RESULT_ERROR_UNKNOWN
					: data.getIntExtra(PaymentActivity.EXTRA_OUT_RESULT_CODE, PaymentActivity.RESULT_ERROR_UNKNOWN);
			boolean commit = purchaseResult == PaymentActivity.RESULT_PURCHASED
					|| purchaseResult == PaymentActivity.RESULT_ALREADY_PURCHASED;

			// A committed purchase re-runs the accept handler for the current mode. That handler
			// checks the purchase again before it downloads.
			if (commit) {
				if (!haveIt)
					installAccept.onClick(install);
				else
					updateAccept.onClick(update);
			} else {
				// A declined or failed payment resets whichever button started it and hides the
				// bar.
				if (!haveIt) {
					install.reset();
					progress.setVisibility(View.GONE);
				} else {
					update.reset();
					progress.setVisibility(View.GONE);
				}
			}
		} else if (reqCode == REQID_GAME_ADD_ACCOUNT_FOR_INSTALL)
			if (resCode == RESULT_OK) {
				// Retries the login with the same callback, so a successful result taps install
				// again.
				User.login(loginResultFullDescRedirectForInstall);
			}
	}

	/**
	 * Login callback for the paid-install path. 0 shows a toast and calls the install button's
	 * onClick again, 1 opens AddAccountActivity with REQID_GAME_ADD_ACCOUNT_FOR_INSTALL, and 2, 3
	 * and 4 each show their error toast. Other codes do nothing.
	 */
	protected LoginResult loginResultFullDescRedirectForInstall = new LoginResult() {

		@Override
		public void OnLoginResult(int res) {
			switch (res) {
				case 2:
					Toast.makeText(
							GameDetailActivity.this,
							R.string.msg_incorrect_user_pass,
							Toast.LENGTH_LONG)
							.show();
				break;
				case 3:
					Toast.makeText(
							GameDetailActivity.this,
							R.string.msg_server_error,
							Toast.LENGTH_LONG)
							.show();
				break;
				case 4:
					Toast.makeText(
							GameDetailActivity.this,
							R.string.msg_unknown_error,
							Toast.LENGTH_LONG)
							.show();
				break;
				case 1:
					Intent addAccountIntent = new Intent(
							GameDetailActivity.this,
							AddAccountActivity.class);
					startActivityForResult(addAccountIntent, REQID_GAME_ADD_ACCOUNT_FOR_INSTALL);
				break;
				case 0:
					Toast.makeText(
							GameDetailActivity.this,
							R.string.msg_loggedIn,
							Toast.LENGTH_LONG)
							.show();
					install.onClick(install);
				break;
			}
		}
	};

	/**
	 * Fetches the package and everything prepareView needs off the UI thread and posts prepareView
	 * itself. onPostExecute then handles compatibility, the icon, the screenshots and the loading
	 * overlay.
	 */
	class LoadInfoTask extends AsyncTask<Object, Object, PackageModel> {

		@Override
		protected PackageModel doInBackground(Object... params) {
			// A Long is an id, a String a namespace.
			// The field is assigned on the worker thread. Listeners that read application before
			// the load finishes see null.
			application = params[0] == null ? null
					: params[0] instanceof String ? infoService.infoOf((String) params[0])
					: infoService.infoOf(((Long) params[0]).longValue());
			// A null model means not found. Nothing else is fetched, and onPostExecute shows the
			// not-found text.
			if (application != null) {
				PublisherModel publisherAsUser = infoService.infoOfPublisher(
						application.getPublisher().getId(),
						false);
				// The publisher is replaced with the infoOfPublisher result even when that result
				// is null; preparePublisher then hides the contact block.
				application.setPublisher(publisherAsUser);
				if (publisherAsUser != null)
					application.setPublisherName(publisherAsUser.getNickname());
				application.setScreenShots(infoService.getScreenShotsId(
						application.getId()));
				// The reviews and presenters assigned here are read later on the UI thread by
				// prepareView and friendAdapter.
				reviews = infoService.reviewsOf(application.getId(), 0, 4);

				if (application.getRecommendation() > 0)
					presenters = InfoServiceProxy.instance().loadPresenters(
							application.getId());
				// prepareView is posted from the worker, separately from onPostExecute; both use
				// the same model.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						prepareView(application);
					}
				});
			}
			return application;
		}

		@Override
		protected void onPostExecute(PackageModel result) {
			super.onPostExecute(result);
			if (result != null) {
				// If the package's minimum SDK is above the device's, install, update and progress
				// are hidden and the incompatible message is shown.
				if (result.getMinSdk() > Device.SDK) {
					install.setVisibility(View.GONE);
					update.setVisibility(View.GONE);
					progress.setVisibility(View.GONE);
					((TextView) findViewById(R.id.incompatibleMessage))
							.setTypeface(AppUtil.regularFace());
					findViewById(R.id.incompatibleMessage).setVisibility(
							View.VISIBLE);
				}
				imageLoader.loadIcon(GameDetailActivity.this,
						result.getId(),
						result.getNamespace(),
						result.getVersionCode(),
						new ImageLoadingListener() {

							@Override
							public void onLoadingComplete(Bitmap b) {
								((ImageView) findViewById(R.id.logo)).setImageBitmap(b);
							}
						});
				// Screenshots load only when ids exist. Each bitmap is appended to the gallery as
				// it arrives, so the gallery order follows arrival.
				if (application.getScreenShots() != null &&
						application.getScreenShots().size() > 0)
					imageLoader.loadScreenShot(GameDetailActivity.this,
							result.getId(),
							result.getNamespace(),
							result.getVersionCode(),
							application.getScreenShots(),
							new ImageLoadingListener() {

								@Override
								public void onLoadingComplete(Bitmap b) {
									screenShotAdapter.addItem(b);
								}
							});
				// Swaps the loading overlay for the page content.
				findViewById(R.id.top_layer).setVisibility(View.VISIBLE);
				findViewById(R.id.progress_layer).setVisibility(View.INVISIBLE);
			} else {
				((TextView) findViewById(R.id.not_found)).setTypeface(AppUtil
						.blackFace());
				findViewById(R.id.not_found).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Recycles every screenshot bitmap and empties the list that the gallery adapter holds and
	 * that the screenshot layer was given.
	 */
	@Override
	protected void onDestroy() {
		System.out.println("purge screen shots");

		for (Bitmap b : screenShotAdapter.getImages())
			b.recycle();
		screenShotAdapter.getImages().clear();

		System.gc();
		super.onDestroy();
	}

	/**
	 * Without a stored user id, this calls popLogin. Otherwise the rating dialog is inflated,
	 * prepared and added over the content once, then shown again on later calls, prefilled with
	 * the user's own review when one was loaded.
	 */
	private void popRateDialog() {
		if (TextUtils.isEmpty(User.getUserId()))
			popLogin();
		else {
			if (ratingDialog == null) {
				ratingDialog = (RatingDialog) LayoutInflater.from(this).inflate(R.layout.rating_dialog, null);
				ratingDialog.prepare();
				addContentView(ratingDialog, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				ratingDialog.getRateButton().setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// The review is sent when Rate is clicked. The bar takes the new
								// rate only when reviewFor returns true, and the dialog closes
								// either way.
								if (infoService.reviewFor(application.getId(),
										ratingDialog.getComment(),
										ratingDialog.getRate()))
									ratingBar.setRating(
											ratingDialog.getRate());
								ratingDialog.popOut();
							}
						});
			} else
				ratingDialog.setVisibility(View.VISIBLE);
			if (myReview != null)
				ratingDialog.popUp(myReview.getRate(), myReview.getText());
			else
				ratingDialog.popUp();
		}
	}

	/**
	 * Back closes one layer at a time. An active dialog is left to the parent class first, then
	 * the rating dialog closes, then the screenshot layer, and only after that does the activity
	 * leave.
	 */
	public void onBackPressed() {
		if (isDialogActive())
			super.onBackPressed();
		else if (ratingDialog != null &&
				ratingDialog.getVisibility() == View.VISIBLE)
			ratingDialog.popOut();
		else if (screenShotLayer != null &&
				screenShotLayer.getVisibility() == View.VISIBLE)
			screenShotLayer.popOut();
		else
			super.onBackPressed();
	}

	/**
	 * finish is overridden as well, so a visible screenshot layer closes instead of the activity
	 * ending.
	 */
	public void finish() {
		if (screenShotLayer != null &&
				screenShotLayer.getVisibility() == View.VISIBLE)
			screenShotLayer.popOut();
		else
			super.finish();
	}

	/**
	 * The layer is built once from the gallery's bitmap list and the expected screenshot count.
	 * Each later call re-shows it and jumps to the tapped position.
	 */
	private void showImagePager(int pos) {
		if (screenShotLayer == null) {
			screenShotLayer = (ScreenShotLayer) LayoutInflater
					.from(this)
					.inflate(R.layout.image_pager, null);
			screenShotLayer.prepare(
					screenShotAdapter.getImages(),
					application.getScreenShots().size());
			addContentView(screenShotLayer, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		} else
			screenShotLayer.setVisibility(View.VISIBLE);
		screenShotLayer.goOn(pos);
		screenShotLayer.popUp();
	}

	/**
	 * Share builds a text intent: the localized visit text with the quoted game name put into its
	 * first placeholder, then a line with the id and package. The activities that can take it are
	 * listed in a popup anchored to the button.
	 */
	@Override
	public boolean onHandleActionBarItemClick(
			ActionBarItem item,
			int position) {
		if (item.getItemId() == R.id.share_item) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/*");
			String msg = getString(R.string.visit_text);
			msg = MessageFormat.format(msg, "\"" + application.getName() + "\"");
			msg += "\n";
			msg += "http://market.example/game/?id=";
			msg += application.getId() + "&package=" + application.getNamespace();
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
			infos = getPackageManager().queryIntentActivities(shareIntent, 0);
			if (shareMenu == null) {
				shareMenu = new PopupMenu(this);
				shareMenu.setAdapter(shareMenuAdapter);
				shareMenu.setListener(shareMenuListener);
			}
			// Refreshes the rows, since infos was replaced just above.
			shareMenuAdapter.notifyDataSetChanged();
			shareMenu.show(item.getItemView());
		}
		return super.onHandleActionBarItemClick(item, position);
	}

	/**
	 * One row per activity that can take shareIntent, with that activity's label and icon loaded
	 * through the package manager.
	 */
	private BaseAdapter shareMenuAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return infos == null ? 0 : infos.size();
		}

		@Override
		public String getItem(int position) {
			return infos
					.get(position).activityInfo.loadLabel(getPackageManager())
					.toString();
		}

		public Drawable getItemLogo(int position) {
			return infos.get(position).activityInfo
					.loadIcon(getPackageManager());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View paramView, ViewGroup paramViewGroup) {
			String s = getItem(pos);
			View v = LayoutInflater.from(GameDetailActivity.this).inflate(
					R.layout.share_menu_row, null);
			MenuRow row = (MenuRow) v.findViewById(R.id.row);
			// The last row is drawn as the bottom row and the others as middle rows; with three
			// apps, rows 0 and 1 are middle and row 2 is bottom.
			row.setPosition(pos < getCount() - 1 ? MenuRow.RowPosition.MIDDLE
					: MenuRow.RowPosition.BOTTOM);
			TextView txt = (TextView) row.findViewById(R.id.item_text);
			txt.setTypeface(AppUtil.regularFace());
			txt.setText(s);
			ImageView logo = (ImageView) row.findViewById(R.id.logo);
			logo.setImageDrawable(getItemLogo(pos));
			return v;
		}
	};

	/**
	 * Launches the chosen app directly by setting its component on a copy of shareIntent, leaving
	 * the shared intent unchanged.
	 */
	private AdapterView.OnItemSelectedListener shareMenuListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(
				AdapterView<?> parent,
				View view,
				int position,
				long id) {
			ResolveInfo info = infos.get(position);
			Intent intent = new Intent(shareIntent);
			ComponentName name = new ComponentName(info.activityInfo.packageName,
					info.activityInfo.name);
			intent.setComponent(name);
			startActivity(intent);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	/**
	 * Gallery adapter over bitmaps that arrive one at a time. Each row is a new 150 by 220
	 * ImageView with the bitmap stretched to fill it.
	 */
	public class ScreenShotAdapter extends BaseAdapter {

		ArrayList<Bitmap> images = new ArrayList<Bitmap>();

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Bitmap getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View paramView, ViewGroup paramViewGroup) {
			ImageView view = new ImageView(GameDetailActivity.this);
			view.setImageBitmap(getItem(position));
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setLayoutParams(new Gallery.LayoutParams(150, 220));
			return view;
		}

		/**
		 * The list add happens on the caller's thread; only the change notice is posted to the UI
		 * thread.
		 */
		public void addItem(final Bitmap b) {
			images.add(b);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		public ArrayList<Bitmap> getImages() {
			return images;
		}
	}

	/**
	 * Opens the full review list, passing the item id and whether the package is installed.
	 */
	public void reviewClicked(View v) {
		Intent i = new Intent(this, ReviewsActivity.class);
		i.putExtra("item-id", application.getId());
		i.putExtra("have", haveIt);
		i.putExtra("CALLER", GameDetailActivity.class.getName());
		startActivity(i);
	}

	/**
	 * Contact details prefer the app's own website, support mail and phone, falling back to the
	 * publisher's for each one separately. A null publisher hides the whole contact block.
	 */
	private void preparePublisher(PackageModel application,
			final PublisherModel publisher) {
		ViewGroup contact = (ViewGroup) findViewById(R.id.developer_contact);
		if (publisher != null) {
			String web = (application.getWebsite() != null
					? application.getWebsite()
					: publisher.getWebsite());
			String mail = (application.getSupport() != null
					? application.getSupport()
					: publisher.getEmail());
			String phone = (application.getPhone() != null
					? application.getPhone()
					: publisher.getPhone());
			// Hide the label and field rows of any missing contact entry
			if (web == null) {
				// Children 1 and 2, 3 and 4, and 5 and 6 of developer_contact are the web, mail
				// and phone pairs, so each missing value hides two rows.
				contact.getChildAt(1).setVisibility(View.GONE);
				contact.getChildAt(2).setVisibility(View.GONE);
			}
			if (mail == null) {
				contact.getChildAt(3).setVisibility(View.GONE);
				contact.getChildAt(4).setVisibility(View.GONE);
			}
			if (phone == null) {
				contact.getChildAt(5).setVisibility(View.GONE);
				contact.getChildAt(6).setVisibility(View.GONE);
			}
			((TextView) findViewById(R.id.web_url)).setText(web);
			((TextView) findViewById(R.id.mail_address)).setText(mail);
			((TextView) findViewById(R.id.phone_number)).setText(phone);

			// Local copies that the click listeners capture; these values are fixed when
			// preparePublisher runs.
			final String s = mail;
			findViewById(R.id.email_field).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Sends a mail to the captured address through a chooser; if no app
							// can handle it, a short toast is shown.
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_EMAIL, new String[] { s });
							try {
								startActivity(Intent.createChooser(i, "Send mail..."));
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(
										GameDetailActivity.this,
										"There are no email clients installed.",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			final String s1 = web;
			findViewById(R.id.web_site).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(s1));
							startActivity(browserIntent);
						}
					});
			findViewById(R.id.call_field).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// ACTION_CALL uses the number read from the phone text view at click
							// time, not the value captured when preparePublisher ran.
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri
									.parse("tel:"
											+ ((TextView) findViewById(R.id.phone_number))
													.getText()));
							startActivity(intent);
						}
					});
		} else
			contact.setVisibility(View.GONE);
	}

	/**
	 * Popup rows listing the presenters' nicknames, centred on one line, ellipsized at the end and
	 * sized 14sp. The last row is drawn as the bottom row, as in the share menu.
	 */
	BaseAdapter friendAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return presenters == null ? 0 : presenters.size();
		}

		@Override
		public UserModel getItem(int position) {
			return presenters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View paramView, ViewGroup paramViewGroup) {
			String s = getItem(pos).getNickname();
			View v = LayoutInflater.from(GameDetailActivity.this).inflate(
					R.layout.combo_row, null);
			MenuRow row = (MenuRow) v.findViewById(R.id.row);
			row.setPosition(pos < getCount() - 1 ? MenuRow.RowPosition.MIDDLE
					: MenuRow.RowPosition.BOTTOM);
			TextView txt = (TextView) row.findViewById(R.id.item_text);
			txt.setTypeface(AppUtil.regularFace());
			txt.setGravity(Gravity.CENTER);
			txt.setSingleLine(true);
			txt.setEllipsize(TextUtils.TruncateAt.END);
			txt.setText(BiDiString.codeBidi(s));
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			return v;
		}
	};
}
