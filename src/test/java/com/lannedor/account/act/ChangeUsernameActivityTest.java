/*
 * Drives the username change screen against the stub server for a user who is already signed in.
 * Each test first stores an account of the app's own type with its password, then logs in through
 * the shared user instance, and both tests require that login to return result code 0 before the
 * screen opens. Text entry and clicks reach the screen by view name through Host.play. Results are
 * read back from the server's catalogue and the activity's shadow.
 */
package com.lannedor.account.act;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lannedor.account.AsrUser;
import com.lannedor.account.R;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeUsernameActivityTest extends ServerTestBase {

	@Test
	public void changesTheUserNameOfTheSignedInUser() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// The password stored with this account is the one later found on the renamed user's
		// record at the server.
		accounts.addAccountExplicitly(new Account("sara@mail.example", "com.lannedor.account.authentication"), "secret12", null);
		assertEquals(0, AsrUser.Instance.login().resultCode);
		// an e-mail of the device that the server does not know needs no verification
		shadowOf(accounts).addAccount(new Account("sara.new@gmail.com", "com.google"));
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), ChangeUsernameActivity.class));
		Host.play(screen, "btnChange");
		// Pressing change with the new-name field empty only shows this toast, and the whole toast
		// list is that single message.
		assertEquals("[Please enter your user name.]", Host.toasts().toString());
		Host.play(screen, "edtUsernameNew=sara.new@gmail.com;btnChange");
		// The server's user record is now found under the new name and keeps the old password.
		assertEquals("secret12", server.catalogue.find("user", "username", "sara.new@gmail.com").get("password"));
		// The screen reports success to its caller and closes.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	/** A new address whose domain has a subdomain is taken as an e-mail, which is mailed its activation. */
	@Test
	public void aNewAddressOnASubdomainIsMailedItsActivation() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		accounts.addAccountExplicitly(new Account("sara@mail.example", "com.lannedor.account.authentication"), "secret12", null);
		assertEquals(0, AsrUser.Instance.login().resultCode);
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), ChangeUsernameActivity.class));
		// mail.example.co.uk adds a level below the signed-in account's domain, mail.example.
		Host.play(screen, "edtUsernameNew=sara@mail.example.co.uk;btnChange");
		// User 501 is the signed-in user, and the rename is already stored at the server while
		// activation is mailed.
		assertEquals("sara@mail.example.co.uk", server.catalogue.find("user", "id", "501").get("username"));
		assertTrue(Host.visibleTexts(screen).contains(screen.getString(R.string.username_changed_email_sent)));
	}
}
