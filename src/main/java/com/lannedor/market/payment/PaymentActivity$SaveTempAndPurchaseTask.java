package com.lannedor.market.payment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lannedor.cando.common.task.Task;

class PaymentActivity$SaveTempAndPurchaseTask
	extends Task
{
	final PaymentActivity activity;
	int id;
	int resultCode;
	
	public PaymentActivity$SaveTempAndPurchaseTask(PaymentActivity activity, int id)
	{
		super();
		this.activity = activity;
		this.id = id;
	}

	public void onExecute()
	{
		Bundle bundle = activity.inappProxy.saveTempPurchase(activity.appId, activity.itemId, "http://cando/clickOnAccept", activity.developerPayload);
		resultCode = bundle.getInt("ResultCode");
		if(resultCode == 4)
			activity.refNo = bundle.getString("PayRef");
		else
		if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 0)
			activity.returnError(resultCode);
	}

	public void onFinish()
	{
		if(resultCode == 4)
		{
			Intent intent = new Intent(activity, com.lannedor.market.payment.PayGatewayActivity.class);
			intent.putExtra("AppId", activity.appId);
			intent.putExtra("ItemId", activity.itemId);
			intent.putExtra("Refno", activity.refNo);
			switch(id)
			{
			default:
				break;

			case 2131362178: 
				Log.i("Cando2", "Paying by Cando...");
				intent.putExtra("Method", 3);
				activity.startActivityForResult(intent, 1003);
				break;

			case 2131362182: 
				Log.i("Cando2", "Paying by Shetab...");
				intent.putExtra("Method", activity.selectedGateway);
				if(activity.selectedCard != null)
					intent.putExtra("CardId", activity.selectedCard.id);
				activity.startActivityForResult(intent, 1002);
				break;

			case 2131362184: 
				Log.i("Cando2", "Paying by Bill...");
				intent.putExtra("Method", 4);
				activity.startActivityForResult(intent, 1004);
				break;
			}
		}
	}
}
