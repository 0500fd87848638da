/*
 * Supplies the package and the account holder's own review for one item, and sends ratings and
 * review likes, through app and club service proxies on one background executor. The pack and
 * myReview DataUnits follow a cache-or-fetch flow. A provide call registers the listener, then
 * either answers at once from finished or static data or schedules a fetch task whose onFinish
 * marks the unit provided and notifies that listener. Review tasks read itemId when they execute,
 * and a finished package fetch can overwrite it with the loaded package's id. Both proxies are
 * created lazily by the first task that needs them.
 */
package com.lannedor.market.provider;

import android.os.Bundle;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.communication.ClubServiceProxy;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.user.User;

public class ReviewsDataProvider extends DataProvider
{
	RealtimeTaskExecutor taskExecutor;

	AppServiceProxy appProxy;
	ClubServiceProxy clubProxy;

	/**
	 * Identifies the item in the package and review calls; it starts as the constructor value and
	 * is replaced by the loaded package's id once GetPackageTask finishes with data.
	 */
	long itemId;
	String namespace;

	// status: 0 = none, 1 = started, 2 = finished, 3 = static
	public DataProvider.DataUnit pack = new DataUnit();
	public DataProvider.DataUnit myReview = new DataUnit();

	public ReviewsDataProvider(long itemId, String namespace)
	{

		this.itemId = itemId;
		this.namespace = namespace;
		taskExecutor = new RealtimeTaskExecutor("ReviewsDataProvider", 1, 4);
	}

	/**
	 * Starting from a known package marks pack static, so providePackage answers at once, even on
	 * refresh, and no package request is sent.
	 */
	public ReviewsDataProvider(PackageModel pm)
	{
		this.itemId = pm.id;
		this.namespace = pm.namespace;
		pack.status = DATA_STATUS_STATIC;
		pack.data = pm;
		taskExecutor = new RealtimeTaskExecutor("ReviewsDataProvider", 1, 4);
	}

	@Override
	public void destroy()
	{
		taskExecutor.forceShutdown();
	}

	public void providePackage(OnDataProvidedListener listener)
	{
		providePackage(listener, false);
	}

	public void providePackage(OnDataProvidedListener listener, boolean refresh)
	{
		synchronized (pack.listenerLock)
		{
			pack.listener = listener;
		}
		if (refresh)
		{
			if (pack.future != null)
			{
				pack.future.cancel(true);
				pack.future = null;
			}
			if (pack.status != DATA_STATUS_STATIC)
				pack.status = DATA_STATUS_NONE;
		}

		if (pack.status == DATA_STATUS_PROVIDED || pack.status == DATA_STATUS_STATIC)
		{
			// the provide is finished before
			listener.onFinish();
		}
		else
		{
			// not started or failed
			if (pack.future == null || pack.future.isCancelled())
			{
				pack.future = taskExecutor.execute(new GetPackageTask(this));
			}
		}
	}

	/**
	 * There is no refresh flag: once the review is provided it is served from cache on every later
	 * call, and only staticMyReview replaces it.
	 */
	public void provideMyReview(OnDataProvidedListener listener)
	{
		synchronized (myReview.listenerLock)
		{
			myReview.listener = listener;
		}
		if (myReview.status == DATA_STATUS_PROVIDED || myReview.status == DATA_STATUS_STATIC)
		{
			listener.onFinish();
		}
		else
		{
			// not started or failed
			if (myReview.future == null || myReview.future.isCancelled())
			{
				myReview.future = taskExecutor.execute(new GetReviewsTask(this));
			}
		}
	}

	public void staticMyReview(ReviewModel r)
	{
		myReview.data = r;
		myReview.status = DATA_STATUS_STATIC;
	}

	/**
	 * Both setters queue the same SetReviewTask and neither touches the cached myReview unit,
	 * which keeps its earlier value until staticMyReview replaces it.
	 */
	public void setMyReview(float rate, String comment, int versionCode, OnDataProvidedListener listener)
	{
		taskExecutor.execute(new SetReviewTask(this, rate, comment, versionCode, listener));
	}

	public void setReview(float rate, String comment, int versionCode, OnDataProvidedListener listener)
	{
		taskExecutor.execute(new SetReviewTask(this, rate, comment, versionCode, listener));
	}

	/**
	 * Each call queues its own task and keeps no future, so nothing here cancels or merges
	 * repeated likes.
	 */
	public void likeReview(long reviewId, boolean undo, OnDataProvidedListener listener)
	{
		taskExecutor.execute(new LikeReviewTask(this, reviewId, undo, listener));
	}

	class GetReviewsTask extends Task
	{
		final ReviewsDataProvider provider;

		GetReviewsTask(ReviewsDataProvider provider)
		{
			super();

			this.provider = provider;
		}

		@Override
		public void onStart()
		{
			provider.myReview.status = DATA_STATUS_PROVIDING;
		}

		@Override
		public void onExecute()
		{
			if (provider.clubProxy == null)
				provider.clubProxy = ClubServiceProxy.newInstance();
			// Without an account no request is sent; data becomes null and the unit still ends as
			// provided.
			if (User.hasAccount())
			{
				ReviewModel reviews = provider.clubProxy.getMyReview(provider.itemId);
				provider.myReview.data = reviews;
			}
			else
			{
				provider.myReview.data = null;
			}
		}

		@Override
		public void onFinish()
		{
			provider.myReview.status = DATA_STATUS_PROVIDED;
			synchronized (provider.myReview.listenerLock)
			{
				try
				{
					provider.myReview.listener.onFinish();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}
	}

	class GetPackageTask extends Task
	{
		final ReviewsDataProvider provider;

		GetPackageTask(ReviewsDataProvider provider)
		{
			super();

			this.provider = provider;
		}

		@Override
		public void onStart()
		{
			provider.pack.status = DATA_STATUS_PROVIDING;
		}

		@Override
		public void onExecute()
		{
			if (provider.appProxy == null)
				provider.appProxy = AppServiceProxy.newInstance();

			Bundle bundle = provider.appProxy.getPackageInfo(provider.itemId, provider.namespace);

			// Data may be null when the bundle has no Package entry; the result code is stored
			// either way.
			PackageModel packageModel = (PackageModel) bundle.getSerializable("Package");
			provider.pack.data = packageModel;
			provider.pack.resultCode = bundle.getInt("ResultCode");
		}

		@Override
		public void onFinish()
		{
			provider.pack.status = DATA_STATUS_PROVIDED;
			if (provider.pack.data != null)
			{
				// Aligns itemId with the package the service returned, so later review fetches and
				// SetReviewTask use that id rather than the one passed in.
				provider.itemId = ((PackageModel) provider.pack.data).id;
			}

			synchronized (provider.pack.listenerLock)
			{
				if (provider.pack.listener != null)
				{
					try
					{
						provider.pack.listener.onFinish();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		}
	}

	class SetReviewTask extends Task
	{
		final ReviewsDataProvider provider;
		OnDataProvidedListener listener;
		public float rate;
		public String comment;
		int appVersionCode;
		boolean result;

		public SetReviewTask(ReviewsDataProvider provider, float rate, String comment, int appVersionCode,
				OnDataProvidedListener listener)
		{
			super();
			this.provider = provider;
			this.rate = rate;
			this.comment = comment;
			this.listener = listener;
			this.appVersionCode = appVersionCode;
		}

		@Override
		public void onExecute()
		{
			if (provider.clubProxy == null)
				provider.clubProxy = ClubServiceProxy.newInstance();

			// The rating is truncated to an int before sending: a rate of 4.7 is sent as 4.
			result = provider.clubProxy.setReview(provider.itemId, comment, (int) rate, appVersionCode);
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

	class LikeReviewTask extends Task
	{
		final ReviewsDataProvider provider;
		OnDataProvidedListener listener;
		public long reviewId;
		public boolean undo;
		boolean result;

		public LikeReviewTask(ReviewsDataProvider provider, long reviewId2, boolean undo,
				OnDataProvidedListener listener)
		{
			super();
			this.provider = provider;
			this.reviewId = reviewId2;
			this.undo = undo;
			this.listener = listener;

		}

		@Override
		public void onExecute()
		{
			if (provider.clubProxy == null)
				provider.clubProxy = ClubServiceProxy.newInstance();

			// The second argument is always true and the third is the inverse of undo: undo false
			// sends true, undo true sends false.
			int res = provider.clubProxy.likeReview(reviewId, true, !undo);
			// Any return other than Integer.MIN_VALUE counts as success; the listener gets only
			// this boolean, not the returned value.
			result = res != Integer.MIN_VALUE;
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
