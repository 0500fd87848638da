/*
 * A ListView with a springy top edge, whose kind is chosen once at construction. On API levels
 * above FROYO it turns on platform overscroll and limits the vertical pull to a distance scaled by
 * screen density. On older devices it makes the pull by hand: while the first item is visible,
 * drags change the top padding of the first row's top_layer view, and on release the padding
 * animates back to the rest value. That path needs setFirstRow before any touch, because
 * resetHeader uses firstRow. The scroll listener it registers does nothing.
 */
package com.seldevik.item;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lannedor.market.R;

public class SpringyList extends ListView implements AbsListView.OnScrollListener
{
    /**
     * In dp; at density 1.5 this gives (int)(57 * 1.5) = 85 px of overscroll.
     */
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 57;
    /**
     * Pixels of padding added or removed for each historical touch sample.
     */
    private static final int SPACE = 2;
    
    View firstRow;
    int lastHeight = -1;
    int lastTop = -1;
    boolean overScrollEnable = false;
    
    private int mMaxYOverscrollDistance;
    
    public SpringyList(Context context)
    {
        super(context);
        init();
    }
    
    public SpringyList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    public SpringyList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init()
    {
        setOnScrollListener(this);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            initBounceListView();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The manual padding effect runs only when platform overscroll is off.
        if (!overScrollEnable)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_UP:
                    resetHeader();
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    // Padding changes apply only while the list is at its top; anywhere else the
                    // list scrolls as usual.
                    if (getFirstVisiblePosition() == 0)
                    {
                        return applyHeaderPadding(event);
                    }
                }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
    
    private boolean applyHeaderPadding(MotionEvent ev)
    {
        final int historySize = ev.getHistorySize();
        // Two historical samples are needed to tell the direction of the drag; with fewer, the
        // event goes to the list unchanged.
        if (historySize < 2)
            return super.onTouchEvent(ev);
        // Compares the last two samples; a Y that did not increase means the finger is moving up.
        if (ev.getHistoricalY(historySize - 1) <= ev.getHistoricalY(historySize - 2))
        {
            // swipe is going up: shrink the header padding and consume the event
            for (int i = 0; i < historySize; i++)
            {
                if (firstRow != null)
                {
                    if (firstRow.getPaddingTop() > 0)
                        firstRow.setPadding(firstRow.getPaddingLeft(), firstRow.getPaddingTop() - SPACE, firstRow.getPaddingRight(), firstRow.getPaddingBottom());
                }
            }
            
            return true;
        }
        else
        {
            // A downward drag adds SPACE for each sample, for example 5 samples add 10 px, and the
            // event still reaches the list.
            for (int i = 0; i < historySize; i++)
            {
                if (firstRow != null)
                    firstRow.setPadding(firstRow.getPaddingLeft(), firstRow.getPaddingTop() + SPACE, firstRow.getPaddingRight(), firstRow.getPaddingBottom());
            }
            return super.onTouchEvent(ev);
        }
    }
    
    private void resetHeader()
    {
        final int top = firstRow.getPaddingTop();
        // Distance back to the rest padding; with top 40 and lastTop 0 the gap is 40, so at
        // interpolated time 0.5 the padding is 20.
        final int gap = (top - lastTop);
        
        Animation anim = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                float px = (interpolatedTime * gap);
                firstRow.setPadding(firstRow.getPaddingLeft(), (int)(top - px), firstRow.getPaddingRight(), firstRow.getPaddingBottom());
            }
        };
        // The overshoot interpolator goes past 1.0 near the end, so the padding dips briefly below
        // lastTop before it settles.
        anim.setInterpolator(new OvershootInterpolator(1.0f));
        anim.setDuration(700);
        firstRow.startAnimation(anim);
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }
    
    public void setFirstRow(View row)
    {
        if (!overScrollEnable)
        {
            // Padding changes go to the row's top_layer child, while the rest padding used by
            // resetHeader is read from the row itself.
            this.firstRow = row.findViewById(R.id.top_layer);
            lastHeight = row.getHeight();
            lastTop = row.getPaddingTop();
        }
    }
    
    /***
     * This will enable the bounce effects in Android 2.3+ systems
     */
    private void initBounceListView()
    {
        overScrollEnable = true;
        //get the density of the screen and do some maths with it on the max overscroll distance
        //variable so that you get similar behaviors no matter what the screen size
        
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final float density = metrics.density;
        
        // Converts the dp constant to pixels so the pull distance looks the same on every screen
        // density.
        mMaxYOverscrollDistance = (int)(density * MAX_Y_OVERSCROLL_DISTANCE);
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }
    
    /**
     * The caller's vertical overscroll limit is replaced with the density-scaled distance; every
     * other argument is passed through unchanged.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        //replace the incoming maxOverScrollY with our own custom variable mMaxYOverscrollDistance
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
    }
}
