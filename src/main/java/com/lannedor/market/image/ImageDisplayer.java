/*
 * Queues views that should show a package's logo file from local storage and hands them to a
 * worker pool one at a time from the main looper. display tags each view with a stable id and the
 * file location, cancels its earlier load and puts it in the queue. The queue is a TreeMap keyed
 * by id, shared with tick under its own lock, and tick drains it every 100 ms. init must run
 * first: it sets the root path, executor and handler and starts the tick loop.
 */
package com.lannedor.market.image;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;

import java.io.File;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Future;

public class ImageDisplayer {
	public static ImageDisplayer Instance = new ImageDisplayer();
	
	Context context;
	File rootDir;
	String rootDirName;
	RealtimeTaskExecutor taskExecutor;
	
	/**
	 * A view keeps its id, so a second display call before the next tick replaces its queued entry
	 * instead of adding another.
	 */
	SortedMap tasks = new TreeMap();
	Handler handler;
	
	static final long INTERVAL = 100;
	int availableId;
	
	public void init(Context context) {
		this.context = context;
		rootDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.lannedor.market/cache");
		rootDirName = rootDir.getAbsolutePath();
		
		availableId = 0;
		
		taskExecutor = new RealtimeTaskExecutor("CandoImageDisplayer", 4, 4);
		this.handler = new Handler(Looper.getMainLooper());
		
		this.handler.postDelayed(tick, INTERVAL);
	}
	
	public void display(PackageModel pm, ImageView aim) {
		// Example: namespace a.b with versionCode 3 gives <root>/a.b_3/logo, the same layout that
		// ImageFileNameGenerator uses for icon URIs.
		String location = rootDirName + "/" + pm.namespace + "_" + pm.versionCode + "/" + "logo";
		Integer id = (Integer)aim.getTag(R.id.image_display_id);
		if (id == null)
			id = availableId ++;
		
		Future future = (Future)aim.getTag(R.id.image_display_future);
		if (future != null) {
			// Stops the load that an earlier tick started for this view, if it is still pending or
			// running.
			future.cancel(true);
		}
		
		aim.setTag(R.id.image_display_id, id);
		aim.setTag(R.id.image_display_location, location);
		
		synchronized (tasks) {
			tasks.put(id, aim);
		}
	}
	
	// Starts loading at most one queued view per tick, lowest id first, then reschedules itself.
	Runnable tick = new Runnable() {
		public void run() {
			ImageView aim = null;
			synchronized (tasks) {
				if (!tasks.isEmpty()) {
					Integer key = (Integer)tasks.firstKey();
					aim = (ImageView)tasks.get(key);
					
					tasks.remove(key);
				}
			}
			
			if (aim != null) {
				String location = (String)aim.getTag(R.id.image_display_location);
				Future future = taskExecutor.execute(new LoadnDisplayTask(location, aim));
				// Stored so that the next display call on this view can cancel this load.
				aim.setTag(R.id.image_display_future, future);
			}
			
			// Reposting on every run keeps the loop going indefinitely, polling even when the
			// queue is empty.
			handler.postDelayed(tick, INTERVAL);
		}
	};
}
