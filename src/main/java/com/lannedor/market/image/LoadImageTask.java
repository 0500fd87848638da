/*
 * Queues one load request that has no target view; when run it passes the URI, wanted size,
 * options and listener to ImageLoaderUtil.loadImageAsync, so the result reaches the caller only
 * through the listener.
 */
package com.lannedor.market.image;

import com.lannedor.cando.common.task.Task;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

class LoadImageTask extends Task {
	String uri;
	ImageSize imageSize;
	DisplayImageOptions options;
	ImageLoadingListener listener;
	
	public LoadImageTask(String uri, ImageSize imageSize, DisplayImageOptions options, ImageLoadingListener listener) {
		this.uri = uri;
		this.imageSize = imageSize;
		this.options = options;
		this.listener = listener;
	}
	
	@Override
	public void onExecute() {
		ImageLoaderUtil.loadImageAsync(uri, imageSize, options, listener);
	}
}
