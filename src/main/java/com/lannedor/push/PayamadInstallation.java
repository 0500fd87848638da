/*
 * Holds this installation's server id and notification user id in one process-wide current
 * instance, which InstallationRegisterTask fills from preferences or from the server. It is
 * Parcelable so it can travel in intents. Its two scheduling methods hand registration and profile
 * updates to background tasks on the TaskEngine.
 */
package com.lannedor.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannedor.push.util.TaskEngine;

import java.util.Date;

public class PayamadInstallation implements Parcelable {
	private static final String PREF_INSTALLATION = "installation";

	private static final String KEY_ID = "id";
	private static final String KEY_NOTIF_USER_ID = "notifUserId";

	private static PayamadInstallation currentInstallation = new PayamadInstallation();

	public static PayamadInstallation getCurrentInstallation() {
		return currentInstallation;
	}

	long id;
	String notificationUserId;

	/**
	 * Package-private, so only this package and CREATOR create instances.
	 */
	PayamadInstallation() {
		// prevent external access to the default constructor
	}

	public long getId() {
		return id;
	}

	public String getNotificationUserId() {
		return notificationUserId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match createFromParcel: first the id as a long, then the user id string.
		out.writeLong(id);
		out.writeString(notificationUserId);
	}

	public static Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public final PayamadInstallation createFromParcel(Parcel in) {
			PayamadInstallation inst = new PayamadInstallation();
			inst.id = in.readLong();
			inst.notificationUserId = in.readString();
			return inst;
		}

		public final PayamadInstallation[] newArray(int size) {
			return new PayamadInstallation[size];
		}
	};

	void registerInBackground() {
		TaskEngine.getInstance().schedule(new InstallationRegisterTask(this));
	}

	public void updateInfo(Date birthDate, String mobile, Integer gender, String location) {
		TaskEngine.getInstance().schedule(new InstallationUpdateInfoTask(this, birthDate, mobile, gender, location));
	}
}
