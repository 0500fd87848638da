package com.lannedor.market.payment;

import android.os.Bundle;
import android.util.Log;

import com.lannedor.account.LoginResult;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.user.User;

class PaymentActivity$StartPurchaseTask
	extends Task
{
	final PaymentActivity activity;
	
	PaymentActivity$StartPurchaseTask(PaymentActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void onStart()
	{
		activity.productPreparation = 1;
	}

	public void onExecute()
	{
		Log.i("Cando2", "Payment Step 0 Started");
		LoginResult loginResult = User.login();
		if(loginResult.resultCode != 0)
		{
			switch(loginResult.resultCode)
			{
			case 5:
				activity.returnError(1);
				break;

			case 3:
				activity.returnError(2);
				break;

			default:
				activity.returnError(0);
				break;
			}
			return;
		}
		if(!activity.purchasedChecked)
		{
			Log.i("Cando2", "Payment Step 1 Started");
			Bundle bundle = activity.inappProxy.checkPurchased(activity.appId, activity.itemId);
			int resultCode = bundle.getInt("ResultCode");
			if(resultCode == 4)
			{
				String invoiceID = bundle.getString("InvoiceId");
				String purchaseData = bundle.getString("PurchaseData");
				String dataSignature = bundle.getString("DataSignature");
				activity.returnSuccess(3, invoiceID, purchaseData, dataSignature);
				return;
			}
			if(resultCode == 11)
			{
				activity.returnError(4);
				return;
			}
			if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 0)
			{
				activity.returnError(resultCode);
				return;
			}
		}
		Log.i("Cando2", "Payment Step 2 Started");
		Bundle bundle = activity.inappProxy.preparePurchase(activity.appId, activity.itemId);
		int resultCode = bundle.getInt("ResultCode");
		if(resultCode == 4)
		{
			activity.productType = bundle.getString("ProductType");
			activity.productIconUrl = bundle.getString("ProductIconUrl");
			activity.productAmount = bundle.getString("ProductPrice");
			activity.productDesc = bundle.getString("ProductDesc");
			activity.acceptedPaymentMethods = bundle.getIntegerArrayList("AcceptedMethods");
		} else
		if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 0)
		{
			activity.returnError(resultCode);
			return;
		}
		activity.productPreparation = 2;
	}

	public void onFinish()
	{
		if(activity.productPreparation == 2)
			activity.prepareLayout();
	}
}
