/*
 * Fetches the user's credit and pay-by-bill information through an in-app service proxy, and runs
 * redeem requests, on one background task executor. Each cached item lives in a DataUnit. A
 * provide call registers the listener, then either answers at once from finished or static data or
 * schedules a fetch task unless one is pending. The task moves the unit from providing to
 * provided, fills its data and notifies whichever listener is registered when it finishes.
 */
package com.lannedor.market.provider;

import android.os.Bundle;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.model.PayByBillInfoModel;

public class ProfileDataProvider extends DataProvider
{
	RealtimeTaskExecutor taskExecutor;

	/**
	 * Null until the first task's onExecute creates it; later tasks reuse that instance.
	 */
	InappServiceProxy inappProxy;

	// status: 0 = none, 1 = started, 2 = finished, 3 = static
	public DataProvider.DataUnit payByBillInfo = new DataUnit();
	public DataProvider.DataUnit myCredit = new DataUnit();

	public ProfileDataProvider()
	{
		taskExecutor = new RealtimeTaskExecutor("ProfileDataProvider", 1, 4);
	}

	@Override
	public void destroy()
	{
		taskExecutor.forceShutdown();
	}

	public void provideMyCredit(OnDataProvidedListener listener)
	{
		provideMyCredit(listener, false);
	}

	public void provideMyCredit(OnDataProvidedListener listener, boolean refresh)
	{
		// The listener is swapped under the same lock the task's onFinish holds while calling it,
		// so a finishing fetch notifies the listener registered last and an earlier caller gets no
		// callback.
		synchronized (myCredit.listenerLock)
		{
			myCredit.listener = listener;
		}
		if (refresh)
		{
			// Refresh cancels a pending fetch and clears a finished status so the check below
			// starts a new task; static data stays as it is.
			if (myCredit.future != null)
			{
				myCredit.future.cancel(true);
				myCredit.future = null;
			}
			if (myCredit.status != DATA_STATUS_STATIC)
				myCredit.status = DATA_STATUS_NONE;
		}

		// A failed fetch also ends as provided, with data null, so the listener is called at once
		// here too until refresh forces a new request.
		if (myCredit.status == DATA_STATUS_PROVIDED || myCredit.status == DATA_STATUS_STATIC)
		{
			// the provide is finished before
			listener.onFinish();
		}
		else
		{
			// not started or failed
			if (myCredit.future == null || myCredit.future.isCancelled())
			{
				myCredit.future = taskExecutor.execute(new GetMyCreditTask(this));
			}
		}
	}

	public void providePayByBillInfo(OnDataProvidedListener listener)
	{
		providePayByBillInfo(listener, false);
	}

	public void providePayByBillInfo(OnDataProvidedListener listener, boolean refresh)
	{
		synchronized (payByBillInfo.listenerLock)
		{
			payByBillInfo.listener = listener;
		}
		if (refresh)
		{
			if (payByBillInfo.future != null)
			{
				payByBillInfo.future.cancel(true);
				payByBillInfo.future = null;
			}
			if (payByBillInfo.status != DATA_STATUS_STATIC)
				payByBillInfo.status = DATA_STATUS_NONE;
		}

		if (payByBillInfo.status == DATA_STATUS_PROVIDED || payByBillInfo.status == DATA_STATUS_STATIC)
		{
			// the provide is finished before
			listener.onFinish();
		}
		else
		{
			// not started or failed
			if (payByBillInfo.future == null || payByBillInfo.future.isCancelled())
			{
				payByBillInfo.future = taskExecutor.execute(new GetPayByBillInfoTask(this));
			}
		}
	}

	/**
	 * Redeem is not cached: each call queues its own task whose future is not kept, and the
	 * listener receives the raw result code.
	 */
	public void redeem(String serial, OnDataProvidedListener listener)
	{
		taskExecutor.execute(new RedeemTask(this, serial, listener));
	}

	class GetPayByBillInfoTask extends Task
	{
		final ProfileDataProvider provider;


		GetPayByBillInfoTask(ProfileDataProvider provider)
		{
			super();

			this.provider = provider;
		}

		@Override
		public void onStart()
		{
			provider.payByBillInfo.status = DATA_STATUS_PROVIDING;
		}

		@Override
		public void onExecute()
		{
			if (provider.inappProxy == null)
				provider.inappProxy = InappServiceProxy.newInstance();

			Bundle result = provider.inappProxy.getPayByBillingInfo();
			provider.payByBillInfo.resultCode=result.getInt("ResultCode");
			// Only code 4 stores the model; any other code sets data to null so a model from an
			// earlier fetch does not survive.
			if(result.getInt("ResultCode")==4)
			{
				PayByBillInfoModel billInfo = (PayByBillInfoModel) result.getSerializable("PayByBillInfo");
				provider.payByBillInfo.data=billInfo;
			}
			else {
				provider.payByBillInfo.data=null;
			}
		}

		@Override
		public void onFinish()
		{
			provider.payByBillInfo.status = DATA_STATUS_PROVIDED;
			synchronized (provider.payByBillInfo.listenerLock)
			{
				if (provider.payByBillInfo.listener != null)
				{
					try
					{
						provider.payByBillInfo.listener.onFinish();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		}
	}

	class GetMyCreditTask extends Task
	{
		final ProfileDataProvider provider;

		GetMyCreditTask(ProfileDataProvider provider)
		{
			super();

			this.provider = provider;
		}

		@Override
		public void onStart()
		{
			provider.myCredit.status = DATA_STATUS_PROVIDING;
		}

		@Override
		public void onExecute()
		{
			if (provider.inappProxy == null)
				provider.inappProxy = InappServiceProxy.newInstance();

			Bundle result = provider.inappProxy.getMyCredit();
			if(result.getInt("ResultCode")==4)
			{
				int credit = result.getInt("Credit");
				// The credit is boxed into data; this unit records no resultCode, so null data is
				// what marks a response code other than 4.
				provider.myCredit.data=credit;
			}
			else {
				provider.myCredit.data=null;
			}
		}

		@Override
		public void onFinish()
		{
			provider.myCredit.status = DATA_STATUS_PROVIDED;
			synchronized (provider.myCredit.listenerLock)
			{
				if (provider.myCredit.listener != null)
				{
					try
					{
						provider.myCredit.listener.onFinish();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		}
	}

	class RedeemTask extends Task
	{
		final ProfileDataProvider provider;
		OnDataProvidedListener listener;
		public String serial;
		int result;

		public RedeemTask(ProfileDataProvider provider, String serial, OnDataProvidedListener listener)
		{
			super();
			this.provider = provider;
			this.serial = serial;
			this.listener = listener;
		}

		@Override
		public void onExecute()
		{
			if (provider.inappProxy == null)
				provider.inappProxy = InappServiceProxy.newInstance();

			Bundle resultBundle = provider.inappProxy.redeem(serial);
			result = resultBundle.getInt("ResultCode");
		}

		@Override
		public void onFinish()
		{
			if (listener != null)
			{
				try
				{
					listener.onFinish(result);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
