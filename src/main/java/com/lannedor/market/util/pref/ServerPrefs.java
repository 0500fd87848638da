/*
 * Holds server settings in the ServerPrefs file and refreshes them from a server configuration
 * response. updatePrefsFromServer fetches a Bundle through BaseFilterProxy and, on success, copies
 * the server and notification addresses and two cache expiry times into this file. Callers reach
 * it through the single static instance and must call init first.
 */
package com.lannedor.market.util.pref;

import android.content.Context;
import android.os.Bundle;

import com.lannedor.account.util.AccountPrefs;
import com.lannedor.market.communication.BaseFilterProxy;

public class ServerPrefs extends BasePreferences {
	private static ServerPrefs	instance		= new ServerPrefs();
	public static final String	PrefName		= "ServerPrefs";
	public static final String	PREF_SERVER_IP	= "ServerIP";

	public static final String	PREF_CACHE_EXPIRE_TIME_HOME			= "CacheExpireTimeHome";
	public static final String	PREF_CACHE_EXPIRE_TIME				= "CacheExpireTime";

	public static final String	PREF_NOTIFICATION_IP				= "NotificationIP";

	public static ServerPrefs getInstance() {
		return instance;
	}

	public void init(Context context) {
		super.init(context, PrefName);
	}

	public boolean updatePrefsFromServer(BaseFilterProxy filters) {
		boolean isSuccess = false;
		// A null proxy is replaced by a default one, so callers may pass null.
		if (filters == null)
			filters = new BaseFilterProxy();

		Bundle params = filters.getServerConfiguration();
		// a result code of 0 means the server answered successfully
		if (params.getInt("ResultCode") == 0) {
			setString(ServerPrefs.PREF_SERVER_IP, params.getString("ServerIP"));
			setString(ServerPrefs.PREF_NOTIFICATION_IP, params.getString("NotificationIP"));
			// the same configuration holds the account library's SMS gateway
			AccountPrefs.Instance.setSMSGateway(params.getString("SMSGateway"));
			setInteger(ServerPrefs.PREF_CACHE_EXPIRE_TIME_HOME, params.getInt("CacheExpireTimeHome"));
			setInteger(ServerPrefs.PREF_CACHE_EXPIRE_TIME, params.getInt("CacheExpireTime"));
			// Each value was committed separately above; a false result means none of them was
			// written.
			isSuccess = true;
		}
		return isSuccess;
	}
}
