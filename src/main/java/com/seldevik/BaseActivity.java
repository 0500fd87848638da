package com.seldevik;

import android.app.Activity;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lannedor.market.R;

import greendroid.app.GDApplication;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

import java.util.Random;

/**
 * Base of the old screens, in the manner of GreenDroid's GDActivity: an action bar above a frame
 * that holds the screen's layout. The home button opens the application's home activity, or goes
 * back when the screen was opened with a CALLER extra.
 */
public class BaseActivity extends Activity implements ActionBar.OnActionBarListener {

	/** Enter and exit animations randomAnimation picks from. */
	private static final int[][] ANIMATIONS = {
			{ R.anim.enter_scalein, R.anim.exit_slideout },
			{ R.anim.fade_in, R.anim.fade_out },
			{ R.anim.left_in, R.anim.right_out },
			{ R.anim.right_in, R.anim.left_out } };

	/** A fling shorter than this many dip is not a gesture. */
	private static final int SWIPE_MIN_DISTANCE = 120;

	private static final Random random = new Random();

	private ActionBar actionBar;

	private FrameLayout contentView;

	public void setActionBarContentView(int resID) {
		LayoutInflater.from(this).inflate(resID, getContentView());
	}

	public ActionBar getActionBar_2() {
		ensureLayout();
		return actionBar;
	}

	public FrameLayout getContentView() {
		ensureLayout();
		return contentView;
	}

	private void ensureLayout() {
		if (contentView == null) {
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			actionBar = new ActionBar(this);
			actionBar.setOnActionBarListener(this);
			root.addView(actionBar, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contentView = new FrameLayout(this);
			root.addView(contentView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			setContentView(root);
		}
	}

	public ActionBarItem addActionBarItem(ActionBarItem item, int itemId) {
		return getActionBar_2().addItem(item, itemId);
	}

	public ActionBarItem addActionBarItem(ActionBarItem.Type type, int itemId) {
		return addActionBarItem(getActionBar_2().newActionBarItem(type), itemId);
	}

	/**
	 * Called when an action bar item other than the home button is clicked.
	 *
	 * @return true when the click was handled.
	 */
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}

	@Override
	public void onActionBarItemClicked(int position) {
		if (position == HOME_ITEM) {
			goHome();
		} else {
			onHandleActionBarItemClick(getActionBar_2().getItem(position), position);
		}
	}

	private void goHome() {
		if (getIntent().getStringExtra("CALLER") != null) {
			finish();
			return;
		}
		Class<?> home = ((GDApplication) getApplication()).getHomeActivityClass();
		if (home != null && !home.equals(getClass())) {
			Intent intent = new Intent(this, home);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * A horizontal fling over the content does what the home button does.
	 */
	protected void initGesture() {
		final float minDistance = SWIPE_MIN_DISTANCE * getResources().getDisplayMetrics().density;
		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 != null && Math.abs(e2.getX() - e1.getX()) > minDistance
						&& Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
					goHome();
					return true;
				}
				return false;
			}
		});
		getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
	}

	/**
	 * Shows this screen with a transition picked at random.
	 */
	protected void randomAnimation() {
		int[] animation = ANIMATIONS[random.nextInt(ANIMATIONS.length)];
		overridePendingTransition(this, animation[0], animation[1]);
	}

	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		activity.overridePendingTransition(enterAnim, exitAnim);
	}
}
