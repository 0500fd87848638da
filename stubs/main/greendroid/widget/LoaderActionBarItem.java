package greendroid.widget;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * Stand-in for GreenDroid's greendroid.widget.LoaderActionBarItem (GreenDroid is not served): an
 * action bar item that turns into a spinning progress bar while it is loading. A click starts the
 * loading state; the activity ends it with setLoading(false).
 */
public class LoaderActionBarItem extends ActionBarItem {

	private ImageButton mButton;
	private ProgressBar mProgressBar;
	private boolean mLoading;

	@Override
	protected View createItemView() {
		FrameLayout frame = new FrameLayout(mContext);
		mButton = new ImageButton(mContext);
		mButton.setBackgroundDrawable(null);
		mButton.setClickable(false);
		mButton.setFocusable(false);
		mProgressBar = new ProgressBar(mContext);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.GONE);
		frame.addView(mButton);
		frame.addView(mProgressBar);
		return frame;
	}

	@Override
	protected void onDrawableChanged() {
		getItemView();
		mButton.setImageDrawable(mDrawable);
	}

	@Override
	protected void onItemClicked() {
		setLoading(true);
	}

	public void setLoading(boolean loading) {
		if (loading != mLoading) {
			mLoading = loading;
			getItemView();
			mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
			mButton.setVisibility(loading ? View.GONE : View.VISIBLE);
		}
	}
}
