package com.lannedor.admob.webkit;

import android.util.Log;

/**
 * The "JS: " prefix marks messages logged by page script.
 */
public class Logger {
	public void i(String value){
		Log.i("AdCando", "JS: " + value);
	}

	public void e(String value){
		Log.e("AdCando", "JS: " + value);
	}

	public void w(String value){
		Log.w("AdCando", "JS: " + value);
	}
}
