package greendroid.widget;

import android.view.View;
import android.widget.ImageButton;

/**
 * Stand-in for GreenDroid's greendroid.widget.NormalActionBarItem (GreenDroid is not served): an
 * action bar item shown as an image button.
 */
public class NormalActionBarItem extends ActionBarItem {

	@Override
	protected View createItemView() {
		ImageButton button = new ImageButton(mContext);
		button.setBackgroundDrawable(null);
		return button;
	}

	@Override
	protected void onDrawableChanged() {
		((ImageButton) getItemView()).setImageDrawable(mDrawable);
	}
}
