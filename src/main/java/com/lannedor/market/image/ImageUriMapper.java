/*
 * Converts cando URIs into the HTTP URLs the downloader fetches. The image and screenshot hosts
 * both go to the image resource endpoint with their id as resource-id, and icon goes to the icon
 * endpoint with item-id. Each URL carries the device id and the user id, and any other host or any
 * exception gives null.
 */
package com.lannedor.market.image;

import android.net.Uri;

import com.lannedor.market.communication.BaseProxy;
import com.lannedor.market.user.Device;
import com.lannedor.market.user.User;
import com.nostra13.universalimageloader.core.download.UriMapper;

public class ImageUriMapper implements UriMapper {

	@Override
	public String map(String uriString) {
		try {
			Uri uri = Uri.parse(uriString);
			String host = uri.getHost();
			if ("image".equalsIgnoreCase(host)) {
				String id = uri.getQueryParameter("id");
				String base = BaseProxy.prepareURL("%URL_CONTEXT%service/resources/image");

				return base 
						+ "?uuid=" + Device.DEVICE_ID
						+ "&user-id=" + User.getUserId()
						+ "&resource-id=" + id 
						;
			}
			else if ("screenshot".equalsIgnoreCase(host)) {
				String id = uri.getQueryParameter("id");
				String base = BaseProxy.prepareURL("%URL_CONTEXT%service/resources/image");

				return base 
						+ "?uuid=" + Device.DEVICE_ID
						+ "&user-id=" + User.getUserId()
						+ "&resource-id=" + id 
						;
			}
			else if ("icon".equalsIgnoreCase(host)) {
				// The namespace and version in screenshot and icon URIs are not sent; only the id
				// reaches the server.
				String id = uri.getQueryParameter("id");
				String base = BaseProxy.prepareURL("%URL_CONTEXT%service/resources/icon");

				return base 
						+ "?uuid=" + Device.DEVICE_ID
						+ "&user-id=" + User.getUserId()
						+ "&item-id=" + id 
						;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
