/*
 * Shows the bill-payment details passed in the intent as read-only fields and, when the button is
 * tapped, runs InactivateTask on a RealtimeTaskExecutor. The task calls showProgress and reads and
 * sets proxy, so those members are shared with it. The task closes this activity with RESULT_OK
 * only for its success code. onDestroy shuts the executor down.
 */
package com.lannedor.market.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BasePaymentActivity;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.model.PayByBillInfoModel;
import com.lannedor.market.util.ADSLTelNumberTextWatcher;

public class PayInactivateBillActivity extends BasePaymentActivity {

	public static final String EXTRA_IN_PAY_BY_BILL_INFO = "PayByBillInfo";

	PayByBillInfoModel payByBillInfo;
	EditText edtTel;
	EditText edtUser;
	Button btnInactivate;
	View progress;
	View progressOverlay;
	RealtimeTaskExecutor taskExecutor;
	/**
	 * Left null here; InactivateTask creates it on first use and later tasks reuse it.
	 */
	InappServiceProxy proxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionbarTitle(R.string.payment_method_activating_billing);

		// Without this extra the activity finishes before any layout is set, so none of the views
		// or the executor exist.
		if (!getIntent().hasExtra(EXTRA_IN_PAY_BY_BILL_INFO)) {
			finish();
		} else {
			payByBillInfo = (PayByBillInfoModel) getIntent().getSerializableExtra(EXTRA_IN_PAY_BY_BILL_INFO);
			initLayout();

			if (taskExecutor == null) {
				// Created only when the intent is valid, which is why onDestroy checks for null.
				taskExecutor = new RealtimeTaskExecutor("PayInactivateBillActivity", 1, 4);
			}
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
		setContentView(R.layout.ac_activate_bill);
		edtTel = (EditText) findViewById(R.id.activate_billing_tel);
		// A null key listener blocks typing while the field still shows its text.
		edtTel.setKeyListener(null);
		edtUser = (EditText) findViewById(R.id.activate_billing_user);
		edtUser.setKeyListener(null);
		btnInactivate = (Button) findViewById(R.id.activate_billing_inactivate);
		progress = findViewById(R.id.activate_billing_progress);
		progressOverlay = findViewById(R.id.activate_billing_progress_overlay);
		// consume clicks while the overlay is shown
		progressOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		btnInactivate.setOnClickListener(onInactivateClicked);

		// The phone number is passed through the formatter before it is shown; the username is
		// shown as it is.
		edtTel.setText(ADSLTelNumberTextWatcher.getFormattedText(payByBillInfo.tel));
		edtUser.setText(payByBillInfo.username);

	}

	/**
	 * The spinner and the overlay always change together, so the overlay is up whenever the
	 * spinner is.
	 */
	void showProgress(boolean visible) {
		progress.setVisibility(visible ? View.VISIBLE : View.GONE);
		progressOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	View.OnClickListener onInactivateClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each tap queues a new task; once onStart shows the overlay, it takes further taps
			// until onFinish hides it.
			taskExecutor.execute(new InactivateTask(PayInactivateBillActivity.this));
		}
	};

}
