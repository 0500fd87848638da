package com.lannedor.market.payment;

import android.os.Bundle;
import android.util.Log;

import com.lannedor.cando.common.task.Task;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.GoogleAnalyticsHelper;

class PaymentActivity$ResumePurchaseTask
	extends Task
{
	final PaymentActivity activity;
	
	PaymentActivity$ResumePurchaseTask(PaymentActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void onExecute()
	{
		Log.i("Cando2", "Payment Step 5 Started");
		Bundle bundle = activity.inappProxy.finalizePurchase(activity.appId, activity.itemId, activity.refNo);
	Log.e("robin","back from finalize");
		int resultCode = bundle.getInt("ResultCode");
		if(resultCode == 4)
		{
			String invoiceID = bundle.getString("InvoiceId");
			String purchaseData = bundle.getString("PurchaseData");
			String dataSignature = bundle.getString("DataSignature");
			float amount = ConvertUtil.parseFloat(activity.productAmount, 0F);
			GoogleAnalyticsHelper.Instance.addTransaction(invoiceID, "in-app", activity.productDesc, activity.itemId, amount);
			activity.returnSuccess(3, invoiceID, purchaseData, dataSignature);
		} else
		if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 0)
			activity.returnError(resultCode);
		else
		if(resultCode == 5)
			activity.returnError(0);
	}
}
