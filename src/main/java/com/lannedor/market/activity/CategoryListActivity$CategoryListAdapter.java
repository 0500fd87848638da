package com.lannedor.market.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.market.MainActivity4;
import com.lannedor.market.R;
import com.lannedor.market.model.CategoryModel;
import com.lannedor.market.provider.DataProvider$OnDataProvidedListener;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one category list. The row whose id equals selectedCatId is highlighted, and in select
 * mode checkboxes add or remove categories from home.
 */
class CategoryListActivity$CategoryListAdapter extends BaseAdapter
{
	final CategoryListActivity activity;
	
	Context context;
	ListView listview;
	List cats;
	int selectedCatId;
	
	boolean selectMode = false;
	/**
	 * Every holder ever created is kept here, so mode changes and add/remove results reach rows
	 * already on screen.
	 */
	List listHolders = new ArrayList();

	public CategoryListActivity$CategoryListAdapter(CategoryListActivity activity, Context context, ListView listview,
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
		
		for (CategoryListActivity$CategoryListAdapter$CategoryItemHolder holder : (List<CategoryListActivity$CategoryListAdapter$CategoryItemHolder>) listHolders) {
			// The listener is detached while the checked state is synced; otherwise setChecked
			// would send add or remove requests.
			holder.chkSelected.setOnCheckedChangeListener(null);
			holder.chkSelected.setChecked(holder.model.selected);
			holder.chkSelected.setOnCheckedChangeListener(onCheckChanged);
			// Categories 1 and 2 never get a checkbox.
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
		// The item id is the category id, not the position.
		return ((CategoryModel) cats.get(position)).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CategoryListActivity$CategoryListAdapter$CategoryItemHolder holder;
		
		if (convertView != null && convertView.getTag() != null &&
				convertView.getTag() instanceof CategoryListActivity$CategoryListAdapter$CategoryItemHolder)
			holder = (CategoryListActivity$CategoryListAdapter$CategoryItemHolder) convertView.getTag();
		else {
			holder = new CategoryListActivity$CategoryListAdapter$CategoryItemHolder(CategoryListActivity$CategoryListAdapter.this);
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
		// Rebinding happens only when the holder's category changes. Text color, checkbox state
		// and visibility keep their earlier values for the same id.
		if (holder.model == null || holder.model.id != cat.id) {
			holder.model = cat;
			holder.txtTitle.setText(cat.displayTitle);
			// The current category is drawn red.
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
		
		// The background is set on every call, because a reused row can land on a position with
		// different parity.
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
				button.setOnCheckedChangeListener(null);
				button.setChecked(false);
				button.setOnCheckedChangeListener(onCheckChanged);
			}
			else if (isChecked) {
				CategoryListActivity$CategoryListAdapter$CategoryItemHolder holder = (CategoryListActivity$CategoryListAdapter$CategoryItemHolder) button.getTag();
				// The model's selected flag and the quota change only when the provider reports
				// success in onAddRemoveCategorySet.
				activity.dataProvider.addCategoryToHome(holder.model.id, onAddRemoveCategorySet);
			}
			else {
				CategoryListActivity$CategoryListAdapter$CategoryItemHolder holder = (CategoryListActivity$CategoryListAdapter$CategoryItemHolder) button.getTag();
				activity.dataProvider.removeCategoryFromHome(holder.model.id, onAddRemoveCategorySet);
			}
		}
	};
	
	DataProvider$OnDataProvidedListener onAddRemoveCategorySet =
			new DataProvider$OnDataProvidedListener() {
		@Override
		public void onFinish(Object... params)
		{
			// params holds the requested state, the category id and the success flag, in that
			// order.
			boolean selected = (Boolean) params[0];
			int catId = (Integer) params[1];
			boolean resBool = (Boolean) params[2];
			
			if (resBool) {
				for (int i = 0; i < listHolders.size(); i++)
					if (((CategoryListActivity$CategoryListAdapter$CategoryItemHolder) listHolders.get(i)).model.id == catId) {
						((CategoryListActivity$CategoryListAdapter$CategoryItemHolder) listHolders.get(i)).model.selected = selected;
					}
				// Adding uses one slot of the quota; removing frees one.
				activity.addListQuota += selected ? -1 : 1;
				MainActivity4.shouldRefresh = true;
			}
		}
	};
}
