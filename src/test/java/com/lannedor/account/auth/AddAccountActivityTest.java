/*
 * Exercises the wizard that adds an account of the app's type, and the screen that changes an
 * account's stored password, against the stub server. The wizard has three pages: page1 chooses
 * between signing in and signing up, page2 signs in with a username and password, and page3
 * creates a user from a nickname, an e-mail name, a domain and a twice-typed password. Results are
 * read from the device's AccountManager filtered by TYPE, and from the server's recorded calls and
 * catalogue. Sign-in and sign-up finish off the test thread, so each test waits with
 * Host.settleUntil for up to ten seconds.
 */
package com.lannedor.account.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAccountActivityTest extends ServerTestBase {

	/**
	 * Account type under which the wizard stores accounts; every lookup in these tests filters by
	 * it.
	 */
	static final String TYPE = "com.lannedor.account.authentication";

	AccountManager accounts;

	@Before
	public void deviceAccounts() {
		accounts = AccountManager.get(RuntimeEnvironment.getApplication());
	}

	/**
	 * Fills one text field on the given wizard page; the view with that id must be an EditText, or
	 * the cast throws.
	 */
	static void type(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/** Sign-in: a wrong password is told; the right one adds the account with the user's data. */
	@Test
	public void signInAddsTheAccount() {
		AddAccountActivity wizard = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		wizard.page1.findViewById(R.id.exist_btn).performClick();
		type(wizard.page2, R.id.username, "sara@mail.example");
		type(wizard.page2, R.id.password, "wrong");
		wizard.page2.findViewById(R.id.signin_btn).performClick();
		// The progress view going away marks the end of the refused sign-in, and only then can the
		// message be read.
		assertTrue(Host.settleUntil(() -> wizard.page2.findViewById(R.id.wait_progress).getVisibility() != View.VISIBLE, 10000));
		assertEquals(wizard.getString(R.string.msg_incorrect_user_pass), ((TextView) wizard.page2.findViewById(R.id.result_message)).getText().toString());
		// A refused sign-in stores no account.
		assertEquals(0, accounts.getAccountsByType(TYPE).length);

		type(wizard.page2, R.id.password, "secret12");
		wizard.page2.findViewById(R.id.signin_btn).performClick();
		// The activity finishing is the sign that the second sign-in, with the right password, is
		// done.
		assertTrue(Host.settleUntil(wizard::isFinishing, 10000));
		assertTrue(server.calls.contains("POST CanDo/service/account/login"));
		Account account = accounts.getAccountsByType(TYPE)[0];
		assertEquals("sara@mail.example", account.name);
		// The user id and nickname come back from the login and are kept as the account's user
		// data.
		assertEquals("501", accounts.getUserData(account, "UserID"));
		assertEquals("Sara", accounts.getUserData(account, "Nickname"));
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
	}

	/** Sign-up adds the new user's account, with the id the server gave it. */
	@Test
	public void signUpAddsTheNewAccount() {
		AddAccountActivity wizard = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		wizard.page1.findViewById(R.id.new_btn).performClick();
		type(wizard.page3, R.id.nickname, "Omid");
		type(wizard.page3, R.id.email, "omid");
		type(wizard.page3, R.id.domain, "mail.example");
		type(wizard.page3, R.id.password, "omid123");
		type(wizard.page3, R.id.password2, "omid123");
		wizard.page3.findViewById(R.id.create_btn).performClick();
		assertTrue(Host.settleUntil(wizard::isFinishing, 10000));
		// The id is read back from the server's catalogue rather than fixed, because the server
		// assigns it.
		String id = server.catalogue.find("user", "username", "omid@mail.example").get("id");
		Account account = accounts.getAccountsByType(TYPE)[0];
		assertEquals("omid@mail.example", account.name);
		assertEquals(id, accounts.getUserData(account, "UserID"));
	}

	/** The password screen stores the new password of the named account. */
	@Test
	public void changePasswordStoresIt() {
		Account account = new Account("sara@mail.example", TYPE);
		accounts.addAccountExplicitly(account, "old", null);
		// The screen is told which account to change only by the username extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class).putExtra("username", account.name);
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.password)).setText("secret12");
		screen.findViewById(R.id.change_pass_btn).performClick();
		// The new password replaces "old" in the device's account store.
		assertEquals("secret12", accounts.getPassword(account));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
