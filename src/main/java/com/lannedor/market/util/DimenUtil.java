package com.lannedor.market.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.lannedor.market.CandoApplication;

public class DimenUtil
{
    // device screen size
    public static Point getScreenSize(Context context)
    {
        WindowManager win_manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = win_manager.getDefaultDisplay();
        Point size = null;
        // Display.getSize exists only from API 13; older devices use the deprecated width and
        // height getters.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            size = new Point();
            display.getSize(size);
        }else
        {
            size = new Point(display.getWidth(), display.getHeight());
        }        
        return size;
    }
    
    public static Point getScreenSizeInDP(Context context)
    {
    	Point v = DimenUtil.getScreenSize(context);
    	
    	// Truncates toward zero, so 1080 px at density 3.0 becomes 360 dp.
    	v.x = (int)DimenUtil.px2dp(context, v.x);
    	v.y = (int)DimenUtil.px2dp(context, v.y);
    	
    	return v;
    }
    
    /**
     * Reads the application instance rather than a passed Context, so CandoApplication.Instance
     * must be set before this is called.
     */
    public static int getDensityDPI()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager winManager = (WindowManager) CandoApplication.Instance.getSystemService(Context.WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.densityDpi;        
    }
    
    // 단말의 해상도를 기준으로 dp를 픽셀 단위로 변환
    //  dp : view에서의 dimension 단위.
    //  px : 디스플레이 단위
    public static float dp2px(Context context, float dp)
    {
    	// Scales by the display density; for example, 16 dp at density 2.0 gives 32 px.
    	float px =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    	return px;
    }
    
    // 단말의 해상도를 기준으로 픽셀을 dp 단위로 변환
    //  dp : view에서의 dimension 단위.
    //  px : 디스플레이 단위
    public static float px2dp(Context context, float px)
    {
        // Uses the default display's metrics, not the resource metrics that dp2px uses.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        display.getMetrics(metrics);        
        float dp = px / metrics.density;   
    	return dp;
    }
    
    // top of the view, summed with the tops of its parents up to the given ancestor view
    public static int getRelativeTop(View myView, View topView) {
    	int top = myView.getTop();
    	// Stops below topView, so topView's own offset is excluded. If topView is not an ancestor,
    	// the walk runs to the root. Scroll offsets are ignored.
    	while (myView.getParent() != topView && myView.getParent() instanceof View) {
    		myView = (View) myView.getParent();
    		top += myView.getTop();
    	}
    	return top;
    }

    // left of the view, summed with the lefts of its parents up to the given ancestor view
    public static int getRelativeLeft(View myView, View topView) { 
    	int left = myView.getLeft();
    	while (myView.getParent() != topView && myView.getParent() instanceof View) {
    		myView = (View) myView.getParent();
    		left += myView.getLeft();
    	}
    	return left;
    }

    // right of the view, summed with the lefts of its parents up to the given ancestor view
    public static int getRelativeRight(View myView, View topView) {
    	// The view's own right plus ancestor lefts, which equals left + width in topView's
    	// coordinates.
    	int right = myView.getRight();
    	while (myView.getParent() != topView && myView.getParent() instanceof View) {
    		myView = (View) myView.getParent();
    		right += myView.getLeft();
    	}
    	return right;
    }

    // bottom of the view, summed with the tops of its parents up to the given ancestor view
    public static int getRelativeBottom(View myView, View topView) {
    	int bottom = myView.getBottom();
    	while (myView.getParent() != topView && myView.getParent() instanceof View) {
    		myView = (View) myView.getParent();
    		bottom += myView.getTop();
    	}
    	return bottom;
    }
}
