/*
 * Forwards page-script log messages to the Android log at info, error and warning levels, prefixed
 * with "JS: ".
 */
package com.lannedor.admob.webkit;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class Logger {
	@JavascriptInterface
	public void i(String value){
		Log.i("AdCando", "JS: " + value);
	}

	@JavascriptInterface
	public void e(String value){
		Log.e("AdCando", "JS: " + value);
	}

	@JavascriptInterface
	public void w(String value){
		Log.w("AdCando", "JS: " + value);
	}
}
