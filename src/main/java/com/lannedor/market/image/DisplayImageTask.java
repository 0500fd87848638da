/*
 * Wraps one display request so it can be queued on a task executor; when run, it hands the stored
 * URI, view, options and listener to ImageLoaderUtil.displayImageAsync, which picks the cache
 * options and forwards the request.
 */
package com.lannedor.market.image;

import android.widget.ImageView;

import com.lannedor.cando.common.task.Task;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

class DisplayImageTask extends Task {
	String uri;
	ImageView imageView;
	DisplayImageOptions options;
	ImageLoadingListener listener;
	
	public DisplayImageTask(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
		this.uri = uri;
		this.imageView = imageView;
		this.options = options;
		this.listener = listener;
	}
	
	@Override
	public void onExecute() {
		ImageLoaderUtil.displayImageAsync(uri, imageView, options, listener);
	}
	
	
}
