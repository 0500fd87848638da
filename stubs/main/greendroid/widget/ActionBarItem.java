package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for GreenDroid's greendroid.widget.ActionBarItem (GreenDroid is not served): an item
 * of the action bar with an id, a drawable and the view that shows it.
 */
public abstract class ActionBarItem {

	/** The built-in item kinds that ActionBar.newActionBarItem(Type) knows. */
	public enum Type {
		Refresh
	}

	protected Context mContext;
	protected Drawable mDrawable;
	private View mItemView;
	private int mItemId;

	void setActionBar(ActionBar actionBar) {
		mContext = actionBar.getContext();
	}

	public ActionBarItem setDrawable(Drawable drawable) {
		mDrawable = drawable;
		if (mItemView != null) {
			onDrawableChanged();
		}
		return this;
	}

	public View getItemView() {
		if (mItemView == null) {
			mItemView = createItemView();
			onDrawableChanged();
		}
		return mItemView;
	}

	protected abstract View createItemView();

	protected void onDrawableChanged() {
	}

	/** Called when the item's view is clicked, before the activity hears of it. */
	protected void onItemClicked() {
	}

	void setItemId(int itemId) {
		mItemId = itemId;
	}

	public int getItemId() {
		return mItemId;
	}
}
