/*
 * Robolectric UI tests of signing in, signing up and resetting a password against the test server
 * from ServerTestBase. Host opens activities, plays scripts of semicolon-separated steps
 * (field=value types into a field, a bare id clicks it) and collects toasts and visible texts.
 * server.calls records the requests made and server.catalogue holds the stored user rows, so each
 * test checks what the screens show as well as what reached the server or the AccountManager.
 */
package com.lannedor.account.act;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannedor.market.activity.AboutActivity;
import com.lannedor.market.activity.ProfileActivity;
import com.lannedor.market.activity.base.BaseSlidingMenuActivity;
import com.lannedor.market.communication.BaseFilterProxy;
import com.lannedor.market.util.pref.ServerPrefs;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAccountActivityTest extends ServerTestBase {

	AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());

	/**
	 * Builds an explicit intent for the screen on the Robolectric application and lets Host start
	 * it.
	 */
	Activity open(Class<? extends Activity> screen) throws Exception {
		return Host.open(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/**
	 * Reads the private menu field of BaseSlidingMenuActivity by reflection, collects the views
	 * whose text matches title, and clicks the parent of the first one, which is the row holding
	 * the label. With no match, found.get(0) throws IndexOutOfBoundsException.
	 */
	static void clickMenuRow(Activity activity, String title) throws Exception {
		Field field = BaseSlidingMenuActivity.class.getDeclaredField("menu");
		field.setAccessible(true);
		ArrayList<View> found = new ArrayList<>();
		((View) field.get(activity)).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
	}

	@Test
	public void signsInFromTheSlidingMenuAndTheProfileShowsTheNickname() throws Exception {
		// AboutActivity stands in as the home screen that holds the sliding menu.
		Activity home = open(AboutActivity.class);
		clickMenuRow(home, "Profile");
		Activity top = Host.play(home, "edtUsername=sara@mail.example;edtPassword=secret12;btnLogin");
		// Once the login script has run, home is on top again, so the sign-in screen has closed.
		assertEquals(home, top);
		Account account = accounts.getAccountsByType("com.lannedor.account.authentication")[0];
		assertEquals("sara@mail.example", account.name);
		// The Nickname user data comes from the server's answer, not from anything typed.
		assertEquals("Sara", accounts.getUserData(account, "Nickname"));
		// the screen's result made the home log in again, through the authenticator
		assertEquals(2, Collections.frequency(server.calls, "POST CanDo/service/asr/login"));
		// One toast for each of the two logins counted above.
		assertEquals("[You are signed in., You are signed in.]", Host.toasts().toString());
		clickMenuRow(home, "Profile");
		// An empty script runs no steps and only reports the top screen, which is now the profile
		// because an account exists.
		top = Host.play(home, "");
		assertTrue(top instanceof ProfileActivity);
		assertTrue(Host.visibleTexts(top).contains("Sara"));
	}

	@Test
	public void aWrongPasswordAndAnEmptyUserNameShowTheirMessages() throws Exception {
		Activity screen = open(AddAccountActivity.class);
		Host.play(screen, "btnLogin");
		assertEquals("[Please enter your user name.]", Host.toasts().toString());
		// An empty user name is refused on the device, before any asr request is sent.
		assertFalse(server.calls.toString().contains("CanDo/service/asr/"));
		Host.play(screen, "edtUsername=sara@mail.example;edtPassword=secret13;btnLogin");
		// Index 1 because toasts pile up across plays: the empty-name message is still at index 0.
		assertEquals("The user name or password is not correct.", Host.toasts().get(1));
		// A failed login leaves the AccountManager without any account.
		assertEquals(0, accounts.getAccounts().length);
	}

	@Test
	public void signsInOnceTheBusyServerAnswersAgain() throws Exception {
		// While busy, the server does not let the first attempt through, so no account is made.
		server.busy = true;
		Activity screen = open(AddAccountActivity.class);
		Host.play(screen, "edtUsername=sara@mail.example;edtPassword=secret12;btnLogin");
		assertEquals(0, accounts.getAccounts().length);
		server.busy = false;
		// Only btnLogin is played, so the retry uses the user name and password still in the form.
		Host.play(screen, "btnLogin");
		assertTrue(screen.isFinishing());
		assertEquals("sara@mail.example", accounts.getAccounts()[0].name);
	}

	@Test
	public void signsUpWithTheSmsCodeToTheConfiguredGatewayThenSignsIn() throws Exception {
		// the configuration the market fetches carries the account library's SMS gateway
		ServerPrefs.getInstance().updatePrefsFromServer(new BaseFilterProxy() {
			// This doGet replaces the network fetch with a 200 answer whose config points
			// server-ip at the test server and sets the SMS gateway that the sign-up screen later
			// shows.
			@Override
			protected BasicResponse doGet(String url, BasicRequestParam[] params, String token, BasicRequestHeader[] headers) {
				BasicResponse response = new BasicResponse();
				response.statusCode = 200;
				response.result = "<config><server-ip>" + server.host() + "</server-ip><sms-gateway>30001234</sms-gateway></config>";
				return response;
			}
		});
		Activity screen = open(AddAccountActivity.class);
		// btnSignup opens AlternateSignupActivity, and the server stores the password as typed.
		Activity signup = Host.play(screen, "edtUsername=09125550000;edtPassword=abc123;btnSignup");
		assertTrue(signup instanceof AlternateSignupActivity);
		assertEquals("abc123", server.catalogue.find("user", "username", "09125550000").get("password"));
		// The screen shows the configured gateway number and the code 1001 to send by SMS.
		assertTrue(Host.visibleTexts(signup).containsAll(Arrays.asList("Account created. Send the code below by SMS to 30001234", "1001")));
		// the new user signs in on the same screen, which ends the sign-in screen with the account
		Host.play(screen, "btnReturn;btnLogin");
		assertTrue(screen.isFinishing());
		// RESULT_OK is the result that the screen that opened sign-in receives.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("09125550000", accounts.getAccounts()[0].name);
	}

	@Test
	public void aPasswordBeginningWithASpaceSignsUpAndSignsInAsTyped() throws Exception {
		Activity screen = open(AddAccountActivity.class);
		// The leading space is sent as typed: sign-up stores " abc123", and the later sign-in with
		// the same field succeeds.
		Host.play(screen, "edtUsername=09125550000;edtPassword= abc123;btnSignup");
		assertEquals(" abc123", server.catalogue.find("user", "username", "09125550000").get("password"));
		Host.play(screen, "btnReturn;btnLogin");
		assertTrue(screen.isFinishing());
		assertEquals("09125550000", accounts.getAccounts()[0].name);
	}

	@Test
	public void resetsThePasswordWithTheMailedCode() throws Exception {
		Activity screen = open(AddAccountActivity.class);
		// A password is typed before the forgot-password link is tapped; btnSend then has the
		// server store code 1001 on the user's row.
		Host.play(screen, "edtUsername=sara@mail.example;edtPassword=x;txtForgetPassword;btnSend");
		assertEquals("1001", server.catalogue.find("user", "username", "sara@mail.example").get("code"));
		// The link is tapped again before the code and the repeated new password are entered and
		// btnReset is clicked.
		Host.play(screen, "txtForgetPassword;edtVerificationCode=1001;edtNewPassword=newpass9;edtNewPasswordRepeat=newpass9;btnReset");
		assertEquals("newpass9", server.catalogue.find("user", "username", "sara@mail.example").get("password"));
		// Both steps leave a toast, in the order they ran.
		assertEquals("[The password reset request has been sent to your e-mail., Your password has been changed]", Host.toasts().toString());
	}
}
