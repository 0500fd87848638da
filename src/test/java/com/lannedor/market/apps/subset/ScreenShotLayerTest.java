/*
 * Inflates a ScreenShotLayer and prepares it with a list of bitmaps that is still empty. Its page
 * must show the loading spinner until a bitmap is added to that same list. After that, the page
 * must show that exact bitmap and hide the spinner.
 */
package com.lannedor.market.apps.subset;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lannedor.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotLayerTest {

	/** A page whose screenshot has not come yet shows the spinner, without holding the UI thread, until it comes. */
	@Test
	public void laterScreenshotFillsItsPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScreenShotLayer layer = (ScreenShotLayer) LayoutInflater.from(activity).inflate(R.layout.image_pager, null);
		ArrayList<Bitmap> images = new ArrayList<>();
		layer.prepare(images, 1);
		activity.setContentView(layer);
		// Five seconds of looper time pass with no bitmap, and the spinner must still be showing.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		View page = ((ViewPager) layer.findViewById(R.id.pager)).getChildAt(0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.loading).getVisibility());

		Bitmap shot = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
		images.add(shot);
		// Two seconds of looper time are enough for the layer to pick up the bitmap added to the
		// list it was given.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertSame(shot, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.image)).getDrawable()).getBitmap());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.loading).getVisibility());
	}
}
