/*
 * Runs the ServerPrefs update in the background with a new BaseFilterProxy. Then, on the UI
 * thread, it stores the current time as the last update time, but only when the update reports
 * success.
 */
package com.lannedor.account.util;

import android.os.AsyncTask;

import com.lannedor.market.communication.BaseFilterProxy;
import com.lannedor.market.util.pref.ServerPrefs;

import java.util.Date;

class UpdatePrefsFromServerTask extends AsyncTask<Void, Void, Boolean>{

			
	@Override
	protected Boolean doInBackground(Void... params) {
		BaseFilterProxy filter = new BaseFilterProxy();
		
		return ServerPrefs.getInstance().updatePrefsFromServer(filter);			
	}
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		if(result)
			AccountPrefs.Instance.setLastPrefUpdateTime((new Date()).getTime());
	}
}
