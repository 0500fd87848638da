/*
 * Runs one inactivation request for PayInactivateBillActivity through the Task hooks onStart,
 * onExecute and onFinish. onStart shows the activity's progress overlay. onExecute calls the
 * service proxy, creating it on first use and storing it back on the activity. onFinish hides the
 * progress and turns the returned ResultCode into a toast, so it relies on onExecute having filled
 * result first.
 */
package com.lannedor.market.payment;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.util.MessageToast;

class InactivateTask extends Task {

	private final PayInactivateBillActivity activity;
	/**
	 * Set by onExecute and read by onFinish; it stays null until onExecute has run.
	 */
	Bundle result;

	InactivateTask(PayInactivateBillActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onStart() {
		activity.showProgress(true);
	}

	@Override
	public void onExecute() {
		// The proxy is created once and kept on the activity, so later taps on the button reuse
		// the same instance.
		if (activity.proxy == null) {
			activity.proxy = InappServiceProxy.newInstance();
		}

		result = activity.proxy.inactivatePayByBilling();
	}

	@Override
	public void onFinish() {
		activity.showProgress(false);
		// Bundle.getInt returns 0 when the key is absent, so a reply without ResultCode takes the
		// case-0 branch.
		int resultCode = result.getInt("ResultCode");

		switch (resultCode) {
		case 0:
			MessageToast.makeText(activity, activity.getResources().getString(R.string.inactivate_billing_success)).show(Toast.LENGTH_LONG);
			break;

		case 1:
		case 2:
			MessageToast.makeText(activity, activity.getResources().getString(R.string.inactivate_billing_identity_error)).show(Toast.LENGTH_LONG);
			break;

		case 3:
			MessageToast.makeText(activity, activity.getResources().getString(R.string.inactivate_billing_not_support)).show(Toast.LENGTH_LONG);
			break;

		case 6:
			MessageToast.makeText(activity, activity.getResources().getString(R.string.billing_not_active)).show(Toast.LENGTH_LONG);
			break;

		// Only this code sets RESULT_OK and closes the activity; the other handled codes show a
		// message and leave the screen open.
		case 9:
			MessageToast.makeText(activity, activity.getResources().getString(R.string.inactivate_billing_ok)).show(Toast.LENGTH_LONG);
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			break;

		// Codes not listed, such as 4 or 7, fall out of the switch with no message at all.
		case 10:
			MessageToast.makeText(activity, activity.getResources().getString(R.string.inactivate_billing_not_ok)).show(Toast.LENGTH_LONG);
			break;

		}

	}
}
