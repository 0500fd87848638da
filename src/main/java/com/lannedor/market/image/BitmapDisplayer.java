package com.lannedor.market.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

/**
 * The two-argument displayer the code was written for, on universal-image-loader 1.8.6's
 * BitmapDisplayer: the loader's three-argument call hands the bitmap to display(Bitmap, ImageView).
 * Pass an instance wherever a 1.8.6 displayer is expected.
 */
public abstract class BitmapDisplayer implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {

	/**
	 * Shows the bitmap and returns the one that is shown.
	 */
	public abstract Bitmap display(Bitmap bitmap, ImageView imageView);

	/**
	 * Shows a drawable resource.
	 */
	public abstract void display(int resId, ImageView imageView);

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		return display(bitmap, imageView);
	}
}
