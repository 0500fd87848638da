/*
 * Shows a payment confirmation page in a WebView and reports whether the purchase succeeded.
 * onCreate rejects the request unless the intent carries an app id, item id, a valid
 * PaymentMethod, a reference number and an invoice id. It then asks User for an auth token; when
 * the token arrives the page URL is built, the token is set as a JSESSIONID cookie and the page
 * loads. Page script calls purchaseSuccess or purchaseFail to set factorStatus. Loading the
 * clickOnAccept URL or pressing back ends the screen through finishProcess.
 */
package com.lannedor.market.payment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannedor.account.OnResultReceivedListener;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BasePaymentActivity;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.user.User;

public class PayFactorActivity extends BasePaymentActivity {
	
	public static final String EXTRA_APP_ID = "AppId";
	public static final String EXTRA_ITEM_ID = "ItemId";
	public static final String EXTRA_METHOD = "Method";
	public static final String EXTRA_REF_NO = "Refno";
	public static final String EXTRA_EX_INVOICE_ID = "ExInvoiceId";

	/**
	 * Of these values, only SUCCESS makes finishProcess set RESULT_OK; NONE and FAIL both finish
	 * without a result.
	 */
	static final int FACTOR_STATUS_NONE = 0;
	static final int FACTOR_STATUS_SUCCESS = 1;
	static final int FACTOR_STATUS_FAIL = 2;
	
	static final String LOG_TAG = "Cando2";

	WebView webview;
	
	int method;
	String appId;
	String itemId;
	String refno;
	String exInvoiceId;

	int factorStatus = FACTOR_STATUS_NONE;

	/**
	 * purchaseSuccess counts only when this host matches currentPageHost, ignoring case.
	 */
	String factorHost;
	/**
	 * volatile because onPageStarted writes it on the UI thread while JavaScript interface methods
	 * read it on the WebView's bridge thread.
	 */
	volatile String currentPageHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing extra or an invalid method ends the activity before any layout exists;
		// factorStatus is still NONE, so no result is set.
		if(!readExtras()){
			finishProcess();
			return;
		}
		
		initLayout();
		User.getAuthToken(onAuthTokenReceived);
		
	}
	
	boolean readExtras(){
		// hasExtra tests presence only, so an extra that is present but holds null still passes.
		if(!getIntent().hasExtra(EXTRA_APP_ID) || !getIntent().hasExtra(EXTRA_ITEM_ID)){
			return false;
		}
		
		appId = getIntent().getStringExtra(EXTRA_APP_ID);
		itemId = getIntent().getStringExtra(EXTRA_ITEM_ID);
		
		// A missing method reads as -1 and goes through PaymentMethod.isValid like any other
		// value.
		method = getIntent().getIntExtra(EXTRA_METHOD, -1);
		if(!PaymentMethod.isValid(method)){
			return false;
		}
		
		if(!getIntent().hasExtra(EXTRA_REF_NO)){
			return false;
		}
		
		refno = getIntent().getStringExtra(EXTRA_REF_NO);
		
		if(!getIntent().hasExtra(EXTRA_EX_INVOICE_ID)){
			return false;
		}
		exInvoiceId = getIntent().getStringExtra(EXTRA_EX_INVOICE_ID);
		
		return true;
	}
	
	void initLayout(){
		setContentView(R.layout.activity_pay_bank);

		webview = (WebView)findViewById(R.id.webview);
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);//for security
		webSettings.setSaveFormData(false);
		
		webSettings.setJavaScriptEnabled(true);

		webSettings.setSupportZoom(false);
		
		webview.setWebChromeClient(new WebChromeClient(){

			@Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // Alerts are only logged and confirmed at once, so page script continues with no
                // dialog shown.
                Log.d(LOG_TAG, "JSAlert="+message);
                result.confirm();
                return true;
            };
		});
		
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(LOG_TAG, "override url="+url);
				// This URL acts as a signal from the page; it ends the activity instead of being
				// loaded.
				if(url.equalsIgnoreCase("http://cando/clickOnAccept")){
					Log.i(LOG_TAG, "Clicked on Accept");
					finishProcess();
				}else{
					// Loading the URL here and returning true keeps all navigation inside this
					// WebView.
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i(LOG_TAG, "Page Started: " + url);
				// Recorded at each page start so purchaseSuccess compares against the page now
				// loading; an empty URL sets it to null.
				currentPageHost = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
				super.onPageStarted(view, url, favicon);
			}	
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if(!TextUtils.isEmpty(url)){
					Log.i(LOG_TAG, "Page Finished: " + url);
					// The accept URL also ends the activity when it finishes loading, not only
					// when it is intercepted.
					if(url.equalsIgnoreCase("http://cando/clickOnAccept")){
						Log.i(LOG_TAG, "Clicked on Accept");
						finishProcess();
					}
				}
			}
		});
		
		// Page script reaches these methods through the global object named CanDo.
		webview.addJavascriptInterface(new Object(){
			
			@JavascriptInterface
			public void purchaseSuccess(){
				Log.i(LOG_TAG, "onPurchaseSuccess");
				String host = currentPageHost;
				// Success is ignored unless the current page's host equals the factor URL's host;
				// a null on either side ignores it too.
				if(factorHost != null && host != null && factorHost.equalsIgnoreCase(host)){
					factorStatus = FACTOR_STATUS_SUCCESS;
				}
			}
			
			@JavascriptInterface
			public void purchaseFail(){
				Log.i(LOG_TAG, "onPurchaseFail");
				// Failure has no host check and overwrites an earlier success.
				factorStatus = FACTOR_STATUS_FAIL;
			}
		}, "CanDo");
	}
	
	OnResultReceivedListener<String> onAuthTokenReceived = new OnResultReceivedListener<String>(){
		@Override
		public void onResult(String result){
			// The URL is built only from the intent extras; the token travels in the cookie below.
			String factorUrl = InappServiceProxy.prepareConfirmAsyncUrl(appId, itemId, method, refno, exInvoiceId);
			// An empty URL leaves factorHost null, which makes every later purchaseSuccess call
			// ignored.
			factorHost = TextUtils.isEmpty(factorUrl) ? null : Uri.parse(factorUrl).getHost();
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webview.getContext());
	        CookieManager cookieManager = CookieManager.getInstance();

	        cookieManager.setAcceptCookie(true);
	        // The token becomes the session cookie for the factor URL, and sync runs before
	        // loadUrl so the first request can carry it.
	        cookieManager.setCookie(factorUrl, "JSESSIONID=" + result + ";");
	        cookieSyncManager.sync();		
			
	        Log.i(LOG_TAG, factorUrl);
			webview.loadUrl(factorUrl);
		}
		
	};
	
	@Override
	public void onBackPressed() {
		// Back never steps through the WebView's history; it ends the activity with the current
		// status.
		finishProcess();
	}
	
	void finishProcess(){
		// The status is read when the runnable runs on the UI thread, not when finishProcess is
		// called.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(factorStatus == FACTOR_STATUS_SUCCESS){
					setResult(RESULT_OK);
				}
				finish();
			}
		});
	}
}
