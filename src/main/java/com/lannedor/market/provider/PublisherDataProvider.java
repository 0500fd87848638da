/*
 * Loads one publisher's profile through an app service proxy on a background executor, or accepts
 * a model given up front, and passes it to the registered listener. The publisher DataUnit carries
 * status, data, result code, listener and pending future between providePublisher and
 * LoadPublisherTask, with the same cache-or-fetch flow as ProfileDataProvider.
 */
package com.lannedor.market.provider;

import android.os.Bundle;
import android.text.TextUtils;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.model.PublisherModel;

public class PublisherDataProvider extends DataProvider
{
	RealtimeTaskExecutor taskExecutor;

	AppServiceProxy proxy;

	// status: 0 = none, 1 = started, 2 = finished, 3 = static
	public DataProvider.DataUnit publisher = new DataUnit();
	String publisherId;
	String publisherUsername;

	/**
	 * Either value may be empty; the task looks the publisher up by id when it is non-empty and by
	 * username otherwise.
	 */
	public PublisherDataProvider(String rawId, String publisherUsername)
	{
		this.publisherId=rawId;
		this.publisherUsername=publisherUsername;
		taskExecutor = new RealtimeTaskExecutor("PublisherDataProvider", 1, 4);
	}

	@Override
	public void destroy()
	{
		taskExecutor.forceShutdown();
	}

	public void providePublisher(OnDataProvidedListener listener)
	{
		providePublisher(listener, false);
	}

	public void providePublisher(OnDataProvidedListener listener, boolean refresh)
	{
		synchronized (publisher.listenerLock)
		{
			publisher.listener = listener;
		}
		if (refresh)
		{
			if (publisher.future != null)
			{
				publisher.future.cancel(true);
				publisher.future = null;
			}
			if (publisher.status != DATA_STATUS_STATIC)
				publisher.status = DATA_STATUS_NONE;
		}

		// A provided unit, including one whose request returned no publisher, is answered from
		// cache until refresh resets it to none.
		if (publisher.status == DATA_STATUS_PROVIDED || publisher.status == DATA_STATUS_STATIC)
		{
			// the provide is finished before
			listener.onFinish();
		}
		else
		{
			// not started or failed
			if (publisher.future == null || publisher.future.isCancelled())
			{
				publisher.future = taskExecutor.execute(new LoadPublisherTask(this));
			}
		}
	}

	/**
	 * Static status makes every later providePublisher call, refreshed or not, return this model
	 * at once without a request.
	 */
	public void staticPublisher(PublisherModel sm)
	{
		publisher.data = sm;
		publisher.status = DATA_STATUS_STATIC;
	}

	class LoadPublisherTask extends Task
	{
		final PublisherDataProvider provider;

		boolean error = false;

		LoadPublisherTask(PublisherDataProvider provider)
		{
			super();

			this.provider = provider;
		}

		@Override
		public void onStart()
		{
			provider.publisher.status = DATA_STATUS_PROVIDING;
		}

		@Override
		public void onExecute()
		{
			if (provider.proxy == null)
				provider.proxy = AppServiceProxy.newInstance();

			Bundle bundle=null;
			if(!TextUtils.isEmpty(provider.publisherId))
			{
				bundle = provider.proxy.getPublisherById(provider.publisherId);
			}
			else if(!TextUtils.isEmpty(provider.publisherUsername))
				bundle = provider.proxy.getPublisherByUsername(provider.publisherUsername);
			// The code and whatever Publisher entry the bundle holds are stored without a success
			// check, so data can be null beside the returned code.
			provider.publisher.resultCode = bundle.getInt("ResultCode");

			 PublisherModel publisher  = (PublisherModel) bundle.getSerializable("Publisher");
			 provider.publisher.data=publisher;

		}

		@Override
		public void onFinish()
		{
			provider.publisher.status = DATA_STATUS_PROVIDED;

			synchronized (provider.publisher.listenerLock)
			{
				if (provider.publisher.listener != null)
				{
					try
					{
						provider.publisher.listener.onFinish();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		}
	}

}
