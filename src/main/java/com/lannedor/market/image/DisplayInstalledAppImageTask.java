/*
 * Shows the launcher icon of an installed package in a view. onExecute looks the icon up through
 * the package manager and keeps its bitmap in the bmp field, and onFinish then passes that bitmap
 * to the displayer from the given options, reporting it as loaded from disk cache.
 */
package com.lannedor.market.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;

class DisplayInstalledAppImageTask extends Task {
	Bitmap bmp;
	String namespace;
	ImageView imageView;
	DisplayImageOptions options; 
	
	public DisplayInstalledAppImageTask(String namespace, 
			ImageView imageView, DisplayImageOptions options) {
		this.namespace = namespace;
		this.imageView = imageView;
		this.options = options;
	}
	
	@Override
	public void onExecute() {
		Drawable d;
		try { 
			d = CandoApplication.Instance.getPackageManager()
					.getApplicationIcon(namespace);
			// The cast works only for bitmap-backed icons; any other drawable, or a package that
			// is not installed, lands in the catch and leaves bmp null.
			bmp = ((BitmapDrawable)d).getBitmap();
		} catch (Exception e) {
			e.printStackTrace();
			bmp = null;
		}
	}
	
	@Override
	public void onFinish() {
		options.getDisplayer().display(bmp, imageView, LoadedFrom.DISC_CACHE);
	}
	
}
