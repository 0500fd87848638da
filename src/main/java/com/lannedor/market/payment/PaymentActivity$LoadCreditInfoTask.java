package com.lannedor.market.payment;

import android.os.Bundle;

import com.lannedor.cando.common.task.Task;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.pref.SystemPrefs;

class PaymentActivity$LoadCreditInfoTask
	extends Task
{
	final PaymentActivity activity;
	
	PaymentActivity$LoadCreditInfoTask(PaymentActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void onStart()
	{
		activity.creditPreparation = 1;
	}

	public void onExecute()
	{
		Bundle bundle = activity.inappProxy.getMyCredit();
		switch(bundle.getInt("ResultCode"))
		{
		case 4:
			activity.userCredit = bundle.getInt("Credit");
			break;
		}
		activity.creditPreparation = 2;
	}

	public void onFinish()
	{
		if(activity.userCredit >= 0)
		{
			int c = activity.userCredit / 10;
			activity.txtCredit.setText(StringUtil.formatCredit(c, true));
			if(activity.userCredit < (int)ConvertUtil.parseFloat(activity.productAmount, 0.0F))
			{
				activity.btnCando.setText(2131099782);
				activity.btnCando.setOnClickListener(activity.purchaseCredit);
			} else
			{
				activity.btnCando.setText(2131099781);
				activity.btnCando.setOnClickListener(activity.payByCando);
			}
		} else
		{
			activity.txtCredit.setText("");
		}
		SystemPrefs.getInstance().setUserCredit(activity.userCredit);
		activity.btnCando.setEnabled(true);
	}
}
