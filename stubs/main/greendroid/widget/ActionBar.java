/*
 * Builds a horizontal bar holding a borderless home button, a title that fills the free width, and
 * each added item's view. Clicks reach the one OnActionBarListener, as HOME_ITEM for the home
 * button or as the item's index in adding order.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GreenDroid's greendroid.widget.ActionBar (GreenDroid is not served): a horizontal
 * bar with a home button, a title and the added items. Clicks on the home button and on the items
 * go to the OnActionBarListener, the home button as HOME_ITEM. The home button is described as
 * "home", each item by its id's name.
 */
public class ActionBar extends LinearLayout {

	public interface OnActionBarListener {
		int HOME_ITEM = -1;

		void onActionBarItemClicked(int position);
	}

	private final ImageButton mHomeButton;
	private final TextView mTitleView;
	private final List<ActionBarItem> mItems = new ArrayList<ActionBarItem>();
	private OnActionBarListener mOnActionBarListener;

	public ActionBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mHomeButton = new ImageButton(context);
		mHomeButton.setBackgroundDrawable(null);
		mHomeButton.setContentDescription("home");
		mHomeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnActionBarListener != null) {
					mOnActionBarListener.onActionBarItemClicked(OnActionBarListener.HOME_ITEM);
				}
			}
		});
		addView(mHomeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mTitleView = new TextView(context);
		mTitleView.setSingleLine();
		addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setOnActionBarListener(OnActionBarListener listener) {
		mOnActionBarListener = listener;
	}

	public ActionBarItem newActionBarItem(Class<? extends ActionBarItem> klass) {
		try {
			ActionBarItem item = klass.newInstance();
			item.setActionBar(this);
			return item;
		} catch (Exception e) {
			throw new IllegalArgumentException("The given klass must have a default constructor");
		}
	}

	public ActionBarItem newActionBarItem(ActionBarItem.Type type) {
		if (type == ActionBarItem.Type.Refresh) {
			return newActionBarItem(LoaderActionBarItem.class).setDrawable(
					getResources().getDrawable(android.R.drawable.ic_menu_rotate));
		}
		return null;
	}

	public ActionBarItem addItem(ActionBarItem item, int itemId) {
		item.setItemId(itemId);
		final View itemView = item.getItemView();
		// getResourceEntryName throws Resources.NotFoundException for an id that is not a
		// resource, so itemId must come from R.
		itemView.setContentDescription(getResources().getResourceEntryName(itemId));
		final int position = mItems.size();
		itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionBarItem clicked = mItems.get(position);
				clicked.onItemClicked();
				if (mOnActionBarListener != null) {
					mOnActionBarListener.onActionBarItemClicked(position);
				}
			}
		});
		mItems.add(item);
		addView(itemView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return item;
	}

	public ActionBarItem getItem(int position) {
		return mItems.get(position);
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	/**
	 * Sets the title's typeface and its text size in pixels.
	 */
	public void setTypeface(Typeface typeface, int size) {
		mTitleView.setTypeface(typeface);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public ImageButton getHomeButton() {
		return mHomeButton;
	}

	public TextView getTitleView() {
		return mTitleView;
	}
}
