package com.lannedor.market.download.update;

import android.text.TextUtils;

import com.lannedor.cando.common.task.Task;
import com.lannedor.market.util.Path;

/**
 * Loads the cached snapshot from disk without contacting the server.
 */
class UpdateManager$LoadUpdateInfoTask extends Task {

	final UpdateManager manager;
	
	UpdateManager$LoadUpdateInfoTask(UpdateManager manager) {
		super();
		this.manager = manager;
	}
	
	UpdateInfo updateInfo;

	@Override
	public void onExecute() {
		
		String cacheJSON = null;
		try {
			synchronized(manager.fileLock) {
            	Path file = new Path(manager.getCacheFilePath());
            	// With no file, updateInfo stays null and the current snapshot is kept. Listeners
            	// are still notified in onFinish.
            	if(!file.exists())
            		return;
       			cacheJSON = file.readToEnd(); 
			}
		} catch (Exception ex) {
	    	ex.printStackTrace();
	    }
		
		if(!TextUtils.isEmpty(cacheJSON))
			updateInfo  = UpdateInfo.fromJSONString(cacheJSON);
	}

	@Override
	public void onFinish() {
		// Cleared so loadUpdateCache can start another load.
		manager.loadUpdateInfoTask = null;
        if(updateInfo != null)
        	manager.currentUpdateInfo = updateInfo;

        for(UpdateManager$OnUpdateRefreshedListener listener : manager.updateRefreshListeners) {
        	listener.onCachedUpdatesLoaded();
        }

	}
}
