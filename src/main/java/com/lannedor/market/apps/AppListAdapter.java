/*
 * Shows a flat list of packages two per row, with the left cell taking even package indexes and
 * the right cell odd ones. getView fills a new or recycled row, starts an icon load for any
 * package without a logo, and animates rows that appear below anything shown so far. boundModels
 * records which package each cell shows now, so an icon load that finishes after its cell was
 * rebound leaves the cell alone. Cell taps go to the listener given by setListener, which must
 * also supply the list before getView runs.
 */
package com.lannedor.market.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lannedor.image.ImageLoader;
import com.lannedor.image.ImageLoadingListener;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.seldevik.item.ItemCell;
import com.seldevik.item.ItemRow;
import com.seldevik.item.SpringyList;
import com.seldevik.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AppListAdapter extends BaseAdapter implements
		ItemCell.ItemClickListener {

	int category;
	/**
	 * Highest last-visible list position seen so far; rows at or above it are not animated again.
	 */
	int lastVisited = 0;

	protected List<PackageModel> packages = new ArrayList<PackageModel>();
	// The package each cell currently shows.
	private final Map<ItemCell, PackageModel> boundModels = new WeakHashMap<ItemCell, PackageModel>();
	protected String title;
	protected ImageLoader imageLoader;
	protected int itemColor;
	protected LayoutInflater inflater;
	protected Context context;

	ListView list;
	AdapterView.OnItemClickListener listener;

	public AppListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		this.itemColor = ColorUtils.getColor(R.color.app_color);
		this.itemColor = ColorUtils.lightenColor(itemColor, .7f);
	}

	public AppListAdapter(Context context, int category, String titel) {
		this(context);
		this.setCategory(category);
		this.title = titel;
	}

	@Override
	public int getCount() {
		// Rows needed for all packages, rounding up: 5 packages give (5 + 1) / 2 = 3 rows, the
		// last with only a left cell. The integer division already drops the remainder, and an
		// empty list gives 0.
		return packages.size() == 0 ? 0 : (int) Math
				.floor((packages.size() + 1) / 2);
	}

	@Override
	public PackageModel getItem(int i) {
		// Takes a package index, not a row index; row p uses packages 2p and 2p + 1.
		return packages.get(i);
	}

	@Override
	public long getItemId(int i) {
		// An index past the end of the packages yields 0 instead of throwing.
		return i >= packages.size() ? 0 : getItem(i).getId();
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {

		ItemRow row;

		if (convert == null) {
			// Only newly inflated rows are prepared; a recycled row was prepared when it was first
			// made.
			row = (ItemRow) inflater.inflate(R.layout.item_row, null);
			row.prepare();

		} else
			row = (ItemRow) convert;

		if (position == 0 && parent instanceof SpringyList)
			((SpringyList) parent).setFirstRow(row);

		row.findViewById(R.id.top_layer).setPadding(0, 0, 0, 0);

		prepareLeft(position, row);
		prepareRight(position, row);

		// animate initial items
		int visibleCount = row.getHeight() > 0 ? list.getHeight()
				/ row.getHeight() - 1 : 4;
		int first = list.getFirstVisiblePosition();
		int last = first + visibleCount;

		if (lastVisited < list.getLastVisiblePosition())
			lastVisited = list.getLastVisiblePosition();

		// A row animates only if it lies past the estimated screen and past every position seen
		// before, so scrolling back up shows earlier rows without animating them again.
		if (position > last && position > lastVisited) {
			row.animateAfter(50);
		}

		return row;
	}

	/**
	 * Row p always has package 2p, because getCount never returns a row whose left index is past
	 * the end.
	 */
	private void prepareLeft(int position, ItemRow row) {
		ItemCell leftPane = row.getLeftCell();
		leftPane.setItemClickListener(this);

		PackageModel model = getItem(position * 2);
		leftPane.setItemColor(itemColor);
		leftPane.initialize(model);
		leftPane.setIndex(position * 2);
		boundModels.put(leftPane, model);

		// Shows the default logo until the icon arrives; LoadListener then stores it on the model
		// so later binds use it directly.
		if (model.getLogo() == null) {
			leftPane.setLogo(R.drawable.logo);
			imageLoader.loadIcon(context, model.getId(), model.getNamespace(),
					model.getVersionCode(), new LoadListener(model, leftPane));
		} else
			leftPane.setLogo(model.getLogo());

	}

	private void prepareRight(int position, ItemRow row) {
		ItemCell rightPane = row.getRightCell();
		// The right cell is filled only if package 2p + 1 exists: with 5 packages, row 2 checks 5
		// < 5 and hides it.
		if (position * 2 + 1 < packages.size()) {
			rightPane.setVisibility(View.VISIBLE);
			rightPane.setItemClickListener(this);

			PackageModel rightModel = getItem(position * 2 + 1);
			rightPane.setItemColor(itemColor);
			rightPane.initialize(rightModel);
			rightPane.setIndex(position * 2 + 1);
			boundModels.put(rightPane, rightModel);

			if (rightModel.getLogo() == null) {
				rightPane.setLogo(R.drawable.logo);
				imageLoader.loadIcon(context, rightModel.getId(),
						rightModel.getNamespace(), rightModel.getVersionCode(),
						new LoadListener(rightModel, rightPane));
			} else
				rightPane.setLogo(rightModel.getLogo());
		} else {
			// INVISIBLE keeps the cell's space in the layout. Removing its binding stops a pending
			// icon load from drawing on the hidden cell.
			rightPane.setVisibility(View.INVISIBLE);
			boundModels.remove(rightPane);
		}
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public AppListAdapter setListener(ListView list,
			AdapterView.OnItemClickListener listener) {
		this.listener = listener;
		this.list = list;
		return this;
	}

	@Override
	public void onClick(View tapped, int index, boolean first) {

		// The listener gets the package index as position and the row (index / 2) as id; cell 5
		// reports position 5 and id 2.
		int id = index / 2;

		if (listener != null)
			listener.onItemClick(list, tapped, index, id);
	}

	/**
	 * Ties one icon request to the package it was made for and the cell that showed that package
	 * at the time.
	 */
	protected class LoadListener extends ImageLoadingListener {

		PackageModel model;
		ItemCell item;

		public LoadListener(PackageModel model, ItemCell item) {
			this.model = model;
			this.item = item;
		}

		@Override
		public void onLoadingComplete(Bitmap loaded) {
			// Stored on the model as well as on the cell, so the bitmap is reused when the row is
			// bound again. The cell only gets it if it still shows this package.
			model.setLogo(loaded);
			if (boundModels.get(item) == model)
				item.setLogo(loaded);
		}
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getCategory() {
		return this.category;
	}

	public void append(List<PackageModel> result) {
		if (result != null)
			packages.addAll(result);
	}

	public List<PackageModel> getPackages() {
		return packages;
	}

	public String getTitle() {
		return title;
	}

	public void clear() {
		if (packages != null)
			packages.clear();
	}

}
