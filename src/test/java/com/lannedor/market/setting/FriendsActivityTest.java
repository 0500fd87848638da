/*
 * Drives FriendsActivity against the stub market server: it loads the saved friends and the line
 * number, searches the contacts for more, and writes the friend ids back to the user record.
 * Before each test an account with user id 501 and nickname Sara is added and Host.equip runs.
 * Each test waits for the list adapter, acts on the screen, then pauses and stops the controller,
 * since saving follows stopping. It then reads the server catalogue or the kept line number.
 */
package com.lannedor.market.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.lannedor.market.R;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.ServerTestBase;
import com.lannedor.util.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest extends ServerTestBase {

	@Before
	public void signIn() throws Exception {
		Bundle data = new Bundle();
		data.putString("UserID", "501");
		data.putString("Nickname", "Sara");
		AccountManager.get(RuntimeEnvironment.getApplication())
				.addAccountExplicitly(new Account("sara@mail.example", "com.lannedor.account.authentication"), "secret12", data);
		Host.equip();
	}

	/** Saved friends and the line number load; contacts find new friends; stopping syncs them. */
	@Test
	public void friendsFromContactsAreSynced() {
		ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class).setup();
		FriendsActivity friends = controller.get();
		// A non-null adapter marks the end of loading; the wait lasts up to 10 s.
		assertTrue(Host.settleUntil(() -> friends.friendsList.getAdapter() != null, 10000));
		// The server's line number fills the field, and the saved friend Reza is the first row.
		assertEquals("09121110001", ((EditText) friends.findViewById(R.id.phone_number_field)).getText().toString());
		assertEquals("Reza", ((FriendsActivity.FriendsAdapter) friends.friendsList.getAdapter()).getItem(0).getNickname());

		friends.findViewById(R.id.find_friends_btn).performClick();
		// The contact search must leave two rows before any is toggled.
		assertTrue(Host.settleUntil(() -> friends.friendsList.getAdapter().getCount() == 2, 10000));
		ListAdapter found = friends.friendsList.getAdapter();
		for (int i = 0; i < found.getCount(); i++) {
			// Each row is built with getView so its checkbox can be clicked; only Mina's row is
			// toggled.
			View row = found.getView(i, null, friends.friendsList);
			if (((FriendsActivity.FriendsAdapter) found).getItem(i).getNickname().equals("Mina"))
				row.findViewById(R.id.isFriend).performClick();
		}
		controller.pause().stop();
		// Reza's saved 502 stays and the newly chosen friend is added, giving "502,503".
		assertEquals("502,503", server.catalogue.find("user", "id", "501").get("friends"));
	}

	/** A saved friend whom the contacts no longer find stays a friend when the search's rows are saved. */
	@Test
	public void aSavedFriendTheContactsDoNotFindStays() {
		// Reza's address changed, so the device's contact with his old one finds only Mina
		server.catalogue.find("user", "id", "502").put("username", "reza@new.example");
		ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class).setup();
		FriendsActivity friends = controller.get();
		assertTrue(Host.settleUntil(() -> friends.friendsList.getAdapter() != null, 10000));
		friends.findViewById(R.id.find_friends_btn).performClick();
		// Waits until the only row left is Mina.
		assertTrue(Host.settleUntil(() -> friends.friendsList.getAdapter().getCount() == 1
				&& ((FriendsActivity.FriendsAdapter) friends.friendsList.getAdapter()).getItem(0).getNickname().equals("Mina"), 10000));
		controller.pause().stop();
		// Mina was never toggled, so only Reza's 502 is saved, though the search no longer found
		// him.
		assertEquals("502", server.catalogue.find("user", "id", "501").get("friends"));
	}

	/** When the line-number lookup fails, the number kept on the device stays in the field and is saved again. */
	@Test
	public void theKeptLineNumberStaysWhenItsLookupFails() {
		// Every lookup of the line number gets status 500, after the kept number is set on the
		// device.
		server.route("CanDo/service/account/get-lineNumber", r -> Reply.status(500));
		User.lineNumber("09121110001");
		ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class).setup();
		FriendsActivity friends = controller.get();
		assertTrue(Host.settleUntil(() -> friends.friendsList.getAdapter() != null, 10000));
		controller.pause().stop();
		assertEquals("09121110001", User.lineNumber());
	}
}
