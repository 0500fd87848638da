/*
 * Shows a payment gateway page in a WebView for one purchase. onCreate checks the intent extras,
 * sets up the WebView with JavaScript, two clients and a "CanDo" bridge, and then asks User for an
 * auth token. The token callback stores it as a JSESSIONID cookie and loads the transfer-forward
 * URL. When a gateway page finishes loading, a stored card is filled into its form after one
 * second. The page reports the outcome through the bridge into factorStatus, which finishProcess
 * reads when the callback URL appears or Back is pressed.
 */
package com.lannedor.market.payment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lannedor.account.OnResultReceivedListener;
import com.lannedor.market.R;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.data.CardDataSource;
import com.lannedor.market.model.Card;
import com.lannedor.market.user.User;
import com.lannedor.market.util.MessageToast;

import java.util.Locale;

public class PayGatewayActivity extends Activity {

	public static final String EXTRA_APP_ID = "AppId";
	public static final String EXTRA_ITEM_ID = "ItemId";
	public static final String EXTRA_METHOD = "Method";
	public static final String EXTRA_REF_NO = "Refno";
	public static final String EXTRA_CARD_ID = "CardId";

	/**
	 * Reaching this URL counts as the user accepting; both shouldOverrideUrlLoading and
	 * onPageFinished close the flow on it, comparing case-insensitively.
	 */
	public static final String CALLBACK_URL = "http://cando/clickOnAccept";
	static final String LOG_TAG = "Cando2";

	/**
	 * Values of factorStatus; only SUCCESS makes finishProcess return RESULT_OK.
	 */
	static final int FACTOR_STATUS_NONE = 0;
	static final int FACTOR_STATUS_SUCCESS = 1;
	static final int FACTOR_STATUS_FAIL = 2;

	WebView webview;
	Handler handler = new Handler();
	String appId;
	String itemId;
	String refno;
	/**
	 * -1 means no stored card; injectForm and the forward URL use a card only when cardId > 0.
	 */
	int cardId = -1;
	int method;
	/**
	 * Written by the bridge methods and read by finishProcess on the UI thread.
	 */
	int factorStatus = FACTOR_STATUS_NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_paygateway);

		// Any missing or invalid extra finishes the activity before the WebView is set up, so
		// webview stays null and no token is requested.
		if (!getIntent().hasExtra(EXTRA_APP_ID) || !getIntent().hasExtra(EXTRA_ITEM_ID)) {
			finish();
		} else {
			appId = getIntent().getStringExtra(EXTRA_APP_ID);
			itemId = getIntent().getStringExtra(EXTRA_ITEM_ID);
			// A missing method extra gives -1, which isValid rejects.
			method = getIntent().getIntExtra(EXTRA_METHOD, -1);

			if (!PaymentMethod.isValid(method)) {
				finish();
			} else if (!getIntent().hasExtra(EXTRA_REF_NO)) {
				finish();
			} else {
				refno = getIntent().getStringExtra(EXTRA_REF_NO);
				cardId = getIntent().getIntExtra(EXTRA_CARD_ID, -1);

				webview = (WebView) findViewById(R.id.pay_webview);

				WebSettings webViewSettings = webview.getSettings();
				webViewSettings.setSavePassword(false);
				webViewSettings.setSaveFormData(false);
				webViewSettings.setJavaScriptEnabled(true);
				webViewSettings.setSupportZoom(false);
				webview.setWebChromeClient(new MyWebChromeClient(this));
				webview.setWebViewClient(new MyWebViewClient(this));
				// Page scripts reach MyJavaScriptInterface as the global CanDo object, for example
				// CanDo.purchaseSuccess().
				webview.addJavascriptInterface(new MyJavaScriptInterface(this), "CanDo");

				// Nothing is loaded until this callback runs, because the first page needs the
				// session cookie.
				User.getAuthToken(onAuthTokenReceived);
			}

		}
	}

	/**
	 * Posted to the UI thread so it can be called from WebView callbacks; without a reported
	 * success the caller sees the default RESULT_CANCELED.
	 */
	void finishProcess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (factorStatus == FACTOR_STATUS_SUCCESS) {
					setResult(RESULT_OK);
				}
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back never steps through the WebView history; it ends the flow with whatever status the
		// page has reported so far.
		finishProcess();
	}

	void injectForm() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The current URL is checked again because the page may have navigated during the
				// one-second delay since onPageFinished.
				if (cardId > 0 && isGatewayUrl(webview.getUrl())) {
					// An unknown id gives null here, and then nothing is injected.
					Card card = new CardDataSource(PayGatewayActivity.this).getCardById(cardId);
					if (card != null) {
						// Only these two methods have an injection script; any other method is
						// skipped.
						switch (method) {
						case PaymentMethod.SHETAB_SAMAN:
							webview.loadUrl(getSamanInjectionCode(card));
							break;

						case PaymentMethod.SHETAB_PASARGAD:
							webview.loadUrl(getPasargadInjectionCode(card));
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Needs https, a host equal to the method's gateway domain or ending in a dot plus that
	 * domain, and that gateway's exact payment path. A URL that passes for SHETAB_PASARGAD fails
	 * for SHETAB_SAMAN, and it also fails over http or with any other path.
	 */
	private boolean isGatewayUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getPath() == null) {
			return false;
		}
		// The host is lowercased with a fixed locale so the match does not depend on the device
		// language; the path comparison stays case-sensitive.
		String host = uri.getHost().toLowerCase(Locale.US);
		String path = uri.getPath();
		return (method == PaymentMethod.SHETAB_PASARGAD && (host.equals("pep.shaparak.ir") || host.endsWith(".pep.shaparak.ir")) && path.equals("/MEPayment.aspx"))
				|| (method == PaymentMethod.SHETAB_SAMAN && (host.equals("sep.shaparak.ir") || host.endsWith(".sep.shaparak.ir")) && path.equals("/Payment.aspx"));
	}

	/**
	 * Builds a javascript: URL that sets the value attribute of inputs whose ID ends in each
	 * suffix, using the page's $ function. Null fields become empty strings, so String.format
	 * never writes the text "null".
	 */
	String getSamanInjectionCode(Card card) {
		String cardNumber = card.number != null ? card.number : "";
		String cardCvv = card.cvv2 != null ? card.cvv2 : "";
		String cardExpireMonth = card.expireMonth != null ? card.expireMonth : "";
		String cardExpireYear = card.expireYear != null ? card.expireYear : "";

		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(String.format(Locale.US, "javascript:(function(){$(\"INPUT[ID $=txt_Pan]\").attr(\"value\",\"%s\"); $(\"INPUT[ID $=CVV]\").attr(\"value\",\"%s\"); $(\"INPUT[ID $=ExpDateMonth]\").attr(\"value\",\"%s\"); $(\"INPUT[ID $=ExpDateYear]\").attr(\"value\",\"%s\");})()", cardNumber, cardCvv, cardExpireMonth, cardExpireYear));

		return strBuilder.toString();
	}

	/**
	 * Only non-empty fields are trimmed and set, each by element id, so a card with every field
	 * empty yields a script that changes nothing.
	 */
	String getPasargadInjectionCode(Card card) {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append("javascript:(function(){");

		if (!TextUtils.isEmpty(card.number)) {
			strBuilder.append(String.format("document.getElementById(\"pan\").value='%s';", card.number.trim()));
		}
		if (!TextUtils.isEmpty(card.expireYear)) {
			strBuilder.append(String.format("document.getElementById(\"expireYear\").value='%s';", card.expireYear.trim()));
		}
		if (!TextUtils.isEmpty(card.expireMonth)) {
			strBuilder.append(String.format("document.getElementById(\"expireMonth\").value='%s';", card.expireMonth.trim()));
		}
		if (!TextUtils.isEmpty(card.cvv2)) {
			strBuilder.append(String.format("document.getElementById(\"cvv2\").value='%s';", card.cvv2.trim()));
		}
		if (!TextUtils.isEmpty(card.email)) {
			strBuilder.append(String.format("document.getElementById(\"eMail\").value='%s';", card.email.trim()));
		}

		strBuilder.append("})()");

		return strBuilder.toString();
	}

	/**
	 * The token arrives as data and is set as the JSESSIONID cookie for the forward URL before
	 * loadUrl, with a sync call so the first request carries it.
	 */
	OnResultReceivedListener onAuthTokenReceived = new OnResultReceivedListener<String>() {

		@Override
		public void onResult(String data) {
			// The last argument tells the server whether a stored card will be filled in.
			String transferForwardUrl = InappServiceProxy.prepareTransferForwardUrl(appId, itemId, method, refno, cardId > 0);
			CookieSyncManager.createInstance(webview.getContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(transferForwardUrl, String.format("JSESSIONID=%s;", data));
			CookieSyncManager.getInstance().sync();

			Log.i(LOG_TAG, transferForwardUrl);
			webview.loadUrl(transferForwardUrl);

			// The notice is shown only for the two methods that have form injection.
			if (method == PaymentMethod.SHETAB_PASARGAD || method == PaymentMethod.SHETAB_SAMAN)
				MessageToast.makeText(PayGatewayActivity.this, R.string.buy_app_alert_sdk_pay_callback_transfer_msg).show(Toast.LENGTH_LONG);
		}
	};

	final class MyJavaScriptInterface {

		private final PayGatewayActivity activity;

		MyJavaScriptInterface(PayGatewayActivity activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Bridge methods run on a WebView thread, not the UI thread, so they only record the
		 * status and leave closing to the callback URL or Back.
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void purchaseSuccess() {
			Log.i(LOG_TAG, "onPurchaseSuccess");
			activity.factorStatus = FACTOR_STATUS_SUCCESS;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void purchaseFail() {
			Log.i(LOG_TAG, "onPurchaseFail");
			activity.factorStatus = FACTOR_STATUS_FAIL;
		}
	}

	final class MyWebChromeClient extends WebChromeClient {
		private final PayGatewayActivity activity;

		MyWebChromeClient(PayGatewayActivity activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Alerts are logged and confirmed at once, so no dialog appears and the page script
		 * carries on.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.d(LOG_TAG, String.format("JSAlert=%s", message));
			result.confirm();
			return true;

		}

	}

	class MyWebViewClient extends WebViewClient {

		private final PayGatewayActivity activity;

		MyWebViewClient(PayGatewayActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(LOG_TAG, "override url=" + url);

			if (url.equalsIgnoreCase(PayGatewayActivity.CALLBACK_URL)) {
				Log.i(LOG_TAG, "Clicked on Accept");
				activity.finishProcess();
			} else {
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(LOG_TAG, "Page Started: " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!TextUtils.isEmpty(url)) {
				Log.i(LOG_TAG, "Page Finished: " + url);

				// auto inject pcn
				if (isGatewayUrl(url)) {
					// The one-second delay gives the page time to build its form; injectForm
					// checks the URL again when it runs.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							activity.injectForm();

						}
					}, 1000);
				}

				// callback url
				if (url.equalsIgnoreCase(PayGatewayActivity.CALLBACK_URL)) {
					Log.i(LOG_TAG, "Clicked on Accept");
					activity.finishProcess();
				}
			}
		}

		/**
		 * A page with a certificate error is not loaded, and no message tells the user why.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}

	}

}
