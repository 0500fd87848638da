/*
 * Background task that sends optional profile details (birth date, mobile, gender, location) to
 * the server through the proxy, keyed by this device's UUID.
 */
package com.lannedor.push;

import com.lannedor.push.communication.PayamadProxy;
import com.lannedor.cando.common.task.Task;

import java.util.Date;

class InstallationUpdateInfoTask extends Task {

	PayamadProxy proxy;
	final PayamadInstallation installation;
	Date birthDate;
	String mobile;
	Integer gender;
	String location;

	public InstallationUpdateInfoTask(PayamadInstallation installation, Date birthDate, String mobile, Integer gender,
			String location) {
		this.installation = installation;
		this.birthDate = birthDate;
		this.mobile = mobile;
		this.gender = gender;
		this.location = location;
	}

	@Override
	public void onExecute() {
		// The proxy is created lazily and kept in the field, so later executions of the same task
		// reuse it.
		if (proxy == null)
			proxy = new PayamadProxy();
		proxy.postInfo(Payamad.getInstance().getDeviceUUID(), birthDate, mobile, gender, location);
	}
}
