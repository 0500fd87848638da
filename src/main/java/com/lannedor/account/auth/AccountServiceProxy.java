/*
 * Builds each account-server request from the device UUID plus the fields of that call, sends it
 * with doPost or doGet, and turns the answer into a Bundle through toResult; verifyEmails uses its
 * own mapping. The calls that act on the signed-in user (change username, change nickname, get and
 * set profile) also send the user id and pass AsrUser.Instance's auth token, both read at the
 * moment of the call. Each method returns only once the response it maps has arrived. Callers tell
 * the outcome apart by the "Code" key and then read the other keys that toResult copied.
 */
package com.lannedor.account.auth;

import android.os.Bundle;

import com.lannedor.account.AsrUser;
import com.lannedor.account.UserProfileInfo;
import com.lannedor.account.model.EmailModel;
import com.lannedor.account.model.parser.EmailModelParser;
import com.lannedor.account.model.parser.ModelParserUtil;
import com.lannedor.account.model.parser.XMLObject;
import com.lannedor.market.communication.BaseProxy.BasicRequestParam;
import com.lannedor.market.communication.BaseProxy.BasicResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls of the account server. Every answer is a Bundle with an int "Code": 0 ok, -1 server
 * error, the network error code the call is given (1, or 2 for the password reset requests), or
 * the code the server answers (401 wrong password, 4 or 5 user name taken, ...). The server
 * answers <account><code/>...</account>; its fields are copied under the keys the callers read.
 */
public class AccountServiceProxy extends BaseProxy {

	/**
	 * Base of every endpoint below; each call appends its own name, so login posts to URL_SERVICE
	 * + "asr/login".
	 */
	public static final String URL_SERVICE_ACCOUNT = URL_SERVICE + "asr/";

	/**
	 * Declares no instance fields of its own, so a fresh proxy can be made for each call.
	 */
	public static AccountServiceProxy newInstance() {
		return new AccountServiceProxy();
	}

	/**
	 * On Code 0 the Bundle carries "Token" and any user fields the server adds; a network failure
	 * gives Code 1.
	 */
	public Bundle login(String username, String password) {
		BasicResponse response = doPost(URL_SERVICE_ACCOUNT + "login", new BasicRequestParam[] {
				new BasicRequestParam("uuid", AsrUser.Instance.getUUID()),
				new BasicRequestParam("user", username),
				new BasicRequestParam("password", password)
		});
		return toResult(response, 1);
	}

	/**
	 * The two flags are sent unchanged as request-verify and is-email; the server decides what
	 * they mean.
	 */
	public Bundle signup(String username, String password, String name, boolean requestVerify, boolean isEmail) {
		BasicResponse response = doPost(URL_SERVICE_ACCOUNT + "signup", new BasicRequestParam[] {
				new BasicRequestParam("uuid", AsrUser.Instance.getUUID()),
				new BasicRequestParam("user", username),
				new BasicRequestParam("password", password),
				new BasicRequestParam("name", name),
				new BasicRequestParam("request-verify", requestVerify),
				new BasicRequestParam("is-email", isEmail)
		});
		return toResult(response, 1);
	}

	/**
	 * Unlike login and signup, the three reset calls report a network failure as Code 2 instead of
	 * 1.
	 */
	public Bundle requestResetPassword(String username) {
		BasicResponse response = doPost(URL_SERVICE_ACCOUNT + "reset-password-request", new BasicRequestParam[] {
				new BasicRequestParam("uuid", AsrUser.Instance.getUUID()),
				new BasicRequestParam("user", username)
		});
		return toResult(response, 2);
	}

	/**
	 * Sends the password together with the user name to reset-password-mobile; a network failure
	 * gives Code 2.
	 */
	public Bundle requestResetPasswordMobile(String username, String password) {
		BasicResponse response = doPost(URL_SERVICE_ACCOUNT + "reset-password-mobile", new BasicRequestParam[] {
				new BasicRequestParam("uuid", AsrUser.Instance.getUUID()),
				new BasicRequestParam("user", username),
				new BasicRequestParam("password", password)
		});
		return toResult(response, 2);
	}

	/**
	 * Completes a reset with the code the user received and the new password; a network failure
	 * gives Code 2.
	 */
	public Bundle resetPassword(String username, String newPassword, String verificationCode, boolean isEmail) {
		BasicResponse response = doPost(URL_SERVICE_ACCOUNT + "reset-password", new BasicRequestParam[] {
				new BasicRequestParam("uuid", AsrUser.Instance.getUUID()),
				new BasicRequestParam("user", username),
				new BasicRequestParam("password", newPassword),
				new BasicRequestParam("code", verificationCode),
				new BasicRequestParam("is-email", isEmail)
		});
		return toResult(response, 2);
	}

	/**
	 * Asks the server about the given e-mails; on success "Emails" holds its answer as the JSON of
	 * EmailModel.toString.
	 */
	public Bundle verifyEmails(List emails) {
		// Every element must be an EmailModel; each one adds another "email" parameter after the
		// uuid, so three e-mails send three email fields.
		List<BasicRequestParam> params = new ArrayList<BasicRequestParam>();
		params.add(new BasicRequestParam("uuid", AsrUser.Instance.getUUID()));
		for (Object email : emails) {
			params.add(new BasicRequestParam("email", ((EmailModel) email).email));
		}
		BasicResponse response = doPost(URL_SERVICE_ACCOUNT + "verify-emails", params.toArray(new BasicRequestParam[params.size()]));

		Bundle result = new Bundle();
		// Any status below 300 with a body counts as success here; the body is not checked for an
		// account code, and a 401 falls into the else branch as -1.
		if (response.statusCode < 300 && response.result != null) {
			result.putInt("Code", 0);
			result.putString("Emails", EmailModel.toString(EmailModelParser.parseEmailVerifications(response.result)));
		} else {
			result.putInt("Code", response.statusCode == STATUS_CODE_ERROR_NETWORK ? 1 : -1);
		}
		return result;
	}

	/**
	 * Needs a signed-in user, because the user id and the auth token come from AsrUser.Instance.
	 */
	public Bundle changeUsername(String username, boolean requestVerify, boolean isEmail) {
		BasicResponse response = doPost(URL_SERVICE_ACCOUNT + "change-username", new BasicRequestParam[] {
				new BasicRequestParam("uuid", AsrUser.Instance.getUUID()),
				new BasicRequestParam("user-id", AsrUser.Instance.getUserId()),
				new BasicRequestParam("user", username),
				new BasicRequestParam("request-verify", requestVerify),
				new BasicRequestParam("is-email", isEmail)
		}, AsrUser.Instance.getAuthToken());
		return toResult(response, 1);
	}

	public Bundle changeNickname(String nickname) {
		BasicResponse response = doPost(URL_SERVICE_ACCOUNT + "change-nickname", new BasicRequestParam[] {
				new BasicRequestParam("uuid", AsrUser.Instance.getUUID()),
				new BasicRequestParam("user-id", AsrUser.Instance.getUserId()),
				new BasicRequestParam("nickname", nickname)
		}, AsrUser.Instance.getAuthToken());
		return toResult(response, 1);
	}

	/**
	 * A GET rather than a POST; on success toResult fills Nickname, FullName, Gender and BirthDate
	 * from whatever the answer holds.
	 */
	public Bundle getMyProfile() {
		BasicResponse response = doGet(URL_SERVICE_ACCOUNT + "profile", new BasicRequestParam[] {
				new BasicRequestParam("uuid", AsrUser.Instance.getUUID()),
				new BasicRequestParam("user-id", AsrUser.Instance.getUserId())
		}, AsrUser.Instance.getAuthToken());
		return toResult(response, 1);
	}

	public Bundle setMyProfile(UserProfileInfo info) {
		List<BasicRequestParam> params = new ArrayList<BasicRequestParam>();
		params.add(new BasicRequestParam("uuid", AsrUser.Instance.getUUID()));
		params.add(new BasicRequestParam("user-id", AsrUser.Instance.getUserId()));
		params.add(new BasicRequestParam("nickname", info.nickname));
		params.add(new BasicRequestParam("full-name", info.fullname));
		// Gender and birth date are sent only when known, so a null value leaves that field out of
		// the request entirely.
		if (info.gender != null)
			params.add(new BasicRequestParam("gender", info.gender.intValue()));
		if (info.birthDate != null)
			params.add(new BasicRequestParam("birth-date", info.birthDate.longValue()));
		BasicResponse response = doPost(URL_SERVICE_ACCOUNT + "set-profile", params.toArray(new BasicRequestParam[params.size()]), AsrUser.Instance.getAuthToken());
		return toResult(response, 1);
	}

	/**
	 * The order of the checks matters: the network error comes first, then 401 is kept as it is,
	 * then any other status of 300 or more, or a missing body, becomes -1, and only then is the
	 * XML parsed. Example: status 200 with <account><code>5</code></account> gives Code 5; a
	 * missing code tag falls back to -1.
	 */
	Bundle toResult(BasicResponse response, int networkErrorCode) {
		Bundle result = new Bundle();
		if (response.statusCode == STATUS_CODE_ERROR_NETWORK) {
			result.putInt("Code", networkErrorCode);
		} else if (response.statusCode == 401) {
			result.putInt("Code", 401);
		} else if (response.statusCode >= 300 || response.result == null) {
			result.putInt("Code", -1);
		} else {
			// Any exception while parsing or reading the answer ends as Code -1; keys copied
			// before the failure stay in the Bundle.
			try {
				XMLObject account = ModelParserUtil.parse(response.result).getFirstXMLObject("account");
				result.putInt("Code", ConvertUtil.parseInt(account.getFirstString("code"), -1));
				copy(account, "token", result, "Token");
				copy(account, "nickname", result, "Nickname");
				copy(account, "user-id", result, "UserId");
				copy(account, "system-user-id", result, "SystemUserId");
				copy(account, "verification-code", result, "VerificationCode");
				copy(account, "full-name", result, "FullName");
				// Gender and BirthDate are put only when their tag exists; a tag that is present
				// but unparsable falls back to 0.
				if (account.getFirstString("gender") != null)
					result.putInt("Gender", ConvertUtil.parseInt(account.getFirstString("gender"), 0));
				if (account.getFirstString("birth-date") != null)
					result.putLong("BirthDate", ConvertUtil.parseLong(account.getFirstString("birth-date"), 0));
			} catch (Exception e) {
				result.putInt("Code", -1);
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * An absent tag leaves the key unset instead of storing null, so callers can test containsKey.
	 */
	static void copy(XMLObject from, String tag, Bundle to, String key) {
		String value = from.getFirstString(tag);
		if (value != null)
			to.putString(key, value);
	}
}
