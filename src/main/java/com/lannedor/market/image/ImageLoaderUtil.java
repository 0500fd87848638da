/*
 * Builds the app's cando URIs and routes display and load requests to the image loader, switching
 * to the no-cache options whenever the URI has a nocache query parameter. ImageFileNameGenerator
 * later turns these URIs into file names, and ImageUriMapper turns them into HTTP URLs.
 */
package com.lannedor.market.image;

import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ImageLoaderUtil {
	public static String imageUri(String id){
		return "cando"+"://"+"image?id="+id;
	}
	public static String screenshotUri(String id, String namespace,String version){
		return "cando"+"://"+"screenshot?id="+id+"&namespace="+namespace+"&version="+version;
	}
	public static String iconUri(String id, String namespace,String version){
		return "cando"+"://"+"icon?id="+id+"&namespace="+namespace+"&version="+version;
	}
	public static void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener){
		DisplayImageOptions chosenOptions = options;
		// If parsing throws, chosenOptions keeps the caller's options and the image is still
		// displayed.
		try{
			Uri purl = Uri.parse(uri);
			String nocache = purl.getQueryParameter("nocache");
			// Presence of the parameter is enough: nocache= with an empty value still selects the
			// no-cache options.
			chosenOptions = (nocache!=null?ImageLoaderConfig.nocacheDisplayImageOptions:options);
		}catch(Exception ex){}
		try{
			ImageLoader.getInstance().displayImage(uri, imageView, chosenOptions, listener);
		}catch(Exception ex){}
	}
	public static void displayImageAsync(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener){
		try{
			Uri purl = Uri.parse(uri);
			String nocache = purl.getQueryParameter("nocache");
			// Unlike displayImage, a parse failure here skips the request entirely, because the
			// forwarding call sits inside the same try.
			ImageLoaderBridge.displayImageAsync(uri, imageView, (nocache!=null?ImageLoaderConfig.nocacheDisplayImageOptions:options), listener);
		}catch(Exception ex){}
	}
	public static void loadImageAsync(String uri,ImageSize mSpecImageSize, DisplayImageOptions options, ImageLoadingListener listener ){
		try{
			Uri purl = Uri.parse(uri);
			String nocache = purl.getQueryParameter("nocache");
			ImageLoaderBridge.loadImageAsync(uri, mSpecImageSize, (nocache!=null?ImageLoaderConfig.nocacheDisplayImageOptions:options), listener);
		}catch(Exception ex){}
	}
}
