/*
 * Handles launches from push notifications: it logs the click to analytics and, when the message
 * asks for it, shows its title and subtitle in a dialog one second after creation. The pending
 * show is removed in onDestroy so it cannot run after the activity is gone.
 */
package com.lannedor.market.activity.base;

import android.os.Bundle;

import com.lannedor.market.dialog.MessageDialog;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.market.service.push.PushMessage;

public class BaseNotificationActivity extends BaseActionbarActivity {
	MessageDialog dlgMessage;
	private Runnable showDialogTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Push data is read only when the launch intent carries the message extra. Any failure
		// is logged and the screen opens normally.
		if (getIntent().hasExtra("message")) {
			try{
				PushMessage message = (PushMessage) getIntent().getSerializableExtra("message");
						
				GoogleAnalyticsHelper.Instance.addEvent("push", "push_click", message.id);
				
				if (message.showDialog) {
					dlgMessage = new MessageDialog(this, message.title, message.subtitle);
					showDialogTask = new Runnable() {
						@Override
						public void run() {
							dlgMessage.show();
						}
					};
					// Posted with a 1000 ms delay to the main-thread handler from
					// BaseActionbarActivity.
					handler.postDelayed(showDialogTask, 1000);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (showDialogTask != null) {
			handler.removeCallbacks(showDialogTask);
			showDialogTask = null;
		}
		super.onDestroy();
	}
}
