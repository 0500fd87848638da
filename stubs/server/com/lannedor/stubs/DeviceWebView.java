package com.lannedor.stubs;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's web engine on Robolectric (set in robolectric.properties), whose WebView loads and
 * draws nothing: Robolectric's own, plus a plain load of the pages of this machine (127.0.0.1) and of
 * its files (file://, as an ad's saved page). A 127.0.0.1 page is fetched with the CookieManager's
 * cookies for its URL; between the client's onPageStarted and onPageFinished, its scripts' calls
 * "name.method()" run on the JavaScript interface the app added under that name, only on methods
 * marked @JavascriptInterface (as from Android 4.2 on). The page's texts are kept for
 * Host.visibleTexts, and its links for a click (Host.play).
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

	private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL);
	private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\(\\)");
	private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>");
	private static final Pattern TEXT = Pattern.compile(">([^<]+)<");

	@RealObject
	private WebView view;
	/** The texts of the page shown, in order, and its links by their text. */
	final List<String> texts = new ArrayList<>();
	final Map<String, String> links = new LinkedHashMap<>();

	static DeviceWebView of(WebView view) {
		Object shadow = Shadow.extract(view);
		return shadow instanceof DeviceWebView ? (DeviceWebView) shadow : null;
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		boolean file = "file".equals(Uri.parse(url).getScheme());
		if (!file && !"127.0.0.1".equals(Uri.parse(url).getHost()))
			return;
		texts.clear();
		links.clear();
		String page;
		try {
			page = new String(file ? Files.readAllBytes(Paths.get(Uri.parse(url).getPath())) : fetch(url), StandardCharsets.UTF_8);
		} catch (IOException e) {
			page = "<p>" + e + "</p>";
		}
		WebViewClient client = getWebViewClient();
		if (client != null)
			client.onPageStarted(view, url, null);
		Matcher script = SCRIPT.matcher(page);
		while (script.find())
			for (Matcher call = CALL.matcher(script.group(1)); call.find();)
				run(getJavascriptInterface(call.group(1)), call.group(2));
		String content = SCRIPT.matcher(page).replaceAll("");
		for (Matcher link = LINK.matcher(content); link.find();)
			links.put(link.group(2).trim(), link.group(1));
		for (Matcher text = TEXT.matcher(content); text.find();)
			if (!text.group(1).trim().isEmpty())
				texts.add(text.group(1).trim());
		if (client != null)
			client.onPageFinished(view, url);
	}

	/** The 127.0.0.1 page, asked with the CookieManager's cookies for its URL. */
	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static void run(Object bridge, String name) {
		if (bridge == null)
			return;
		try {
			Method method = bridge.getClass().getMethod(name);
			if (method.isAnnotationPresent(JavascriptInterface.class)) {
				method.setAccessible(true);
				method.invoke(bridge);
			}
		} catch (ReflectiveOperationException e) {
			// a page calling what the bridge does not have gets nothing, as in a browser
		}
	}

	/** Follows the page's link with that text, as a tap on it would; false if the page has none. */
	boolean click(String text) {
		String url = links.get(text);
		if (url == null)
			return false;
		WebViewClient client = getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(view, url))
			view.loadUrl(url);
		return true;
	}
}
