/*
 * Takes the ADSL telephone number, user name and password, and on Activate runs one ActivateTask
 * on the activity's task executor. The task shows a progress overlay, calls the in-app service's
 * activatePayByBilling, then hides the overlay and reads the bundle's ResultCode. Code 7 finishes
 * with RESULT_OK; code 6 and any other code only show a toast and leave the form open for another
 * try. The executor is created in onCreate and shut down in onDestroy, so it lives exactly as long
 * as the activity.
 */
package com.lannedor.market.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BasePaymentActivity;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.util.ADSLTelNumberTextWatcher;
import com.lannedor.market.util.MessageToast;

/**
 * Asks for the ADSL telephone, user and password and activates paying by bill with them.
 * Returns RESULT_OK once the server reports the billing account as activated.
 */
public class PayActivateBillActivity extends BasePaymentActivity {

	EditText edtTel;
	EditText edtUser;
	EditText edtPass;
	Button btnActivate;
	View progress;
	View progressOverlay;
	RealtimeTaskExecutor taskExecutor;
	InappServiceProxy proxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionbarTitle(R.string.payment_method_activating_billing);

		initLayout();

		if (taskExecutor == null) {
			// Created in onCreate, so it exists before the Activate button can be clicked.
			taskExecutor = new RealtimeTaskExecutor("PayActivateBillActivity", 1, 4);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (taskExecutor != null) {
			taskExecutor.forceShutdown();
		}
	}

	void initLayout() {
		setContentView(R.layout.pay_activate_bill);
		edtTel = (EditText) findViewById(R.id.activate_billing_tel);
		// init is called on the field before the watcher is added as a listener, and the number is
		// later read back with getRawText rather than getText.
		ADSLTelNumberTextWatcher.init(edtTel);
		edtTel.addTextChangedListener(new ADSLTelNumberTextWatcher(edtTel));
		edtUser = (EditText) findViewById(R.id.activate_billing_user);
		edtPass = (EditText) findViewById(R.id.activate_billing_pass);
		btnActivate = (Button) findViewById(R.id.activate_billing_activate);
		progress = findViewById(R.id.activate_billing_progress);
		progressOverlay = findViewById(R.id.activate_billing_progress_overlay);
		// consume clicks while the overlay is shown
		progressOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		btnActivate.setOnClickListener(onActivateClicked);
	}

	/**
	 * Progress and overlay are always switched together, so the overlay, which consumes its own
	 * clicks, is up exactly while the spinner shows.
	 */
	void showProgress(boolean visible) {
		progress.setVisibility(visible ? View.VISIBLE : View.GONE);
		progressOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	View.OnClickListener onActivateClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every click queues a new task; the three field values are captured now, so edits
			// made while it runs do not change the request.
			taskExecutor.execute(new ActivateTask(ADSLTelNumberTextWatcher.getRawText(edtTel),
					edtUser.getText().toString(), edtPass.getText().toString()));
		}
	};

	class ActivateTask extends Task {

		final String tel, user, pass;
		Bundle result;

		ActivateTask(String tel, String user, String pass) {
			this.tel = tel;
			this.user = user;
			this.pass = pass;
		}

		@Override
		public void onStart() {
			showProgress(true);
		}

		@Override
		public void onExecute() {
			// The proxy is made on the first activation and kept on the activity, so later
			// attempts reuse it.
			if (proxy == null) {
				proxy = InappServiceProxy.newInstance();
			}

			result = proxy.activatePayByBilling(tel, user, pass);
		}

		@Override
		public void onFinish() {
			showProgress(false);

			// ResultCode 7 is the activated case and the only one that closes the screen; 6 shows
			// the account-disabled message and any other value the generic failure.
			switch (result.getInt("ResultCode")) {
			case 7:
				MessageToast.makeText(PayActivateBillActivity.this, getString(R.string.adsl_activation_success)).show(Toast.LENGTH_LONG);
				setResult(Activity.RESULT_OK);
				finish();
				break;

			case 6:
				MessageToast.makeText(PayActivateBillActivity.this, getString(R.string.adsl_account_disabled)).show(Toast.LENGTH_LONG);
				break;

			default:
				MessageToast.makeText(PayActivateBillActivity.this, getString(R.string.adsl_activation_failed)).show(Toast.LENGTH_LONG);
				break;
			}
		}
	}
}
