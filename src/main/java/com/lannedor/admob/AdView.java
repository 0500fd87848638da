/*
 * Runs the banner's load cycle. scheduleLoad puts loadTask on the AdTimer, and the task builds an
 * AdRequest, fetches the ad on a worker thread, then posts back to the main-thread handler to show
 * it and schedule the next load after refreshInterval. enable and closed gate this cycle: the
 * timer resumes only while both allow it, and a result that arrives after disable or close is not
 * shown. Clicks from both kinds of ad meet in onAdClicked, which tells the listener at once and
 * fetches the AdAction on another worker thread before running it on the main thread. show and
 * hide animate and notify only when the visibility really changes.
 */
package com.lannedor.admob;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.lannedor.admob.view.AdCloseImageButton;
import com.lannedor.admob.view.AdImageView;
import com.lannedor.admob.webkit.AdWebView;

import java.util.List;

/**
 * The banner of the ad network. Once enabled it asks AdProxy for an ad of its unit, shows it by
 * its AdType (AdImageView for images, AdWebView on the cached page for Zip-Html), and asks again
 * every refresh interval on the AdTimer. The view stays gone until the first ad arrives; the close
 * button hides it for good. A click reports the click (cmd=clckEx), runs the AdAction the server
 * answers and tells the click listener.
 *
 * Optional XML attributes (namespace res-auto): unitId, refreshInterval (ms), enable, transition
 * ("fadein|downin|fadeout|downout").
 */
public class AdView extends RelativeLayout
{
	/**
	 * The placement passed is this view's unit id.
	 */
	public interface OnAdClickedListener
	{
		void onAdClicked(String placement);
	}

	/**
	 * Called from show and hide only when the visibility really changes.
	 */
	public interface VisibilityChangedListener
	{
		void OnShowed();

		void OnHide();
	}

	/**
	 * Namespace of the custom attributes that init reads.
	 */
	static final String XMLNS = "http://schemas.android.com/apk/res-auto";
	/**
	 * Delay between loads when no refreshInterval is given: 60 * 1000 = 60000 ms, one minute.
	 */
	static final long DEFAULT_REFRESH_INTERVAL = 60 * 1000;
	/**
	 * Height of the ad content, converted to pixels for the device through AdUtil.dp2px in showAd.
	 */
	static final int BANNER_HEIGHT = 50; // dp
	static final int CLOSE_BUTTON_SIZE = 24; // dp
	/**
	 * Length in ms of each show or hide animation.
	 */
	static final long TRANSITION_DURATION = 500;

	String unitId;
	boolean enable = false;
	/**
	 * Set only by close and never cleared, so once true no ad is shown again and the timer is
	 * never resumed.
	 */
	boolean closed = false;
	long refreshInterval = DEFAULT_REFRESH_INTERVAL;
	/**
	 * Transition names parsed from the XML attribute; a view built in code leaves this null, and
	 * startTransition then does nothing.
	 */
	List transitions;

	OnAdClickedListener onAdClickedListener;
	VisibilityChangedListener visibilityChangedListener;

	AdProxy proxy = new AdProxy();
	AdTimer timer = new AdTimer();
	/**
	 * Main-thread handler; the worker threads post here because views may only be changed on the
	 * main thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The ad now showing; onAdClicked reads it to report the right id and trace id.
	 */
	AdInfo adInfo;
	View adContentView;
	AdCloseImageButton closeButton;
	GestureDetector webAdGestureDetector;

	/**
	 * The request is built before the worker thread starts; only the proxy call runs on the
	 * worker.
	 */
	Runnable loadAdRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			final AdRequest request = new AdRequest(getContext(), unitId);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					final AdInfo info = proxy.getAd(request);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// A failed request keeps the ad that is showing.
							if (info != null && enable && !closed)
								showAd(info);
							// The next load is scheduled whatever the outcome, so a failed fetch
							// is retried after refreshInterval instead of ending the cycle.
							scheduleLoad(refreshInterval);
						}
					});
				}
			}, "AdCando-Load").start();
		}
	};

	/**
	 * One task object is reused; scheduleLoad changes only its delay before adding it again.
	 */
	AdTimer.Task loadTask = new AdTimer.Task(loadAdRunnable, 0);

	/**
	 * Click handler for image ads; web ads reach onAdClicked through webAdGestureDetector instead.
	 */
	OnClickListener onAdClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onAdClicked();
		}
	};

	public AdView(Context context)
	{
		super(context);
		init(context, null);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Attributes are read before the enable flag is checked at the end, so loading starts with the
	 * unit id and interval already set; a view built in code keeps unitId null until setUnitId is
	 * called.
	 */
	void init(Context context, AttributeSet attrs)
	{
		if (attrs != null)
		{
			unitId = AdUtil.fetchStringAttr(context, attrs, XMLNS, "unitId");
			refreshInterval = AdUtil.fetchLongAttr(context, attrs, XMLNS, "refreshInterval", DEFAULT_REFRESH_INTERVAL);
			transitions = AdUtil.parseTransition(AdUtil.fetchStringAttr(context, attrs, XMLNS, "transition"));
		}

		closeButton = new AdCloseImageButton(context);
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		// The close button is 24 dp square, pinned to the top right corner.
		int size = (int) AdUtil.dp2px(context, CLOSE_BUTTON_SIZE);
		LayoutParams params = new LayoutParams(size, size);
		params.addRule(ALIGN_PARENT_TOP);
		params.addRule(ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(params);
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});
		// Added first, so ad views later inserted at index 0 lie beneath it.
		addView(closeButton);

		// A web ad takes its own touches; a single tap on it is the ad click.
		webAdGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				onAdClicked();
				return false;
			}
		});

		// Hidden until the first ad arrives; show is what makes it visible.
		setVisibility(GONE);

		if (attrs != null && AdUtil.fetchBooleanAttr(context, attrs, XMLNS, "enable", false))
			setEnable(true);
	}

	public void setUnitId(String unitId)
	{
		this.unitId = unitId;
	}

	public String getUnitId()
	{
		return unitId;
	}

	/**
	 * Starts or stops asking for ads. Disabling hides the ad.
	 */
	public void setEnable(boolean enable)
	{
		// Calling setEnable(true) after close only pauses and hides, because closed takes
		// precedence over enable.
		this.enable = enable;
		if (enable && !closed)
		{
			// A delay of 0 asks for an ad at once instead of after refreshInterval.
			scheduleLoad(0);
			timer.resume();
		}
		else
		{
			timer.pause();
			hide();
		}
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setOnAdClickedListener(OnAdClickedListener listener)
	{
		onAdClickedListener = listener;
	}

	public void setOnVisibilityChanged(VisibilityChangedListener listener)
	{
		visibilityChangedListener = listener;
	}

	void scheduleLoad(long delay)
	{
		// Sets the requested delay on the shared task before it is queued.
		loadTask.runTime = delay;
		timer.addTask(loadTask);
	}

	void showAd(AdInfo info)
	{
		Log.i(AdCando.LOG_TAG, "Showing ad " + info.id + " type=" + info.type);

		View view = null;
		// Compared ignoring case; any other type is decoded as an image file.
		if (AdType.ZIP_HTML.equalsIgnoreCase(info.type))
		{
			AdWebView webView = new AdWebView(getContext());
			webView.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					webAdGestureDetector.onTouchEvent(event);
					// Returning false lets the WebView still handle the touch after the detector
					// has seen it.
					return false;
				}
			});
			// indexFilePath is a local path, so it is turned into a file URL.
			webView.loadUrl("file://" + info.indexFilePath);
			view = webView;
		}
		else
		{
			Bitmap bitmap = BitmapFactory.decodeFile(info.indexFilePath);
			// An image that fails to decode leaves view null, and the return below keeps the old
			// ad in place.
			if (bitmap != null)
			{
				AdImageView imageView = new AdImageView(getContext());
				imageView.setImageBitmap(bitmap);
				imageView.setOnClickListener(onAdClick);
				view = imageView;
			}
		}

		if (view == null)
			return;

		if (adContentView != null)
			removeView(adContentView);
		adInfo = info;
		adContentView = view;
		// Marks this as a banner ad, unlike the full-screen ad that onBackPressed looks for by
		// AdAction.TAG_AD_FULLSCREEN.
		view.setTag(AdAction.TAG_AD_NORMAL);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) AdUtil.dp2px(getContext(), BANNER_HEIGHT)));
		// below the close button
		addView(view, 0);

		show();
	}

	void onAdClicked()
	{
		// Captured before the worker starts, so a refresh that replaces adInfo during the request
		// does not change which ad is reported.
		final AdInfo info = adInfo;
		if (info == null)
			return;

		// The listener is told before the server answers, even when getAdAction later returns
		// null.
		if (onAdClickedListener != null)
			onAdClickedListener.onAdClicked(unitId);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final AdAction action = proxy.getAdAction(unitId, info.traceId, info.id);
				// Nothing runs when getAdAction gives null.
				if (action != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							action.executeAction(getContext(), AdView.this);
						}
					});
				}
			}
		}, "AdCando-Click").start();
	}

	/**
	 * The close button: the ad hides and no more ads are asked for.
	 */
	void close()
	{
		// closed is what stops setEnable and onAttachedToWindow from resuming the timer later.
		closed = true;
		timer.pause();
		hide();
	}

	void show()
	{
		// Checking the visibility first keeps the transition and OnShowed from firing on every
		// refresh.
		if (getVisibility() != VISIBLE)
		{
			setVisibility(VISIBLE);
			startTransition(true);
			if (visibilityChangedListener != null)
				visibilityChangedListener.OnShowed();
		}
	}

	void hide()
	{
		if (getVisibility() == VISIBLE)
		{
			startTransition(false);
			setVisibility(GONE);
			if (visibilityChangedListener != null)
				visibilityChangedListener.OnHide();
		}
	}

	void startTransition(boolean in)
	{
		// Example: with fadein and downin listed, showing adds alpha 0 to 1 and a slide from one
		// view height above into place, both lasting 500 ms; when neither matching name is listed
		// the set stays empty and nothing starts.
		if (transitions == null || transitions.isEmpty())
			return;

		AnimationSet set = new AnimationSet(true);
		if (transitions.contains(in ? AdTransition.FadeIn : AdTransition.FadeOut))
			set.addAnimation(in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f));
		if (transitions.contains(in ? AdTransition.DownIn : AdTransition.DownOut))
			set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, in ? -1f : 0f, Animation.RELATIVE_TO_SELF, in ? 0f : 1f));

		if (!set.getAnimations().isEmpty())
		{
			set.setDuration(TRANSITION_DURATION);
			startAnimation(set);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Resumes only when the view should be loading, so re-attaching a disabled or closed view
		// leaves the timer paused.
		if (enable && !closed)
			timer.resume();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// A detached view stops refreshing until it is attached again.
		timer.pause();
	}

	/**
	 * Removes a full-screen ad (AdAction's browse action) from the activity.
	 *
	 * @return true when one was showing, so Back is consumed
	 */
	public static boolean onBackPressed(Activity activity)
	{
		// Searches the whole window for the full-screen tag and removes the view it finds straight
		// from its parent.
		View fullAd = activity.getWindow().getDecorView().findViewWithTag(AdAction.TAG_AD_FULLSCREEN);
		if (fullAd != null && fullAd.getParent() instanceof ViewGroup)
		{
			((ViewGroup) fullAd.getParent()).removeView(fullAd);
			return true;
		}
		return false;
	}
}
