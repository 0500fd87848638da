/*
 * Turns the app's image URIs into relative file names for the disk cache, choosing the pattern by
 * the URI host. Any other host, or a URI that fails to parse, keeps the default misc/temp.
 */
package com.lannedor.market.image;

import android.net.Uri;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class ImageFileNameGenerator implements FileNameGenerator {
	@Override
	public String generate(String imageUri) {
		
		String filename = "misc/temp";
		
		try {
			Uri uri = Uri.parse(imageUri);
			String host = uri.getHost();
			if ("image".equalsIgnoreCase(host)) {
				String id = uri.getQueryParameter("id");
				filename = "images/" + id;
			}
			else if ("icon".equalsIgnoreCase(host)) {
				String namespace = uri.getQueryParameter("namespace");
				String version = uri.getQueryParameter("version");
				
				filename = namespace + "_" + version +  "/logo" ;
			}
			else if ("screenshot".equalsIgnoreCase(host)) {
				String namespace = uri.getQueryParameter("namespace");
				String version = uri.getQueryParameter("version");
				String id = uri.getQueryParameter("id");
				
				filename = namespace + "_" + version +  "/ss_" + id ;
			}
			else if ("apps.store.example".equalsIgnoreCase(host)) {
				// For this host the URI path itself becomes the file name.
				filename = uri.getPath();
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return filename;
	}

}
