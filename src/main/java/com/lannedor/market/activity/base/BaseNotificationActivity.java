package com.lannedor.market.activity.base;

import android.os.Bundle;

import com.lannedor.market.dialog.MessageDialog;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.push.PushMessage;

public class BaseNotificationActivity extends BaseActionbarActivity {
	MessageDialog dlgMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Push data is read only when the launch intent carries the PushMessage extra. Any failure
		// is logged and the screen opens normally.
		if (getIntent().hasExtra("PushMessage")) {
			try{
				PushMessage message = (PushMessage) getIntent().getSerializableExtra("push_in_message");
						
				GoogleAnalyticsHelper.Instance.addEvent("push", "push_click", message.id);
				
				if (message.showDialog) {
					dlgMessage = new MessageDialog(this, message.title, message.subtitle);
					// The dialog is posted on the main-looper handler and shown one second after
					// creation.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							dlgMessage.show();
						}
					}, 1000);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
