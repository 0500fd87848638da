package com.lannedor.account.act;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannedor.market.activity.AboutActivity;
import com.lannedor.market.activity.ProfileActivity;
import com.lannedor.market.activity.base.BaseSlidingMenuActivity;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddAccountActivityTest {

	MarketServer server;
	AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());

	@Before
	public void start() throws Exception {
		server = new MarketServer().start();
		Host.pointAppAt(server.host());
	}

	@After
	public void stop() {
		server.stop();
	}

	Activity open(Class<? extends Activity> screen) throws Exception {
		return Host.open(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	static void clickMenuRow(Activity activity, String title) throws Exception {
		Field field = BaseSlidingMenuActivity.class.getDeclaredField("menu");
		field.setAccessible(true);
		ArrayList<View> found = new ArrayList<>();
		((View) field.get(activity)).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
	}

	@Test
	public void signsInFromTheSlidingMenuAndTheProfileShowsTheNickname() throws Exception {
		Activity home = open(AboutActivity.class);
		clickMenuRow(home, "Profile");
		Activity top = Host.play(home, "edtUsername=sara@mail.example;edtPassword=secret12;btnLogin");
		assertEquals(home, top);
		Account account = accounts.getAccountsByType("com.lannedor.account.authentication")[0];
		assertEquals("sara@mail.example", account.name);
		assertEquals("Sara", accounts.getUserData(account, "Nickname"));
		// the screen's result made the home log in again, through the authenticator
		assertEquals(2, Collections.frequency(server.calls, "POST CanDo/service/asr/login"));
		assertEquals("[Logged in, Logged in]", Host.toasts().toString());
		clickMenuRow(home, "Profile");
		top = Host.play(home, "");
		assertTrue(top instanceof ProfileActivity);
		assertTrue(Host.visibleTexts(top).contains("Sara"));
	}

	@Test
	public void aWrongPasswordAndAnEmptyUserNameShowTheirMessages() throws Exception {
		Activity screen = open(AddAccountActivity.class);
		Host.play(screen, "btnLogin");
		assertEquals("[Enter username]", Host.toasts().toString());
		assertEquals("[]", server.calls.toString());
		Host.play(screen, "edtUsername=sara@mail.example;edtPassword=secret13;btnLogin");
		assertEquals("Invalid user pass", Host.toasts().get(1));
		assertEquals(0, accounts.getAccounts().length);
	}
}
