/*
 * Background task that makes sure this installation has a server-assigned id and notification user
 * id. It reuses the values cached in the "installation" preferences and calls the proxy's register
 * only when either value is missing, then caches a successful result. When the task finishes it
 * starts the push service, whether or not registration succeeded.
 */
package com.lannedor.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.push.communication.PayamadProxy;
import com.lannedor.cando.common.task.Task;

class InstallationRegisterTask extends Task {
	PayamadProxy proxy;
	final PayamadInstallation installation;

	InstallationRegisterTask(PayamadInstallation installation) {
		this.installation = installation;
	}

	@Override
	public void onExecute() {
		SharedPreferences prefs = Payamad.getInstance().getContext()
				.getSharedPreferences("installation", Context.MODE_PRIVATE);
		installation.id = prefs.getLong("id", -1);
		installation.notificationUserId = prefs.getString("notifUserId", "");

		// An id of -1 (the default when nothing was saved) or an empty user id triggers a fresh
		// registration.
		if (installation.id <= 0 || TextUtils.isEmpty(installation.notificationUserId)) {
			if (proxy == null)
				proxy = new PayamadProxy();

			Bundle res = proxy.register(Payamad.getInstance().getApplicationId(), Payamad.getInstance().getAppVersion(),
					Payamad.getInstance().getClientKey(), Payamad.getInstance().getDeviceUUID());
			// On a null bundle or any other result code, the fields keep what was read from
			// preferences and nothing is saved, so the next run tries again.
			if (res != null && res.getInt("result-code") == PayamadProxy.RESULT_OK) {
				installation.id = res.getLong("installation_id");
				installation.notificationUserId = res.getString("installation_notif_id");
				Log.i(Payamad.LOG_TAG, "notificationUserId=" + installation.notificationUserId);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("id", installation.id);
				editor.putString("notifUserId", installation.notificationUserId);
				editor.commit();
			}
		}
	}

	@Override
	public void onFinish() {
		super.onFinish();
		// make sure push service is started after the installation register
		PushService.start(Payamad.getInstance().getContext());
	}
}
