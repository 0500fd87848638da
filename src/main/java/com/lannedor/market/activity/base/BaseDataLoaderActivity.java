/*
 * Runs numbered data loads on a background executor and tracks each one in a DataPack holding
 * status, result code, payload and future, in a map keyed by id. loadData creates or reuses the
 * pack and schedules a LoadDataTask. The task marks it loading, calls onLoadingData for the
 * subclass to fetch and store results with putData or putStaticData, then marks it loaded and
 * calls onLoadingFinished.
 */
package com.lannedor.market.activity.base;

import android.app.Activity;
import android.os.Bundle;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Future;

public class BaseDataLoaderActivity extends Activity {
	/* Constants */
	final static int STATUS_NONE = 0;
	final static int STATUS_SCHEDULED = 1;
	final static int STATUS_LOADING = 2;
	final static int STATUS_LOADED = 3;
	final static int STATUS_STATIC = 4;
	
	/* Variables */
	RealtimeTaskExecutor taskExecutor;
	/**
	 * Maps Integer ids, autoboxed from int, to DataPack; loadData, putData and LoadDataTask use it
	 * only under its own lock.
	 */
	HashMap packs = new HashMap();
	
	/* Methods */
	protected void loadData(int id) {
		loadData(id, false);
	}
	
	protected void loadData(int id, boolean forced) {
		if(taskExecutor == null) {
			// The executor is created lazily on the first load and named after the concrete
			// subclass.
			taskExecutor = new RealtimeTaskExecutor(getClass().getName(), 1, 4);
		}
		
		DataPack pack = null;
		synchronized(packs) {
			// An existing pack is reused so its status carries across calls; putting it back again
			// is harmless.
			if(packs.containsKey(id)) {
				pack = (DataPack) packs.get(id);
			}
			
			if(pack == null) {
				pack = new DataPack();
			}
			
			packs.put(id, pack);
		}
		
		// A new pack (NONE) always loads, and a LOADED pack reloads only when forced. SCHEDULED,
		// LOADING and STATIC packs ignore the call even when it is forced, so for example a forced
		// call on a LOADING pack does nothing.
		if(pack.status == STATUS_NONE || (forced && pack.status == STATUS_LOADED)) {
			pack.status = STATUS_SCHEDULED;
			
			// An earlier run that has not completed is cancelled with interruption before its
			// future is replaced.
			if(forced && (pack.future != null) && (! pack.future.isCancelled()) && (! pack.future.isDone())) {
				pack.future.cancel(true);
			}
			
			pack.future = taskExecutor.execute(new LoadDataTask(this, id));
		}
	}
	
	/**
	 * Called from LoadDataTask.onExecute; subclasses fetch the data for this id here and store it
	 * with putData or putStaticData.
	 */
	protected void onLoadingData(int id) {
		
	}
	
	protected void onLoadingFinished(int id, DataPack pack) {
		
	}
	
	/**
	 * An id with no pack is ignored, and status is left for the task to set.
	 */
	protected final void putData(int id, int resultCode, Serializable data) {
		DataPack pack;
		synchronized(packs) {
			pack = (DataPack) packs.get(id);
		}
		if(pack != null) {
			pack.data = data;
			pack.resultCode = resultCode;
		}
	}
	
	protected final void putStaticData(int id, int resultCode, Serializable data) {
		DataPack pack;
		synchronized(packs) {
			pack = (DataPack) packs.get(id);
		}
		if(pack != null) {
			pack.data = data;
			pack.resultCode = resultCode;
			// STATIC stops onFinish from overwriting the status with LOADED and makes loadData
			// skip this id from then on, even when forced.
			pack.status = STATUS_STATIC;
		}
	}

	/* Overridden Methods */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		Iterator iterator = packs.keySet().iterator();
		while(iterator.hasNext()) {
			Integer id = (Integer) iterator.next();
			DataPack pack = (DataPack) packs.get(id);
			
			Bundle packBundle = new Bundle();
			packBundle.putInt("", pack.status);
			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause(); 
		
		if(isFinishing()) {
			
		}
	}
	
	static class LoadDataTask extends Task {
		BaseDataLoaderActivity activity;
		int dataId;
		DataPack dataPack;
		
		/**
		 * loadData stores the pack before building the task, so the pack read here is the one for
		 * this run.
		 */
		public LoadDataTask(BaseDataLoaderActivity activity, int dataId) {
			this.activity = activity;
			this.dataId = dataId;
			synchronized(this.activity.packs) {
				this.dataPack = (DataPack) this.activity.packs.get(dataId);
			}
		}
		
		
		@Override
		public void onStart() {
			dataPack.status = STATUS_LOADING;
		}

		@Override
		public void onExecute() {
			activity.onLoadingData(dataId);
		}
		
		@Override
		public void onFinish() {
			// Keeps a STATIC mark that putStaticData set during onLoadingData.
			if(dataPack.status != STATUS_STATIC) {
				dataPack.status = STATUS_LOADED;
			}
			activity.onLoadingFinished(dataId, dataPack);
		}
		
	}
	
	/**
	 * Load state for one id; status starts at NONE, which is what lets the first loadData schedule
	 * it.
	 */
	static class DataPack {
		int id;
		int status = STATUS_NONE;
		int resultCode;
		Serializable data;
		Future future;
	}
}
