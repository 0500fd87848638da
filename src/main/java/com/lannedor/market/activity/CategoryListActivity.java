/*
 * Shows app and game categories from a category data provider, either as two lists side by side
 * when the root layout is tagged "land" or as two pager pages under a tab indicator, with the
 * order swapped for right-to-left locales. Tapping a category either returns its id as the
 * activity result or opens AppListActivity for it. In edit mode a logged-in user ticks checkboxes
 * to add or remove categories from home, limited by a quota. onFinish fills the shared lists
 * appCats and gameCats that both adapters display. The provider id is kept in the saved state so a
 * recreated screen asks the manager for the same provider.
 */
package com.lannedor.market.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannedor.market.MainActivity4;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.communication.ServiceResultCode;
import com.lannedor.market.model.CategoryModel;
import com.lannedor.market.provider.CategoryListDataProvider;
import com.lannedor.market.provider.DataProvider;
import com.lannedor.market.provider.DataProviderManager;
import com.lannedor.market.user.User;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.view.TextViewEx;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CategoryListActivity extends BaseMarketActivity
{
	/**
	 * MODE_EDIT is entered from the settings menu item; MODE_EDIT_ONLY needs an account already at
	 * start and finishes the screen when its action mode closes.
	 */
	public static final int MODE_SELECT = 0, MODE_EDIT = 1, MODE_EDIT_ONLY = 2;
	/**
	 * Input and output selected-category extras use one key string, so a caller reads the result
	 * under the name it passed in.
	 */
	public static final String EXTRA_IN_SELECTED_CATEGORY = "SelectedCategory",
			EXTRA_OUT_SELECTED_CATEGORY = "SelectedCategory",
			EXTRA_IN_EDIT_MODE = "EditMode",
			EXTRA_IN_START_APPLIST = "StartAppList";
	
	ViewGroup lytCategory;
	View lytProgress;
	/**
	 * tabAppGame and pagerCats stay null in the landscape layout; prepareLists relies on that to
	 * skip tab selection.
	 */
	TabPageIndicator tabAppGame;
	ViewPager pagerCats;
	ListView lstAppCats, lstGameCats;
	CategoryListAdapter adapterAppCats, adapterGameCats;
	
	/**
	 * Id of the current category: adapters draw it in red and prepareLists opens the tab holding
	 * it. parseIntentUri maps "app" to 1 and "game" to 2, and ids 1 and 2 never get a checkbox.
	 */
	int category = 1;
	boolean startAppList = false;
	/**
	 * How many more categories may still be added to home: prepareLists subtracts one per category
	 * already selected, and only a successful server answer moves it by one. Example: 2
	 * preselected leaves 1; after one more add it is 0, and further checks are undone.
	 */
	int addListQuota = 3;
	int mode = MODE_SELECT;
	
	/**
	 * Passed by reference to the adapters, so filling them in prepareLists is what the lists then
	 * show.
	 */
	List appCats = new ArrayList();
	List gameCats = new ArrayList();
	
	CategoryListDataProvider dataProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setActionbarTitle(R.string.catlist_title);
		
		// Without an account an edit-only screen finishes before any layout or provider exists,
		// which is why onDestroy and onSaveInstanceState check dataProvider for null.
		if (getIntent().getIntExtra(EXTRA_IN_EDIT_MODE, MODE_SELECT) == MODE_EDIT_ONLY &&
				User.getAccountIfExist() == null) {
			MessageToast.makeText(this, R.string.catlist_login_error).show(1);
			finish();
		}
		else {
			// The hasExtra checks keep the field defaults when the caller sends nothing.
			if (getIntent().hasExtra(EXTRA_IN_SELECTED_CATEGORY))
				category = getIntent().getIntExtra(EXTRA_IN_SELECTED_CATEGORY, 1);
			
			if (getIntent().hasExtra(EXTRA_IN_START_APPLIST))
				startAppList = getIntent().getBooleanExtra(EXTRA_IN_START_APPLIST, false);
			
			// Runs after the extras are read, so a matching data URI overrides both category and
			// startAppList.
			parseIntentUri();
			
			// Creates the adapters and lytProgress that setEditMode and the progress step below
			// use.
			initLayout();
			
			setEditMode(getIntent().getIntExtra(EXTRA_IN_EDIT_MODE, MODE_SELECT));
		
			// Empty id on first creation; after recreation, the id stored by onSaveInstanceState.
			String providerId = savedInstanceState == null ? "" : savedInstanceState.getString("data-provider-id");
			dataProvider = DataProviderManager.Instance.getCategoryListProvider(providerId);
			
			lytProgress.setVisibility(View.VISIBLE);
			// Answers asynchronously through onCategoriesProvided, which hides the progress view
			// only on success.
			dataProvider.provideCategories(onCategoriesProvided);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (dataProvider != null)
			DataProviderManager.Instance.destroyProvider(dataProvider.id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (dataProvider != null)
			outState.putString("data-provider-id", dataProvider.id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.activity_catlist, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.menu_search:
				onSearchRequested();
				break;
			case R.id.menu_setting:
				setEditMode(MODE_EDIT);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	void initLayout()
	{
		setContentView(R.layout.layout_category_list);
		
		lytCategory = (ViewGroup) findViewById(R.id.catlist_lyt_category);
		// The layout variant is picked by the root container's tag, so each layout must set one;
		// getTag returning null throws here.
		boolean landscape = lytCategory.getTag().equals("land");
		ColorDrawable divisor = new ColorDrawable(ViewUtil.getThemeColor(this,
				R.attr.listDivisorColor));
		int padding = (int) DimenUtil.dp2px(this, 1.0F);
		
		if (landscape) { // 2 list side by side
			lytProgress = lytCategory.findViewById(R.id.catlist_lytProgress);
			
			ListView lst1 = (ListView) lytCategory.findViewById(R.id.catlist_lst1);
			lst1.setCacheColorHint(Color.TRANSPARENT);
			lst1.setPadding(padding, 0, padding, 0);
			lst1.setDivider(divisor);
			lst1.setDividerHeight(1);
			ListView lst2 = (ListView) lytCategory.findViewById(R.id.catlist_lst2);
			lst2.setCacheColorHint(Color.TRANSPARENT);
			lst2.setPadding(padding, 0, padding, 0);
			lst2.setDivider(divisor);
			lst2.setDividerHeight(1);
			
			TextViewEx txtTitle1 = (TextViewEx) lytCategory.findViewById(R.id.catlist_txtTitle1);
			TextViewEx txtTitle2 = (TextViewEx) lytCategory.findViewById(R.id.catlist_txtTitle2);
			
			// In right-to-left locales the game list takes the first slot, so reading order still
			// starts with apps.
			if (LocaleUtil.RightToLeft) {
				lstAppCats = lst2;
				lstGameCats = lst1;
				txtTitle1.setText(getString(R.string.tab_title_game));
				txtTitle2.setText(getString(R.string.tab_title_app));
			}
			else {
				lstAppCats = lst1;
				lstGameCats = lst2;
				txtTitle1.setText(getString(R.string.tab_title_app));
				txtTitle2.setText(getString(R.string.tab_title_game));
			}
			
			lstAppCats.setOnItemClickListener(onAppCategoryClicked);
			adapterAppCats = new CategoryListAdapter(this, this, lstAppCats, appCats, category);
			lstAppCats.setAdapter(adapterAppCats);
			
			lstGameCats.setOnItemClickListener(onGameCategoryClicked);
			adapterGameCats = new CategoryListAdapter(this, this, lstGameCats, gameCats, category);
			lstGameCats.setAdapter(adapterGameCats);
		}
		else { // tab and view pager
			tabAppGame = (TabPageIndicator) lytCategory.findViewById(R.id.catlist_tabAppGame);
			pagerCats = (ViewPager) lytCategory.findViewById(R.id.catlist_pagerCats);
			
			lytProgress = lytCategory.findViewById(R.id.catlist_lytProgress);
			
			// In portrait the lists are built in code; CategoryPagerAdapter attaches them as
			// pages.
			lstAppCats = new ListView(this);
			lstAppCats.setCacheColorHint(Color.TRANSPARENT);
			lstAppCats.setPadding(padding, 0, padding, 0);
			lstAppCats.setDivider(divisor);
			lstAppCats.setDividerHeight(1);
			lstAppCats.setOnItemClickListener(onAppCategoryClicked);
			adapterAppCats = new CategoryListAdapter(this, this, lstAppCats, appCats, category);
			lstAppCats.setAdapter(adapterAppCats);
			
			lstGameCats = new ListView(this);
			lstGameCats.setCacheColorHint(Color.TRANSPARENT);
			lstGameCats.setPadding(padding, 0, padding, 0);
			lstGameCats.setDivider(divisor);
			lstGameCats.setDividerHeight(1);
			lstGameCats.setOnItemClickListener(onGameCategoryClicked);
			adapterGameCats = new CategoryListAdapter(this, this, lstGameCats, gameCats, category);
			lstGameCats.setAdapter(adapterGameCats);
			
			catsPagerAdapter = new CategoryPagerAdapter(CategoryListActivity.this);
			pagerCats.setAdapter(catsPagerAdapter);
			tabAppGame.setViewPager(pagerCats);
		}
	}
	
	AdapterView.OnItemClickListener onAppCategoryClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId)
		{
			// Position indexes appCats directly because it is the same list this adapter displays.
			CategoryModel cat = (CategoryModel) appCats.get(position);
			selectCategory(cat.id);
		}
	};
	
	AdapterView.OnItemClickListener onGameCategoryClicked =
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId)
		{
			CategoryModel cat = (CategoryModel) gameCats.get(position);
			selectCategory(cat.id);
		}
	};
	
	DataProvider.OnDataProvidedListener onCategoriesProvided = new DataProvider.OnDataProvidedListener() {
		@Override
		public void onFinish(Object... params)
		{
			// Either list having one entry or none counts as a failed load, and the error shown
			// depends on the result code.
			if (((List) dataProvider.categories.data1).size() <= 1 ||
					((List) dataProvider.categories.data2).size() <= 1) {
				if (dataProvider.categories.resultCode == ServiceResultCode.RESULT_CODE_ERROR_SERVER_UNAVAILABLE)
					showServerError();
				else
					showNetworkError(dataProvider.categories.resultCode);
			}
			else {
				prepareLists();
				lytProgress.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Appends the provider's lists to the shared ones, finds which list holds the current
	 * category, and spends one quota unit for each already selected category.
	 */
	void prepareLists()
	{
		// list holding the current category: 0 = apps, 1 = games
		int indexSelected = -1;
		// If the id occurs in both lists, games win because they are scanned last.
		if (dataProvider.categories.data1 != null && ((List) dataProvider.categories.data1).size() > 0) {
			appCats.addAll((Collection) dataProvider.categories.data1);
			for (CategoryModel cat : (List<CategoryModel>) appCats) {
				if (cat.id == category)
					indexSelected = 0;
				if (cat.selected)
					addListQuota--;
			}
		}
		if (dataProvider.categories.data2 != null && ((List) dataProvider.categories.data2).size() > 0) {
			gameCats.addAll((Collection) dataProvider.categories.data2);
			for (CategoryModel cat : (List<CategoryModel>) gameCats) {
				if (cat.id == category)
					indexSelected = 1;
				if (cat.selected)
					addListQuota--;
			}
		}
		adapterAppCats.notifyDataSetChanged();
		adapterGameCats.notifyDataSetChanged();
		
		// Example: right-to-left with the category among games gives indexSelected 1, getTabIndex
		// returns TAB_APP, value 0, and page 0 is where games sit in that locale. indexSelected -1
		// yields -1 and leaves the pager on its first page.
		if (pagerCats != null) {
			int catIndex = catsPagerAdapter.getTabIndex(indexSelected);
			if (catIndex != -1)
				pagerCats.setCurrentItem(catIndex);
		}
	}
	
	void selectCategory(int category)
	{
		// Started from a data URI or with EXTRA_IN_START_APPLIST: open the app list and finish;
		// otherwise act as a picker and return the id with RESULT_OK.
		if (startAppList) {
			Intent intent = new Intent(this, AppListActivity.class);
			intent.putExtra("Category", category);
			intent.putExtra("GoCatsOnBack", true);
			startActivity(intent);
			
			finish();
		}
		else {
			Intent returned = new Intent();
			returned.putExtra(EXTRA_OUT_SELECTED_CATEGORY, category);
			setResult(RESULT_OK, returned);
			finish();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// An open side menu is closed first instead of leaving the screen.
		if (menu != null && menu.isMenuShowing())
			menu.showContent();
		else {
			super.onBackPressed();
			
			if (!startAppList)
				overridePendingTransition(R.anim.transition_small_horizontal_in,
						R.anim.transition_small_horizontal_out);
		}
	}
	
	@Override
	protected void onNetworkErrorRetryClicked()
	{
		hideNetworkError();
		lytProgress.setVisibility(View.VISIBLE);
		// Unlike the first request in onCreate, this one passes an extra true argument.
		dataProvider.provideCategories(onCategoriesProvided, true);
	}
	
	/**
	 * Returns true only when the intent's data URI host equals the category host string; a match
	 * always turns on startAppList, even without a "cat" parameter.
	 */
	boolean parseIntentUri()
	{
		try {
			Uri uri = getIntent().getData();
			if (uri == null || !uri.getHost().equalsIgnoreCase(getString(R.string.scheme_host_category)))
				return false;
			
			startAppList = true;
			String catQuery = uri.getQueryParameter("cat");
			if (catQuery == null)
				return true;
			
			// "game" sets 2 but does not return, so it still reaches the numeric parse below;
			// "app" sets 1 and returns at once.
			if ("game".equalsIgnoreCase(catQuery))
				category = 2;
			if ("app".equalsIgnoreCase(catQuery)) {
				category = 1;
				return true;
			}
			
			// -2 marks no number parsed. Example: "cat=15" sets category 15, while "cat=-2" leaves
			// category unchanged.
			int catId = ConvertUtil.parseInt(catQuery, -2);
			if (catId != -2) // valid category id found
				category = catId;
			
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Edit modes need an account; without one a toast appears and the mode stays as it was. Select
	 * mode turns checkboxes off and drops the action mode object.
	 */
	void setEditMode(int mode)
	{
		if (mode == MODE_EDIT || mode == MODE_EDIT_ONLY) {
			if (User.getAccountIfExist() == null) {
				MessageToast.makeText(this, R.string.catlist_login_error).show(1);
			}
			else {
				this.mode = mode;
				
				if (adapterAppCats != null)
					adapterAppCats.setSelectMode(true);
				if (adapterGameCats != null)
					adapterGameCats.setSelectMode(true);

				// Closing this action mode calls back into setEditMode with MODE_SELECT.
				editActionMode = new EditCatsActionMode(CategoryListActivity.this);
				ActionMode actionMode = startActionMode(editActionMode);
				TextView txtTitle = (TextViewEx) LayoutInflater.from(this).inflate(R.layout.actionmode_view_title, null);
				txtTitle.setText(getString(R.string.edit_cats));
				actionMode.setCustomView(txtTitle);
			}
		}
		else if (mode == MODE_SELECT) {
			this.mode = mode;
			
			// No null checks here: this branch is reached from onCreate after initLayout, or when
			// the action mode closes.
			adapterAppCats.setSelectMode(false);
			adapterGameCats.setSelectMode(false);
			editActionMode = null;
		}
	}
	
	EditCatsActionMode editActionMode;
	
	CategoryPagerAdapter catsPagerAdapter;
	
	/**
	 * Page positions, returned by getTabIndex for the pager.
	 */
	final static int TAB_APP = 0, TAB_GAME = 1;
	
	/**
	 * Binds one category list to rows and keeps every holder it creates, so select-mode changes
	 * and server answers can update rows already on screen without a rebind. Checkbox toggles go
	 * to the activity's provider.
	 */
	static class CategoryListAdapter extends BaseAdapter
	{
		final CategoryListActivity activity;
	
		Context context;
		ListView listview;
		List cats;
		/**
		 * Fixed at construction; later changes to the activity's category do not reach it.
		 */
		int selectedCatId;
	
		boolean selectMode = false;
		/**
		 * Grows by one per inflated row and is never cleared.
		 */
		List listHolders = new ArrayList();

		public CategoryListAdapter(CategoryListActivity activity, Context context, ListView listview,
				List cats, int selectedCatId)
		{
			super();
		
			this.activity = activity;
			this.context = context;
			this.listview = listview;
			this.cats = cats;
			this.selectedCatId = selectedCatId;
		
			normalTextColor = ViewUtil.getThemeColor(context, R.attr.listItemTitleColor);
			rowColorEven = ViewUtil.getThemeColor(context, R.attr.listItemRowColorEven);
			rowColorOdd = ViewUtil.getThemeColor(context, R.attr.listItemRowColorOdd);
		}
	
		public void setSelectMode(boolean selectMode)
		{
			this.selectMode = selectMode;
		
			for (CategoryItemHolder holder : (List<CategoryItemHolder>) listHolders) {
				// The listener is detached while syncing, so setChecked is not taken as a user
				// toggle that would call the provider.
				holder.chkSelected.setOnCheckedChangeListener(null);
				holder.chkSelected.setChecked(holder.model.selected);
				holder.chkSelected.setOnCheckedChangeListener(onCheckChanged);
				// Ids 1 and 2 never show a checkbox, even in select mode.
				holder.chkSelected.setVisibility(selectMode &&
						holder.model.id != 1 &&
						holder.model.id != 2 ?
						View.VISIBLE : View.GONE);
				holder.arrow.setVisibility(selectMode ? View.GONE : View.VISIBLE);
			}
		}
	
		int normalTextColor, rowColorOdd, rowColorEven;
	
		@Override
		public int getCount()
		{
			return cats.size();
		}
	
		@Override
		public Object getItem(int position)
		{
			return cats.get(position);
		}
	
		@Override
		public long getItemId(int position)
		{
			return ((CategoryModel) cats.get(position)).id;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CategoryItemHolder holder;
		
			if (convertView != null && convertView.getTag() != null &&
					convertView.getTag() instanceof CategoryItemHolder)
				holder = (CategoryItemHolder) convertView.getTag();
			else {
				holder = new CategoryItemHolder(CategoryListAdapter.this);
				listHolders.add(holder);
				holder.rootView = LayoutInflater.from(context).inflate(R.layout.listitem_category, null);
				holder.rootView.setTag(holder);
				holder.txtTitle = (TextView) holder.rootView.findViewById(R.id.lstItem_cat_txtTitle);
				holder.arrow = holder.rootView.findViewById(R.id.lstItem_cat_arrow);
				holder.chkSelected = (CheckBox) holder.rootView.findViewById(R.id.lstItem_cat_chkSelected);
				holder.chkSelected.setTag(holder);
				holder.chkSelected.setOnCheckedChangeListener(onCheckChanged);
			}
		
			CategoryModel cat = (CategoryModel) cats.get(position);
			// Rows already showing this id are not rebound, so scrolling does not reset their
			// checkbox.
			if (holder.model == null || holder.model.id != cat.id) {
				holder.model = cat;
				holder.txtTitle.setText(cat.displayTitle);
				holder.txtTitle.setTextColor(cat.id == selectedCatId ? 0xFFBB0000 : normalTextColor);
				holder.chkSelected.setOnCheckedChangeListener(null);
				holder.chkSelected.setChecked(cat.selected);
				holder.chkSelected.setOnCheckedChangeListener(onCheckChanged);
				holder.chkSelected.setVisibility(selectMode &&
						holder.model.id != 1 &&
						holder.model.id != 2 ?
						View.VISIBLE : View.GONE);
				holder.arrow.setVisibility(selectMode ? View.GONE : View.VISIBLE);
			}
		
			// Stripes follow position, not the model, so they are set on every call. Example:
			// position 3 is odd and gets rowColorOdd.
			holder.rootView.setBackgroundColor(position % 2 == 0 ? rowColorEven : rowColorOdd);
		
			return holder.rootView;
		}
	
		CompoundButton.OnCheckedChangeListener onCheckChanged = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				// no more categories may be added once the quota is used up
				if (isChecked && activity.addListQuota <= 0) {
					MessageToast.makeText(activity, R.string.cat_added_max_error).show(0);
					// Reverts the tick without calling this listener again.
					button.setOnCheckedChangeListener(null);
					button.setChecked(false);
					button.setOnCheckedChangeListener(onCheckChanged);
				}
				else if (isChecked) {
					// The checkbox tag is the holder set in getView, giving the model id.
					CategoryItemHolder holder = (CategoryItemHolder) button.getTag();
					// The box stays ticked and the quota unchanged until onAddRemoveCategorySet
					// confirms or reverts.
					activity.dataProvider.addCategoryToHome(holder.model.id, onAddRemoveCategorySet);
				}
				else {
					CategoryItemHolder holder = (CategoryItemHolder) button.getTag();
					activity.dataProvider.removeCategoryFromHome(holder.model.id, onAddRemoveCategorySet);
				}
			}
		};
	
		DataProvider.OnDataProvidedListener onAddRemoveCategorySet =
				new DataProvider.OnDataProvidedListener() {
			@Override
			public void onFinish(Object... params)
			{
				// Parameters arrive as the new selected state, the category id, then the success
				// flag.
				boolean selected = (Boolean) params[0];
				int catId = (Integer) params[1];
				boolean resBool = (Boolean) params[2];
			
				if (resBool) {
					// Holders hold the same objects as cats, so this also updates the list
					// entries.
					for (int i = 0; i < listHolders.size(); i++)
						if (((CategoryItemHolder) listHolders.get(i)).model.id == catId) {
							((CategoryItemHolder) listHolders.get(i)).model.selected = selected;
						}
					// Example: quota 1 and a successful add leave 0, so the next tick is refused.
					activity.addListQuota += selected ? -1 : 1;
					MainActivity4.shouldRefresh = true;
				}
				else {
					// On failure every checkbox for that id returns to the unchanged model state.
					for (int i = 0; i < listHolders.size(); i++) {
						CategoryItemHolder holder = (CategoryItemHolder) listHolders.get(i);
						if (holder.model.id == catId) {
							holder.chkSelected.setOnCheckedChangeListener(null);
							holder.chkSelected.setChecked(holder.model.selected);
							holder.chkSelected.setOnCheckedChangeListener(onCheckChanged);
						}
					}
				}
			}
		};
	
		/**
		 * Row views plus the bound model; set as the tag of both the row and its checkbox.
		 */
		static class CategoryItemHolder
		{
			public CategoryModel model;
			public View rootView, arrow;
			public TextView txtTitle;
			public CheckBox chkSelected;
			final CategoryListAdapter adapter;

			CategoryItemHolder(CategoryListAdapter adapter)
			{
				super();
		
				this.adapter = adapter;
			}
		}
	}
	
	/**
	 * Always two pages, each one of the activity's existing lists, reversed for right-to-left
	 * locales.
	 */
	static class CategoryPagerAdapter extends PagerAdapter
	{
		final CategoryListActivity activity;

		CategoryPagerAdapter(CategoryListActivity activity)
		{
			super();
			this.activity = activity;
		}

		@Override
		public int getCount()
		{
			return 2;
		}
	
		@Override
		public CharSequence getPageTitle(int position)
		{
			String str;
			if (LocaleUtil.RightToLeft)
				str = activity.getString(position == 0 ? R.string.tab_title_game : R.string.tab_title_app);
			else
				str = activity.getString(position == 0 ? R.string.tab_title_app : R.string.tab_title_game);
		
			// Right-to-left titles go through StringUtil.reshape before display.
			return LocaleUtil.RightToLeft ? StringUtil.reshape(str) : str;
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view;
			if (LocaleUtil.RightToLeft) {
				if (position == 0)
					view = activity.lstGameCats;
				else
					view = activity.lstAppCats;
			}
			else {
				if (position == 0)
					view = activity.lstAppCats;
				else
					view = activity.lstGameCats;
			}
		
			// The tag lets destroyItem find this page by position.
			view.setTag("v" + position);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
			if (container != null)
				container.addView(view);
		
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			View target = container.findViewWithTag("v" + position);
			if (target != null)
				container.removeView(target);
		}
	
		/**
		 * Maps 0 (apps) or 1 (games) from prepareLists to a page position; any other value gives
		 * -1.
		 */
		public int getTabIndex(int listIndex)
		{
			if (LocaleUtil.RightToLeft) {
				if (listIndex == 0)
					return CategoryListActivity.TAB_GAME;
				if (listIndex == 1)
					return CategoryListActivity.TAB_APP;
			}
			else {
				if (listIndex == 0)
					return CategoryListActivity.TAB_APP;
				if (listIndex == 1)
					return CategoryListActivity.TAB_GAME;
			}
		
			return -1;
		}
	}
	
	/**
	 * The action mode of edit mode: its title is the custom view setEditMode gives it. Closing it
	 * goes back to select mode, and a screen opened only for editing then finishes.
	 */
	static class EditCatsActionMode implements ActionMode.Callback
	{
		final CategoryListActivity activity;

		EditCatsActionMode(CategoryListActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Read before setEditMode resets the mode to MODE_SELECT.
			boolean editOnly = activity.mode == MODE_EDIT_ONLY;
			activity.setEditMode(MODE_SELECT);
			if (editOnly)
				activity.finish();
		}
	}
}
