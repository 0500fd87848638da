/*
 * Asks User.getUserId asynchronously and returns the id in the "user-id" extra with RESULT_OK. On
 * failure it finishes without setting a result, so the caller receives Android's default cancelled
 * result.
 */
package com.lannedor.market.service.external;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lannedor.account.OnResultReceivedListener;
import com.lannedor.market.user.User;

public class GetCanDoUserIDActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		User.getUserId(new OnResultReceivedListener() {

			@Override
			public void onResult(Object o) {
				onResult((String) o);
			}
			
			public void onResult(String userId) {
				Intent i = new Intent();
				i.putExtra("user-id", userId);
				setResult(RESULT_OK, i);
				finish();
			}
			
			@Override
			public void onFail() {
				finish();
				
			}
		});
	}

}
