package com.lannedor.market.image;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * The loader calls made from worker threads: universal-image-loader 1.8.6 is called on the main
 * thread, so these post the call to the main looper and return at once.
 */
public class ImageLoaderBridge {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void displayImageAsync(final String uri, final ImageView imageView, final DisplayImageOptions options,
			final ImageLoadingListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
			}
		});
	}

	public static void loadImageAsync(final String uri, final ImageSize imageSize, final DisplayImageOptions options,
			final ImageLoadingListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().loadImage(uri, imageSize, options, listener);
			}
		});
	}
}
