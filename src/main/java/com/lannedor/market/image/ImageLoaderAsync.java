/*
 * Singleton that runs image requests off the caller's thread. Each method wraps its arguments in a
 * task, submits it to one shared RealtimeTaskExecutor and returns the Future so the caller can
 * cancel it. Display and load tasks then go through ImageLoaderUtil's nocache check, while the
 * installed-app variant reads the icon from the package manager instead.
 */
package com.lannedor.market.image;

import android.widget.ImageView;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.concurrent.Future;

public class ImageLoaderAsync {
	public static final ImageLoaderAsync Instance = new ImageLoaderAsync();
	
	RealtimeTaskExecutor taskExecutor = new RealtimeTaskExecutor("ilAsync", 
			4, 4);
	
	
	public Future displayImage(String uri, 
			ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
		return taskExecutor.execute(new DisplayImageTask(uri, imageView, options, listener));
	}
	
	public Future displayInstalledAppImage(
			String packageName, 
			ImageView imageView, DisplayImageOptions options) {
		return taskExecutor.execute(new DisplayInstalledAppImageTask(packageName, imageView, options));
	}
	
	public Future loadImage(String uri, ImageSize imageSize, DisplayImageOptions options, ImageLoadingListener listener) {
		return taskExecutor.execute(new LoadImageTask(uri, imageSize, options, listener));
	}
	
	
}
