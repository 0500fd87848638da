/*
 * Shows four swipeable lists of installed apps, updates, purchased items and downloads in a
 * ViewPager with a title strip, each list fed by an endless adapter that wraps an inner adapter. A
 * click unwraps the adapter to choose between launching the installed app and opening a detail
 * screen. Coming back from a detail screen, or receiving an add or remove broadcast, reloads the
 * updates list. The refresh action reloads the visible page, and the download action, after
 * confirmation, starts a download for every listed update and installs each file when it finishes.
 */
package com.lannedor.market.local;

import android.text.TextUtils;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.download.DownloadListener;
import com.lannedor.download.DownloadManager;
import com.lannedor.download.NotificationCenter;
import com.lannedor.download.UpdateManager;
import com.lannedor.market.R;
import com.lannedor.market.apps.AppDetailActivity;
import com.lannedor.market.apps.AppsPageAdapter;
import com.lannedor.market.dialogs.ConfirmDialog;
import com.lannedor.market.games.GameDetailActivity;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;
import com.seldevik.dialog.CustomProgressDialog;
import com.seldevik.item.StuffItem;
import com.seldevik.util.ApplicationInstaller;
import com.seldevik.util.ColorUtils;
import com.viewpagerindicator.TitlePageIndicator;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;

public class MyStuffActivity extends AndActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Assigned once in onCreate and read by the click, result, broadcast and action bar handlers,
	 * so those handlers rely on onCreate having run.
	 */
	EndlessInstalledStuffAdapter installedStuffAdapter;
	EndlessDownloadItemAdapter downloadItemAdapter;
	EndlessPurchasedListAdapter purchasedListAdapter;
	EndlessUpdatedListAdapter updatedListAdapter;
	ViewPager pager;
	TitlePageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.my_staff);
		addActionBarItem(
				getActionBar_2()
						.newActionBarItem(NormalActionBarItem.class)
						.setDrawable(
								new ActionBarDrawable(this, R.drawable.download)),
				R.id.down_all_item);
		addActionBarItem(ActionBarItem.Type.Refresh, R.id.update_item);
		addActionBarItem(
				getActionBar_2()
						.newActionBarItem(NormalActionBarItem.class)
						.setDrawable(
								new ActionBarDrawable(this, R.drawable.ic_action_search)),
				R.id.finder_item);

		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);

		ArrayList<View> layouts = new ArrayList<View>();
		String[] titles = getResources().getStringArray(R.array.my_stuff_titles);
		ListView listView = new ListView(this);
		// The header is added only for a signed-in user, and only to the installed list. ListView
		// then wraps that list's adapter in a HeaderViewListAdapter, which is why onItemClick has
		// two branches.
		if (!TextUtils.isEmpty(User.getUserId())) // user must sign in
		{
			listView.addHeaderView(createHeaderView(User.user()));
		}
		listView.setAdapter(installedStuffAdapter = new EndlessInstalledStuffAdapter(
				new EndlessInstalledStuffAdapter.InstalledStuffAdapter(this),
				this));
		listView.setOnItemClickListener(this);
		layouts.add(layoutList(listView));

		listView = new ListView(this);
		listView.setAdapter(updatedListAdapter = new EndlessUpdatedListAdapter(
				new EndlessUpdatedListAdapter.UpdatedStuffAdapter(this), this));
		listView.setOnItemClickListener(this);
		layouts.add(layoutList(listView));

		listView = new ListView(this);
		listView.setAdapter(purchasedListAdapter = new EndlessPurchasedListAdapter(
				new EndlessPurchasedListAdapter.PurchasedStuffAdapter(this),
				this));
		listView.setOnItemClickListener(this);
		layouts.add(layoutList(listView));

		listView = new ListView(this);
		listView.setAdapter(downloadItemAdapter = new EndlessDownloadItemAdapter(
				new EndlessDownloadItemAdapter.DownloadItemAdapter(this), this));
		listView.setOnItemClickListener(this);
		layouts.add(layoutList(listView));

		// Pages are added in the order installed, updated, purchased, downloads. The titles array
		// and the index mapping in onHandleActionBarItemClick must follow that same order.
		AppsPageAdapter adapter = new AppsPageAdapter(titles, layouts, this);
		pager.setAdapter(adapter);

		indicator.setViewPager(pager);
		// The optional "page" extra picks the first page shown, and defaults to 0, the installed
		// list.
		int page = getIntent().getIntExtra("page", 0);
		indicator.setCurrentItem(page);

		int color = ColorUtils.getColor(R.color.home_background);
		float density = getResources().getDisplayMetrics().density;

		indicator.setFooterColor(color);
		// Heights are scaled by density: on a 2.0 density screen the footer line is 2 px and the
		// underline is 6 px.
		indicator.setFooterLineHeight(1 * density);
		indicator.setFooterIndicatorHeight(3 * density);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setTextColor(color);
		indicator.setSelectedColor(color);
		indicator.setTypeface(AppUtil.regularFace());
		indicator.setTextSize(getResources().getDimension(
				R.dimen.text_medium_size));
		// Runs changeLocale once, 5 seconds after creation, through the action bar view's message
		// queue.
		getActionBar_2().postDelayed(new Runnable() {
			@Override
			public void run() {
				changeLocale();
			}
		}, 5000);

	}

	private View createHeaderView(String welcomeText) {
		TextView textView = new TextView(this);
		textView.setTypeface(AppUtil.blackFace());
		textView.setTextSize(17);
		textView.setTextColor(Color.WHITE);
		// The drawable first paints its own content, then covers the whole canvas with a striped
		// gradient rectangle.
		textView.setBackgroundDrawable(new PaintDrawable() {
			@Override
			public void draw(Canvas canvas) {
				super.draw(canvas);

				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				int w = canvas.getWidth();
				int h = canvas.getHeight();
				// The gradient runs only from (0,0) to (5,5) and uses REPEAT, so it tiles into
				// fine diagonal stripes. With stops at 0 and 0.5, the second colour fills the back
				// half of each stripe.
				LinearGradient gradit = new LinearGradient(0, 0, 5, 5,
						new int[] { Color.rgb(0x55, 0xB3, 0xD6),
								Color.rgb(0x32, 0xA5, 0xCF) }, new float[] { 0,
								.5f }, Shader.TileMode.REPEAT);
				paint.setShader(gradit);
				canvas.drawRect(new Rect(0, 0, w, h), paint);
			}
		});
		textView.setText(welcomeText);
		textView.setGravity(Gravity.CENTER);

		return textView;
	}

	/**
	 * Wraps the list in a LinearLayout that fills its parent, so every pager page fills the whole
	 * pager area.
	 */
	private LinearLayout layoutList(ListView listView) {
		LinearLayout parent = new LinearLayout(this);
		parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.rightMargin = 0;
		params.topMargin = 0;
		listView.setLayoutParams(params);
		listView.setSelector(android.R.color.transparent);
		listView.setSmoothScrollbarEnabled(true);
		listView.setVerticalScrollBarEnabled(false);
		// A zero cache colour hint keeps the background visible through the list while it scrolls.
		listView.setCacheColorHint(0);
		listView.setDividerHeight(0);
		listView.setVerticalFadingEdgeEnabled(true);
		listView.setFadingEdgeLength(40);
		parent.addView(listView);
		return parent;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With no header on the list, the ListView's adapter is the endless adapter itself, so
		// position maps straight to the inner adapter's rows.
		if (parent.getAdapter() instanceof EndlessStuffAdapter) {
			EndlessStuffAdapter endlessAdapter = (EndlessStuffAdapter) parent.getAdapter();
			ListAdapter wrappedAdapter = endlessAdapter.getWrappedAdapter();
			if (wrappedAdapter instanceof EndlessInstalledStuffAdapter.InstalledStuffAdapter) {
				PackageModel item = (PackageModel) wrappedAdapter.getItem(position);
				Intent intent = getPackageManager()
						.getLaunchIntentForPackage(item.getNamespace());
				if (intent != null)
					startActivity(intent);
				else
					Toast.makeText(this,
							"Cannot find front activity of the item", 1).show();
			} else if (wrappedAdapter instanceof EndlessUpdatedListAdapter.UpdatedStuffAdapter
					|| wrappedAdapter instanceof EndlessDownloadItemAdapter.DownloadItemAdapter
					|| wrappedAdapter instanceof EndlessPurchasedListAdapter.PurchasedStuffAdapter) {
				PackageModel item = (PackageModel) wrappedAdapter.getItem(position);
				int mainCategory = item.getMainCategory();
				Class<?> clazz = AppDetailActivity.class;
				// A main category of 1 opens AppDetailActivity; any other value, such as 2, opens
				// GameDetailActivity.
				if (mainCategory != 1)
					clazz = GameDetailActivity.class;
				Intent intent = new Intent(this, clazz);
				intent.putExtra("item-id", item.getId());
				intent.putExtra("namespace", item.getNamespace());
				intent.putExtra("CALLER", MyStuffActivity.class.getName());
				// Request code 999 is what onActivityResult checks before it reloads the updates
				// list.
				startActivityForResult(intent, 999);
			}
		} else if (parent.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent
					.getAdapter();
			EndlessInstalledStuffAdapter installedAdapter = (EndlessInstalledStuffAdapter) headerAdapter
					.getWrappedAdapter();
			// A row's own click (StuffItem) passes the header-free position; a list click counts
			// the header rows
			int index = view instanceof StuffItem ? position : position - headerAdapter.getHeadersCount();
			// A click on the header itself gives a negative index and is ignored; for example,
			// position 0 with one header gives -1.
			if (index >= 0) {
				PackageModel item = (PackageModel) installedAdapter.getItem(index);
				Intent intent = getPackageManager().getLaunchIntentForPackage(
						item.getNamespace());
				if (intent != null)
					startActivity(intent);
				else
					Toast.makeText(this,
							"Cannot find front activity of the item", 1).show();
			}
		}
		System.out.println("list clicked");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the updates list for any result code, since the detail screen may have installed
		// or updated the package.
		if (requestCode == 999) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updatedListAdapter.reloadData();
					updatedListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onReceiveAction(final Intent intent) {
		final String action = intent.getAction();
		Log.i("MyStuffActivity", action);
		// Only these two actions are handled here, and both are subscribed in registerObservers;
		// every other action is passed to the superclass.
		if (action.equals("market.intent.action.REMOVE_ITEM")
				|| action.equals("market.intent.action.ADD_ITEM")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// For an added package, the intent data's scheme-specific part is used as the
					// namespace, and its pending update is dropped before the list reloads.
					if (action.equals("market.intent.action.ADD_ITEM")) {
						final String ns = intent.getData()
								.getSchemeSpecificPart();
						UpdateManager.removeUpdate(ns);
					}
					updatedListAdapter.reloadData();
					updatedListAdapter.notifyDataSetChanged();
				}
			});
		} else {
			super.onReceiveAction(intent);
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(final ActionBarItem item, int position) {
		switch (item.getItemId()) {
		case R.id.update_item:
			// Maps the visible page to its adapter: 0 is installed, 1 updated, 2 purchased, and
			// any other index downloads.
			int id = pager.getCurrentItem();
			EndlessStuffAdapter adapter;
			if (id == 0)
				adapter = installedStuffAdapter;
			else if (id == 1)
				adapter = updatedListAdapter;
			else if (id == 2)
				adapter = purchasedListAdapter;
			else
				adapter = downloadItemAdapter;
			adapter.clear();
			adapter.reset();
			// Stops the loader spinner after a fixed 3 seconds, whether or not loading has
			// finished. The cast assumes this item was created as the Refresh type.
			item.getItemView().postDelayed(new Runnable() {
				@Override
				public void run() {
					((LoaderActionBarItem) item).setLoading(false);
				}
			}, 3000);
			// Returning true here means the superclass never sees refresh clicks, while the
			// download-all case breaks and falls through to it.
			return true;
		case R.id.down_all_item:
			// ConfirmDialog is a shared instance, and setting the button listeners again replaces
			// the ones left from an earlier use.
			ConfirmDialog.getInstance().init(getContentView());
			ConfirmDialog.getInstance().getButtonNo()
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ConfirmDialog.getInstance().hide();
						}
					});
			ConfirmDialog.getInstance().getButtonYes()
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ConfirmDialog.getInstance().hide();
							downloadAllUpdates();
						}
					});
			ConfirmDialog.getInstance().show();
			break;
		}
		return super.onHandleActionBarItemClick(item, position);
	}

	private void downloadAllUpdates() {
		EndlessUpdatedListAdapter.UpdatedStuffAdapter wrappedAdapter = (EndlessUpdatedListAdapter.UpdatedStuffAdapter) updatedListAdapter
				.getWrappedAdapter();
		// With an empty updates list nothing happens at all, and no progress dialog is shown.
		if (wrappedAdapter.getCount() > 0) {
			for (int i = 0; i < wrappedAdapter.getCount(); i++) {
				PackageModel pckg = wrappedAdapter.getItem(i);
				DownloadManager.getInstance().downloadApk(this, pckg.getId(),
						pckg.getNamespace(), pckg.getName(),
						pckg.getVersionCode(), new DownloadListener() {
							@Override
							public void onDownloadComplete(DownloadManager.Download download,
									String filePath) {
								ApplicationInstaller.install(
										MyStuffActivity.this, filePath, null);
							}
						});
			}
			// The dialog cannot be cancelled and closes after a fixed 5 seconds, then clears and
			// reloads the updates list. It does not wait for the downloads to finish.
			final CustomProgressDialog progressDialog = new CustomProgressDialog(
					this, R.string.please_wait);
			progressDialog.setCancelable(false);
			progressDialog.setTypeface(AppUtil.blackFace());
			progressDialog.setTextSize(20);
			progressDialog.create_2();
			progressDialog.show();
			indicator.postDelayed(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					updatedListAdapter.clear();
					updatedListAdapter.reset();
				}
			}, 5000);
		}
	}

	/**
	 * Subscribes to exactly the two actions that onReceiveAction handles itself.
	 */
	@Override
	protected void registerObservers() {
		super.registerObservers();
		NotificationCenter.registerObserver(this, "market.intent.action.REMOVE_ITEM");
		NotificationCenter.registerObserver(this, "market.intent.action.ADD_ITEM");
	}

}
