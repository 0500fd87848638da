package com.lannedor.market.payment;

import android.os.Bundle;

import com.lannedor.cando.common.task.Task;

class PaymentActivity$LoadBillingInfoTask
	extends Task
{
	final PaymentActivity activity;
	
	PaymentActivity$LoadBillingInfoTask(PaymentActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void onStart()
	{
		activity.billingPreparation = 1;
	}

	public void onExecute()
	{
		Bundle bundle = activity.inappProxy.isPayByBillEnabled();
		switch(bundle.getInt("ResultCode"))
		{
		case 4:
			activity.isBillEnabled = bundle.getBoolean("IsPayByBillEnabled");
			break;
		}
		activity.billingPreparation = 2;
	}

	public void onFinish()
	{
		activity.btnPayBill.setText(activity.isBillEnabled ? 2131099784 : 2131099834);
		activity.btnPayBill.setEnabled(true);
	}
}
