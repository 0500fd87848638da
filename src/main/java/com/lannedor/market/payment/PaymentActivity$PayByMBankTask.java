package com.lannedor.market.payment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.util.ConvertUtil;

class PaymentActivity$PayByMBankTask
	extends Task
{
	final PaymentActivity activity;
	
	PaymentActivity$PayByMBankTask(PaymentActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void onStart()
	{
		super.onStart();
		activity.lytLoading.setVisibility(0);
	}

	public void onExecute()
	{
		Log.i("Cando2", "Payment Step 3 Started");
		Bundle bundle = activity.inappProxy.saveTempPurchase(activity.appId, activity.itemId, "http://cando/clickOnAccept", activity.developerPayload);
		int resultCode = bundle.getInt("ResultCode");
		if(resultCode == 4)
			activity.refNo = bundle.getString("PayRef");
		else
		if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 0)
		{
			activity.returnError(resultCode);
			return;
		}
		Log.i("Cando2", "Payment Step 4-1 Started");
		bundle = activity.inappProxy.transferForward(activity.appId, activity.itemId, 5, activity.refNo);
		resultCode = bundle.getInt("ResultCode");
		if(resultCode == 4)
		{
			activity.handler.post(new Runnable() {

				public void run()
				{
					Log.i("Cando2", "Payment Step 4-2 Started");
					Intent intent = new Intent("com.lannedor.mbank.payment");
					intent.putExtra("merchantId", CandoApplication.MERCHANT_ID);
					float amount = ConvertUtil.parseFloat(activity.productAmount, 0F);
					int intAmount = (int)amount;
					intent.putExtra("amount", intAmount);
					intent.putExtra("desc", activity.productDesc);
					intent.putExtra("payRef", activity.refNo);
					intent.putExtra("appCode", activity.appId);
					intent.putExtra("itemCode", activity.itemId);
					activity.startActivityForResult(intent, 1007);
				}
				
			});
		} else
		{
			activity.returnError(0);
		}
	}
}
