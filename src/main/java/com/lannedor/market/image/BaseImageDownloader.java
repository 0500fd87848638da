package com.lannedor.market.image;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.UriMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The downloader the image loader was set up with, on universal-image-loader 1.8.6: "cando" URIs
 * are mapped to service URLs by a UriMapper, and every request sends the user agent and the
 * session cookie.
 */
public class BaseImageDownloader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

	/**
	 * Asked for the session token before each request.
	 */
	public interface OnGetSessionTokenListener {
		String onGetSession();
	}

	UriMapper uriMapper;
	String userAgent;
	OnGetSessionTokenListener onGetSessionListener;

	public BaseImageDownloader(Context context, int connectTimeout, int readTimeout, UriMapper uriMapper, String userAgent,
			OnGetSessionTokenListener onGetSessionListener) {
		super(context, connectTimeout, readTimeout);
		this.uriMapper = uriMapper;
		this.userAgent = userAgent;
		this.onGetSessionListener = onGetSessionListener;
	}

	/**
	 * Schemes the loader does not know itself, such as "cando", are mapped and then downloaded.
	 */
	@Override
	protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
		String url = uriMapper.map(imageUri);
		if (url == null)
			return super.getStreamFromOtherSource(imageUri, extra);
		return getStreamFromNetwork(url, extra);
	}

	@Override
	protected HttpURLConnection createConnection(String url) throws IOException {
		HttpURLConnection connection = super.createConnection(url);
		if (!TextUtils.isEmpty(userAgent))
			connection.setRequestProperty("User-Agent", userAgent);
		String session = (onGetSessionListener != null) ? onGetSessionListener.onGetSession() : null;
		if (!TextUtils.isEmpty(session))
			connection.setRequestProperty("Cookie", "JSESSIONID=" + session + ";");
		return connection;
	}
}
