package com.lannedor.account.auth;

import android.os.Bundle;

/**
 * User data stored with the account in AccountManager.
 */
public class AccountUserData {

	String nickname;

	String userId;

	String systemUserId;

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setSystemUserId(String systemUserId) {
		this.systemUserId = systemUserId;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("Nickname", nickname);
		bundle.putString("UserID", userId);
		// the older wizard has no system user id: an unset value is left out, as getUserData reads it
		if (systemUserId != null)
			bundle.putString("SystemUserID", systemUserId);
		return bundle;
	}
}
