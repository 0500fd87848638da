/*
 * Hosts the updates list screen: it inflates its own layout, registers with the UpdateManager
 * singleton and asks it for fresh data straight away. Each refresh or cached-load callback
 * rebuilds the list adapter, toggles the list and empty views, and queues a background task that
 * shows the last update time. Callers must call destroy() when the view is dropped, so the
 * listener registration, executor and adapter are released.
 */
package com.lannedor.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.adapter.EndlessUpdatesListAdapter;
import com.lannedor.market.download.DownloadManager;
import com.lannedor.market.download.update.UpdateManager;
import com.lannedor.market.download.update.UpdateManager.OnUpdateRefreshedListener;
import com.lannedor.market.download.update.UpdateManager.UpdatePackageModel;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.util.endless.EndlessAdapter;
import com.lannedor.market.view.AppListView;

import java.util.Calendar;
import java.util.List;

/**
 * Shows the list of available updates.
 */
public class UpdatesView extends RelativeLayout
{
	/**
	 * Context passed to the constructor, used for inflation and for building each new adapter.
	 */
	Context mContext;
	
	AppListView lstUpdates;
	View txtEmptyList;
	View lytStatusbar;
	View lytLoading;
	View lblRefresh;
    TextView txtRefreshTime;
	View btnRefresh;

	EndlessUpdatesListAdapter updatesAdapter;
	
	RealtimeTaskExecutor taskExecutor;
	
	/**
	 * All three constructors store the context and then run the same init().
	 */
	public UpdatesView(Context context) 
	{
		super(context);
		
		mContext = context;
		init();
	}
	
	public UpdatesView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		mContext = context;
		init();
	}
	
	public UpdatesView(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
		
		mContext = context;
		init();
	}
	
	
	/**
	 * Field initializers run before the constructor body, so onRefreshClicked and
	 * onUpdatesRefreshed are already set when init() uses them.
	 */
	void init()
	{
		ViewUtil.inflate(mContext, R.layout.view_updates, this);
		
		lstUpdates = (AppListView) findViewById(R.id.lstUpdates);
		txtEmptyList = findViewById(R.id.txtEmptyList);
		lytStatusbar = findViewById(R.id.lytStatusBar);
		lblRefresh = findViewById(R.id.lblRefresh);
		txtRefreshTime = (TextView)findViewById(R.id.txtRefreshTime);
		btnRefresh = findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(onRefreshClicked);
		lytLoading = findViewById(R.id.lytLoading);
		
		// The listener stays registered on the singleton until destroy() removes it.
		UpdateManager.Instance.addUpdateRefreshListener(onUpdatesRefreshed);
		
		//Get data
		onRefreshClicked.onClick(null);
		
		// The executor is created with the name "UpdatesView" and the arguments 1 and 4.
		// ShowUpdateTimeTask runs on it.
		taskExecutor = new RealtimeTaskExecutor("UpdatesView", 1, 4);
	}
	
	/**
	 * Undoes what init() set up: it stops pending time tasks, unregisters the refresh listener and
	 * destroys the adapter if one was built.
	 */
	public void destroy()
	{
		taskExecutor.forceShutdown();
		
		UpdateManager.Instance.removeUpdateRefreshListener(onUpdatesRefreshed);
		
		if (updatesAdapter != null)
		updatesAdapter.destroy();
	}
	
	/**
	 * Exactly one of the list and the empty-list text is visible. A count of 0 shows the empty
	 * text. Needs updatesAdapter to be non-null.
	 */
	final void checkVisibility()
	{
		lstUpdates.setVisibility(updatesAdapter.getCount() <= 0 ? GONE : VISIBLE);
		txtEmptyList.setVisibility(updatesAdapter.getCount() > 0 ? GONE : VISIBLE);
	}
	
	
	//******************************************* Endless List 
	
	OnClickListener onRefreshClicked = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			lytLoading.setVisibility(View.VISIBLE);
			//Get data from server
			UpdateManager.Instance.forceUpdate();
		}
	};
	
	/**
	 * Re-checks visibility each time the endless adapter finishes appending a page, because the
	 * count may have gone from 0 to more than 0.
	 */
	EndlessAdapter.OnFinishAppendingListener finishAppendingListener = new EndlessAdapter.OnFinishAppendingListener() 
	{
		@Override
		public void onFinish()
		{			
			checkVisibility();
		}
	};
	
	/**
	 * Both callbacks do the same thing. They replace the adapter with a fresh one bound to
	 * lstUpdates, clear the time label until ShowUpdateTimeTask fills it again, update visibility
	 * and hide the loading overlay.
	 */
	UpdateManager.OnUpdateRefreshedListener onUpdatesRefreshed = new UpdateManager.OnUpdateRefreshedListener()
	{
		@Override
		public void onUpdateRefreshed(boolean cancelled) 
		{
			updatesAdapter = new EndlessUpdatesListAdapter(mContext, lstUpdates);
			updatesAdapter.setOnFinishAppendingListener(finishAppendingListener);
			lstUpdates.setAdapter(updatesAdapter);
			txtRefreshTime.setText("");
			taskExecutor.execute(new ShowUpdateTimeTask());
			checkVisibility();
			lytLoading.setVisibility(View.GONE);
		}
		
		@Override
		public void onCachedUpdatesLoaded()
		{
			updatesAdapter = new EndlessUpdatesListAdapter(mContext, lstUpdates);
			updatesAdapter.setOnFinishAppendingListener(finishAppendingListener);
			lstUpdates.setAdapter(updatesAdapter);
			txtRefreshTime.setText("");
			taskExecutor.execute(new ShowUpdateTimeTask());
			checkVisibility();
			lytLoading.setVisibility(View.GONE);
		}
		
	};
	
	/**
	 * Starts one download-and-install per package in the current adapter. A null or empty list
	 * does nothing.
	 */
	public void updateAll()
	{
		List<UpdateManager.UpdatePackageModel> updatePackages = updatesAdapter.getUpdatePackages();
		if (updatePackages != null && updatePackages.size() > 0)
		{
			for (int i=0; i<updatePackages.size(); i++)
			{
				DownloadManager.Instance.downloadAndInstallAPK(updatePackages.get(i).to, null);
			}
		}
	}
	
	/**
	 * onExecute builds the label text and onFinish writes it to txtRefreshTime. strTime carries
	 * the value between the two phases.
	 */
	class ShowUpdateTimeTask extends Task
	{
		String strTime;
		
		@Override
		public void onExecute() 
		{
			long lastUpdate = UpdateManager.Instance.getLastUpdateTime();
			// A last-update time of 0 or less counts as never updated and gives an empty label. A
			// positive value is read as epoch milliseconds.
			if (lastUpdate > 0)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(lastUpdate);
				strTime = StringUtil.formatDateAndTime(calendar);
			}
			else
			{
				strTime = "";
			}
		}
		
		@Override
		public void onFinish() 
		{
			txtRefreshTime.setText(strTime);
		}
	}
}
