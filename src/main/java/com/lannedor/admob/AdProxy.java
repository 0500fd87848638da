/*
 * Fetches ads from the ad server over HTTP GET. getAd requests an impression, stores the returned
 * content under the advert's folder and describes it as an AdInfo. getAdAction asks what a click
 * should do and parses the reply into an AdAction. Both methods build a UTF-8 encoded query on the
 * base URL from getUrlBase and send it through execute, which adds the SDK level and protocol
 * version headers. They return null when the status is 300 or higher, when an IOException occurs,
 * or, in getAd, when the content type is not handled.
 */
package com.lannedor.admob;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import com.lannedor.market.util.pref.ServerPrefs;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class AdProxy
{
	public static final String URL_BASE = "http://ads.adnetwork.example/adWeb/adWebServlet";
	/**
	 * Appended to the configured host, so a server set in preferences must serve this same servlet
	 * path.
	 */
	static final String URL_PATH = "/adWeb/adWebServlet";

	/**
	 * Both timeouts are in milliseconds: this one limits connection setup, and the socket one
	 * limits each wait for data.
	 */
	private static final int TIMEOUT_CONNECTION = 15000;
	private static final int TIMEOUT_SOCKET = 15000;
	private static final String USER_AGENT = "CanDo-adMob";

	/**
	 * Each AdProxy has one client, configured once in the constructor with the timeouts and
	 * User-Agent.
	 */
	protected HttpClient client;

	public AdProxy()
	{
        // Instantiate an HttpClient
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
        client = new DefaultHttpClient(httpParameters);

        // The agent is set on the client's params rather than on each request, so every request
        // this client executes carries it.
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
	}

	/**
	 * The ad server is the host of the ServerIP setting that points the app at its server; URL_BASE
	 * while the setting is empty.
	 */
	static String getUrlBase()
	{
		String ip = ServerPrefs.getInstance().getString(ServerPrefs.PREF_SERVER_IP, "");
		return TextUtils.isEmpty(ip) ? URL_BASE : "http://" + ip + URL_PATH;
	}

	/**
	 * Processes a HTTP request
	 *
	 * @param httpUriRequest
	 * @return The response of the server.
	 */
	protected HttpResponse execute(HttpUriRequest httpUriRequest) throws IOException
	{
		// These headers are added only here, so requests must go through execute rather than
		// client.execute to carry them.
		httpUriRequest.addHeader("device.sdk", String.valueOf(Build.VERSION.SDK_INT));
		httpUriRequest.addHeader("version", "2");
		return client.execute(httpUriRequest);
	}


	public AdInfo getAd(AdRequest adRequest)
	{
		try
		{
			List<NameValuePair> nvps = new LinkedList<NameValuePair>();
			nvps.add(new BasicNameValuePair("cmd", "imprEx"));
			nvps.add(new BasicNameValuePair("uuid", adRequest.getDeviceId()));
			nvps.add(new BasicNameValuePair("hst", adRequest.getUnitId()));
			nvps.add(new BasicNameValuePair("size", "" + adRequest.getSize()));
			nvps.add(new BasicNameValuePair("lon", "" + adRequest.getLongitude()));
			nvps.add(new BasicNameValuePair("lat", "" + adRequest.getLatitude()));
			nvps.add(new BasicNameValuePair("cntr", "" + adRequest.getCountry()));
			nvps.add(new BasicNameValuePair("pltfrm", "" + adRequest.getPlatform()));
			nvps.add(new BasicNameValuePair("oprtr", "" + adRequest.getOperator()));

			// URLEncodedUtils.format joins the pairs with & in list order and percent-encodes them
			// as UTF-8, giving cmd=imprEx&uuid=...&hst=... after the ?.
			String url = getUrlBase() + "?" + URLEncodedUtils.format(nvps, "utf-8");
			Log.i("AdCando", "Getting Ad URL=" + url);

			HttpUriRequest httpUriRequest = new HttpGet(url);
			HttpResponse response = execute(httpUriRequest);

			int statusCode = response.getStatusLine().getStatusCode();
			Log.i("AdCando", "StatusCode=" + " " + statusCode);

			// Only statuses below 300 are read as an ad. For any other status the body is consumed
			// so the connection can be reused, and null is returned.
			if (statusCode < HttpStatus.SC_MULTIPLE_CHOICES)
			{
				// getHeader returns an empty string rather than null for a missing header, so the
				// type comparisons below cannot throw when adType is absent.
				String trace = getHeader(response, "trc");
				String id = getHeader(response, "adv");
				String type = getHeader(response, "adType");
				Log.i("AdCando", "Ad trc=" + trace + " adv=" + id + " type="+type);

				// Check if AD is already exists.
				AdInfo adInfo = AdFileManager.Instance.getAdInfo(id);
				// A cached ad skips the download. Its body must still be consumed to free the
				// connection, and only the trace id is updated for this impression.
				if (adInfo != null)
				{
					response.getEntity().consumeContent();

					adInfo.traceId = trace;
					return adInfo;
				}

				// This runs only on a cache miss and before any new content is written to disk.
				AdFileManager.Instance.checkMemoryQuota();

				// Get the ad content.
				InputStream is = response.getEntity().getContent();
				// Create the ad folder
				File outFolder = AdFileManager.Instance.getAdPathFile(id);
				if (!outFolder.exists())
					outFolder.mkdirs();

				// The raw body is always written to content.dat first, and the type branches below
				// then unzip or rename it. The false flag truncates any file left by an earlier
				// attempt.
				File outFile = new File(outFolder, "content.dat");
				FileOutputStream fos = new FileOutputStream(outFile, false);
				int tLen;
				try
				{
					tLen = AdUtil.copyStream(is, fos, 1024);
				}
				finally
				{
					// The nested finally closes the output stream even if closing the input
					// throws.
					try
					{
						is.close();
					}
					finally
					{
						fos.close();
					}
				}

				Log.i("AdCando", "Ad Content Length=" + tLen);
				adInfo = new AdInfo();
				adInfo.id = id;
				adInfo.traceId = trace;
				// Types are matched ignoring case. An adType that matches no branch, or a zip
				// without an index page, falls through to return null.
				if (type.equalsIgnoreCase(AdType.ZIP_HTML))
				{
					// Files are extracted next to content.dat in the ad folder. If extraction
					// fails, unzip returns null and findFile then finds nothing.
					List<File> files = AdUtil.unzip(outFile, 1024);
					// Delete the temp zipped file.
					outFile.delete();
					// index.html is preferred over index.htm. Names match ignoring case and at any
					// depth, and the first hit in extraction order wins.
					File indexFile = AdUtil.findFile(files, "index.html");
					if (indexFile == null)
						indexFile = AdUtil.findFile(files, "index.htm");

					if (indexFile != null)
					{
						adInfo.type = AdType.ZIP_HTML;
						adInfo.indexFilePath = indexFile.getAbsolutePath();
						return adInfo;
					}
				}
				else if (type.equalsIgnoreCase(AdType.IMAGE_JPG))
				{
					// Each image type renames content.dat to index with its own extension, so the
					// returned path shows the image format.
					File indexFile = new File(outFolder, "index.jpg");
					outFile.renameTo(indexFile);
					adInfo.type = AdType.IMAGE_JPG;
					adInfo.indexFilePath = indexFile.getAbsolutePath();
					return adInfo;
				}
				else if (type.equalsIgnoreCase(AdType.IMAGE_PNG))
				{
					File indexFile = new File(outFolder, "index.png");
					outFile.renameTo(indexFile);
					adInfo.type = AdType.IMAGE_PNG;
					adInfo.indexFilePath = indexFile.getAbsolutePath();
					return adInfo;
				}
				else if (type.equalsIgnoreCase(AdType.IMAGE_GIF))
				{
					File indexFile = new File(outFolder, "index.gif");
					outFile.renameTo(indexFile);
					adInfo.type = AdType.IMAGE_GIF;
					adInfo.indexFilePath = indexFile.getAbsolutePath();
					return adInfo;
				}
				else if (type.equalsIgnoreCase(AdType.IMAGE))
				{
					File indexFile = new File(outFolder, "index.image");
					outFile.renameTo(indexFile);
					adInfo.type = AdType.IMAGE;
					adInfo.indexFilePath = indexFile.getAbsolutePath();
					return adInfo;
				}
			}
			else
				EntityUtils.consume(response.getEntity());
		}
		catch (IOException e)
		{
			// Network and file errors are logged and swallowed, so the caller sees only a null
			// result.
			e.printStackTrace();

			if (!TextUtils.isEmpty(e.getMessage()))
				Log.e("AdCando", e.getMessage());
		}

		return null;
	}

	/**
	 * Returns the first value when the header is repeated, and an empty string when it is absent.
	 */
	String getHeader(HttpResponse response, String name)
	{
		Header[] hArr = response.getHeaders(name);
		if (hArr != null && hArr.length > 0)
			return hArr[0].getValue();
		return "";
	}

	/**
	 * Asks the server what a click on a shown ad should do, identifying the impression by its
	 * unit, trace and advert ids.
	 */
	public AdAction getAdAction(String unitId, String trace, String advertId)
	{
		try
		{
			List<NameValuePair> nvps = new LinkedList<NameValuePair>();
			nvps.add(new BasicNameValuePair("cmd", "clckEx"));
			nvps.add(new BasicNameValuePair("hst", unitId));
			nvps.add(new BasicNameValuePair("trc", trace));
			nvps.add(new BasicNameValuePair("adv", advertId));

			String url = AdProxy.getUrlBase() + "?" + URLEncodedUtils.format(nvps, "utf-8");
			Log.i("AdCando", "Getting Action URL=" + url);

			HttpUriRequest httpUriRequest = new HttpGet(url);
			HttpResponse response = execute(httpUriRequest);

			int statusCode = response.getStatusLine().getStatusCode();
			Log.i("AdCando", "StatusCode=" + statusCode);

			// On an error status the body is drained before returning null, which keeps the
			// connection reusable.
			if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES)
			{
				EntityUtils.consume(response.getEntity());
				return null;
			}

			// The whole body is read as UTF-8 text and passed to AdAction.fromString.
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.i("AdCando", "Response=" + result);

			return AdAction.fromString(result);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			if (!TextUtils.isEmpty(e.getMessage()))
				Log.e("AdCando", e.getMessage());

			return null;
		}

	}
}
