/*
 * A pop-up list of menu items built on Popup: the constructor inflates a layout whose ListView
 * shows the adapter's rows, and setAdapter binds the adapter. Each show method measures the
 * content, picks a screen position beside an anchor, shortens the list when space runs out, shows
 * the window and plays a staggered row-in animation. The reverse field, set by each show, records
 * that the list opened upward and steers both row animations. dismiss plays a row-out animation
 * and closes the window through dismiss0 only when that animation ends; a row click is reported as
 * a selection, then dismisses.
 */
package com.seldevik.v4.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lannedor.market.R;
import com.lannedor.util.AnimationListenerAdapter;

public class PopupMenu
	extends Popup
	implements AdapterView.OnItemClickListener
{
	private View mRootView;
	private ListView itemList;
	private LayoutInflater inflater;
	private BaseAdapter adapter;
	boolean reverse;
	
	AdapterView.OnItemSelectedListener listener;
	
	public PopupMenu(Context context) {
		super(context);
		
		inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// The default layout is inflated at once, so itemList exists before setAdapter is called.
		setRootViewId(R.layout.v4_menu);
	}
	
	/**
	 * Hook to inflate view and assigning views
	 * @param id
	 */
	public void setRootViewId(int id)
	{	
		// The layout must contain a ListView with id items; each call replaces the content view
		// and the list, so an adapter set earlier has to be set again.
		mRootView	= inflater.inflate(id, null);
		itemList = (ListView) mRootView.findViewById(R.id.items);
		itemList.setOnItemClickListener(this);
		
		setContentView(mRootView);
		
		itemList.setSmoothScrollbarEnabled(true);
		itemList.setVerticalScrollBarEnabled(false);
		// A cache color hint of 0 (transparent) lets the popup background show through while
		// scrolling.
		itemList.setCacheColorHint(0);
		itemList.setVerticalFadingEdgeEnabled(true);
		itemList.setFadingEdgeLength(20);
	}
	
	public void setAdapter(BaseAdapter adapter)
	{
		this.adapter = adapter;
		itemList.setAdapter(adapter);
	}
	
	/**
	 * Show quickaction popup. Popup is automatically positioned, according to anchor's position.
	 * 
	 * @param anchor
	 */
	public void show(View anchor)
	{	
		preShow();
		int[] location 		= new int[2];
		
		anchor.getLocationOnScreen(location);
	
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] 
		    + anchor.getHeight());
    
		// The root is measured at its natural size so its width and height can be compared with
		// the space around the anchor.
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int rootHeight 			= mRootView.getMeasuredHeight();
        int rootWidth			= mRootView.getMeasuredWidth();
     
    	int screenWidth 		= mWindowManager.getDefaultDisplay().getWidth();
    	int screenHeight 		= mWindowManager.getDefaultDisplay().getHeight();
    	int xPos, yPos;
        
        // If the popup would overflow to the right, it is right-aligned with the anchor: screen
        // 480, anchor at 300 with width 100, popup 250 gives x 150 and a right edge at 400.
        // Otherwise a wider anchor centers the popup and a narrower one left-aligns it.
        if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
		} else {
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}
        
        // dyTop and dyBottom are the free pixels above and below the anchor; reverse is true only
        // when above is strictly larger, so a tie opens downward.
        int dyTop 			= anchorRect.top;
        int dyBottom		= screenHeight - anchorRect.bottom;
                
        reverse 	= dyTop > dyBottom;
        
        if(reverse) {
        	// Too tall for the space above: the popup is pinned at y 15 and the list shrinks to
        	// the space above minus the anchor height; that height stays in the list's layout
        	// params for later shows.
        	if (rootHeight > dyTop) {
        		yPos 				= 15;
        		ViewGroup.LayoutParams l 	= itemList.getLayoutParams();
        		l.height 			= dyTop - anchor.getHeight();
        	} else {
        		// Fits above: its bottom edge meets the anchor's top.
        		yPos = anchorRect.top - rootHeight;
        	}
        }
        else {
        	// Opens downward from the anchor's bottom, with the list cut to the space below when
        	// it would run past the screen.
        	yPos = anchorRect.bottom;
            if (rootHeight > dyBottom) {
                ViewGroup.LayoutParams l 	= itemList.getLayoutParams();
                l.height 			= dyBottom;
            }
        }
        
        // With NO_GRAVITY, xPos and yPos are offsets from the top-left corner.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        
        startRowAnimation(itemList);
	}
	
	/**
	 * Anchors to a zero-height strip along the screen's bottom edge, with x fixed at 10.
	 */
	public void showFromBottom(View parent)
	{
		preShow();
		
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
    	int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
    	
    	Rect anchorRect = new Rect(0, screenHeight, screenWidth, screenHeight);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int rootHeight 			= mRootView.getMeasuredHeight();
        int rootWidth			= mRootView.getMeasuredWidth();
     
    	int xPos, yPos;
        
        xPos = 10;
        
        // dyTop equals the screen height and dyBottom is 0, so reverse is true whenever the screen
        // height is positive. The list then opens upward flush with the bottom, or, if taller than
        // the screen, is pinned at y 15 and cut to the screen height minus 10.
        int dyTop 			= anchorRect.top;
        int dyBottom		= screenHeight - anchorRect.bottom;
                
        reverse 	= dyTop > dyBottom;
        
        if(reverse) {
        	if (rootHeight > dyTop) {
        		yPos 				= 15;
        		ViewGroup.LayoutParams l 	= itemList.getLayoutParams();
        		l.height 			= dyTop - 10;
        	} else {
        		yPos = anchorRect.top - rootHeight;
        	}
        }
        else {
        	yPos = anchorRect.bottom;
            if (rootHeight > dyBottom) {
                ViewGroup.LayoutParams l 	= itemList.getLayoutParams();
                l.height 			= dyBottom;
            }
        }
        
        mWindow.showAtLocation(parent, Gravity.NO_GRAVITY, xPos, yPos);
        
        startRowAnimation(itemList);
	}
	
	/**
	 * Rows fade in over 50 ms while each slides for 100 ms from 200 px beyond the list's top
	 * (downward opening) or its bottom (upward opening).
	 */
	public void startRowAnimation(ListView list)
	{
		AnimationSet set = new AnimationSet(true);

		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(50);
		set.addAnimation(alpha);
		
		TranslateAnimation translate;
		if(!reverse)
			translate = new TranslateAnimation(0, 0, list.getTop() - 200,0);
		else translate = new TranslateAnimation(0, 0, list.getBottom() + 200,0);
		
		translate.setDuration(100);
		translate.setInterpolator(AnimationUtils.loadInterpolator(mContext,android.R.anim.accelerate_interpolator));
		set.addAnimation(translate);

		set.setFillAfter(true);
		// Delay 0.5 starts each row half an animation after the previous one; order 1 is reverse
		// order, so an upward list animates its bottom rows, nearest the anchor, first.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		if(reverse)
			controller.setOrder(1);
		
		// Clears any listener set by rowBackAnimation, so the end of this opening animation does
		// not close the window.
		list.setLayoutAnimationListener(null);
		list.setLayoutAnimation(controller);		
		list.startLayoutAnimation();
	}
	
	/**
	 * Show popup below or above the combo box, as wide as the combo box.
	 * @param parent
	 */
	public void show(ComboBox parent)
	{
		preShow();
		
		// The window width is fixed to the combo box width.
		mWindow.setWidth(parent.getWidth());
		
		int xPos, yPos;
		
		int[] location 		= new int[2];
		parent.getLocationOnScreen(location);
		Rect anchorRect 	= new Rect(location[0], location[1], location[0] + parent.getWidth(), location[1]
		    + parent.getHeight());
    
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int rootHeight 		= mRootView.getMeasuredHeight();
        int rootWidth		= mRootView.getMeasuredWidth();
     
    	int screenWidth 	= mWindowManager.getDefaultDisplay().getWidth();
    	int screenHeight 	= mWindowManager.getDefaultDisplay().getHeight();
        
    	// Padding is removed so the rows fill the combo-width window.
    	itemList.setPadding(0, 0, 0, 0);
    	
        if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos 		= anchorRect.left - (rootWidth-parent.getWidth());
		} else {
			if (parent.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth/2);
			} else {
				xPos = anchorRect.left;
			}
		}
        
        int dyTop 			= anchorRect.top;
        int dyBottom		= screenHeight - anchorRect.bottom;
                
        reverse 	= dyTop > dyBottom;
        
        if(reverse) {
        	if (rootHeight > dyTop) {
        		yPos 				= 15;
        		ViewGroup.LayoutParams l 	= itemList.getLayoutParams();
        		l.height 			= dyTop - parent.getHeight();
        	} else {
        		yPos = anchorRect.top - rootHeight;
        		// Fits above: the popup is moved down by half the combo height so it ends at the
        		// combo's middle; top 600, height 40 and popup 300 give y 320 and a bottom edge at
        		// 620.
        		yPos += parent.getHeight()/2;
        	}
        }
        else {
        	yPos = anchorRect.bottom;
            if (rootHeight > dyBottom) {
                ViewGroup.LayoutParams l 	= itemList.getLayoutParams();
                l.height 			= dyBottom;
            }
        }        
        mWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], yPos);
        startRowAnimation(itemList);
	}
	
	/**
	 * Mirror of startRowAnimation: rows fade out and slide 200 px past the list's top or bottom,
	 * and the order is chosen so the rows farthest from the anchor leave first.
	 */
	public void rowBackAnimation(ListView list)
	{
		AnimationSet set = new AnimationSet(true);

		AlphaAnimation translate = new AlphaAnimation(1.0f,0.0f);
		translate.setDuration(50);
		set.addAnimation(translate);

		TranslateAnimation scale; 
		if(!reverse)
			scale = new TranslateAnimation(0, 0, 0,list.getTop() - 200);
		else scale = new TranslateAnimation(0, 0, 0,list.getBottom() + 200);
		
		scale.setDuration(100);
		scale.setInterpolator(AnimationUtils.loadInterpolator(mContext,android.R.anim.accelerate_interpolator));
		set.addAnimation(scale);

		set.setFillAfter(true);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		if(!reverse)
			controller.setOrder(1);
		
		// The window closes only when the whole layout animation ends, through dismiss0.
		list.setLayoutAnimationListener(new AnimationListenerAdapter()
		{
			public void onAnimationEnd(Animation animation)
			{
				System.out.println("animation end");
				dismiss0();
			}
		});
		list.setLayoutAnimation(controller);
		list.startLayoutAnimation();
	}
	
	/**
	 * Bypasses the animated override and calls Popup's own dismiss.
	 */
	private void dismiss0() {
		super.dismiss();
	}
	
	/**
	 * Every dismiss call, including the one from onItemClick, animates the rows out first; the
	 * window stays open until that animation finishes.
	 */
	public void dismiss()
	{		
		rowBackAnimation(itemList);
	}

	public void setListener(AdapterView.OnItemSelectedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * A click is reported as onItemSelected; this class never sends onNothingSelected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		if(listener != null)
			listener.onItemSelected(parent, view, position, id);
		dismiss();
	}
}
