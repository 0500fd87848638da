/*
 * Holds the image loader's shared settings: three option sets with decreasing caching, a displayer
 * that sets bitmaps on the view's own thread, and init, which configures the library's ImageLoader
 * singleton. init must run before any ImageLoader display or load call. It wires in the disk cache
 * named by ImageFileNameGenerator, the URL mapping from ImageUriMapper, and a downloader that
 * attaches the user's auth token.
 */
package com.lannedor.market.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.user.User;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageLoaderConfig {
 

	/**
	 * Set by init and stays null until then.
	 */
	public static File CacheDir;
	
 
	/**
	 * Passed to BaseImageDownloader as its connect and read timeouts.
	 */
	public final static int CONNECTION_TIMEOUT = 10000;
	public final static int READ_TIMEOUT = 20000;
	public final static int POOL_SIZE = 5;
	public final static int THREAD_PRIORITY = 4;
	/**
	 * Size limit handed to UsingFreqLimitedMemoryCache in init.
	 */
	public final static int MEMORY_CACHE_SIZE = 2000000;
	/**
	 * Icon options cache in memory and on disk, and show default_image while loading, for an empty
	 * URI and on failure.
	 */
	public static DisplayImageOptions.Builder iconDisplayImageOptionsBuilder  = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showImageForEmptyUri(R.drawable.default_image)
		.showImageOnFail(R.drawable.default_image) 
			.showStubImage(R.drawable.default_image);

	
	
	/**
	 * Large images are cached on disk only, with no placeholder images.
	 */
	public static DisplayImageOptions.Builder bigimageDisplayImageOptionsBuilder = new DisplayImageOptions.Builder()
			.cacheOnDisc();
	
	/**
	 * Caches nowhere; ImageLoaderUtil picks this set for any URI that carries a nocache query
	 * parameter.
	 */
	public static DisplayImageOptions.Builder nocacheDisplayImageOptionsBuilder = new DisplayImageOptions.Builder();
		
	public static DisplayImageOptions iconDisplayImageOptions = iconDisplayImageOptionsBuilder.build();
	public static DisplayImageOptions bigimageDisplayImageOptions = bigimageDisplayImageOptionsBuilder.build();
	public static DisplayImageOptions nocacheDisplayImageOptions = nocacheDisplayImageOptionsBuilder.build();
	
	/**
	 * Lets the downloader read the current auth token from User whenever it asks.
	 */
	private static BaseImageDownloader.OnGetSessionTokenListener onGetSessionListener = new BaseImageDownloader.OnGetSessionTokenListener(){
		@Override
		public String onGetSession() {
			return User.getAuthToken();
		}
	};
	
 

	/**
	 * Both methods post to the view rather than setting it directly, so they may be called from a
	 * worker thread; the Bitmap variant returns before the bitmap is actually shown.
	 */
	public static BitmapDisplayer simpleBitmapDisplayer = new BitmapDisplayer() {
		@Override
		public void display(int bmpResId, ImageView imageAware) {
			 
			imageAware.post(new DisplayBitmapRunnable(bmpResId, imageAware));
		}
		@Override
		public Bitmap display(Bitmap bitmap, ImageView imageAware) {
			 
			imageAware.post(new DisplayBitmapRunnable( bitmap, imageAware));
			return bitmap;
		}
	};
	
	public static void init(Context context){
		CacheDir = StorageUtils.getCacheDirectory(context.getApplicationContext());
		 
		// Uses the application context throughout; denyCacheImageMultipleSizesInMemory keeps only
		// one decoded size per URI in the memory cache.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.threadPoolSize(POOL_SIZE)
				.threadPriority(THREAD_PRIORITY)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(MEMORY_CACHE_SIZE))
				.discCache(new UnlimitedDiscCache(CacheDir, new ImageFileNameGenerator()))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(context.getApplicationContext(), CONNECTION_TIMEOUT,
						READ_TIMEOUT, new ImageUriMapper(), CandoApplication.UserAgent, onGetSessionListener))
				.build();
 
		ImageLoader.getInstance().init(configuration);
	}

	/**
	 * Sets the bitmap, or else the resource if it is positive, on the view.
	 */
	public static class DisplayBitmapRunnable implements Runnable {

		int bmpResId;
		ImageView imageview;
		Bitmap bmp;
		public DisplayBitmapRunnable(Bitmap bmp, ImageView imageview)  {
			this.bmp = bmp;
			this.imageview = imageview;
		}
		public DisplayBitmapRunnable(int bmpResId, ImageView imageview)  {
			this.bmpResId = bmpResId;
			this.imageview = imageview;
		}

		@Override
		public void run() {
			// bmp takes priority over bmpResId. The Bitmap constructor leaves bmpResId at 0 and
			// the resource constructor leaves bmp null, so a null bitmap sets nothing.
			if(imageview!=null){
				if(bmp!=null)
					imageview.setImageBitmap(bmp);
				else if(bmpResId>0)
					imageview.setImageResource(bmpResId);
			}
		}
	}
	 
}
