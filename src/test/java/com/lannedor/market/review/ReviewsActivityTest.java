package com.lannedor.market.review;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReviewsActivityTest extends ServerTestBase {

	@Before
	public void signIn() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account sara = new Account("sara@mail.example", "com.lannedor.account.authentication");
		Bundle data = new Bundle();
		data.putString("UserID", "501");
		accounts.addAccountExplicitly(sara, "secret12", data);
	}

	static boolean checked(View row, int id) {
		return ((CheckBox) row.findViewById(id)).isChecked();
	}

	/**
	 * The reviews list all of an app's reviews; a like adds one to a review's count and a dislike
	 * takes it back and one more, with the other box cleared; the disliked row shown again for a
	 * liked review has only the like checked.
	 */
	@Test
	public void likeAndDislike() throws Exception {
		// a device's screen is in touch mode, where a list selects no row
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ReviewsActivity reviews = (ReviewsActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class).putExtra("item-id", 1001L));
		ListView list = (ListView) reviews.findViewById(R.id.review_list);
		ReviewListAdapter adapter = (ReviewListAdapter) ((com.lannedor.market.util.endless.EndlessAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(Host.settleUntil(() -> adapter.getCount() == 5 && list.getChildCount() > 2, 10000));
		View row = list.getChildAt(2);
		assertEquals("Reza", ((TextView) row.findViewById(R.id.username)).getText().toString());
		assertEquals("+11", ((TextView) row.findViewById(R.id.review_rate)).getText().toString());

		TextView rate = (TextView) row.findViewById(R.id.review_rate);
		((CheckBox) row.findViewById(R.id.thumb_up)).setChecked(true);
		// the server is asked off the UI thread: the count changes once it has answered
		assertEquals("+11", rate.getText().toString());
		assertTrue(Host.settleUntil(() -> rate.getText().toString().equals("+12"), 10000));
		((CheckBox) row.findViewById(R.id.thumb_down)).setChecked(true);
		assertTrue(Host.settleUntil(() -> rate.getText().toString().equals("+10"), 10000));
		assertFalse(checked(row, R.id.thumb_up));
		assertTrue(checked(row, R.id.thumb_down));
		assertTrue(server.calls.contains("GET CanDo/service/info/like-review"));

		adapter.getItem(0).setLike(1);
		View again = adapter.getView(0, row, list);
		assertEquals("Ali", ((TextView) again.findViewById(R.id.username)).getText().toString());
		assertTrue(checked(again, R.id.thumb_up));
		assertFalse(checked(again, R.id.thumb_down));
	}

	/** A like the server does not take leaves the box unchecked and the count as it was. */
	@Test
	public void aLikeTheServerRefusesIsNotShownChecked() throws Exception {
		server.route("CanDo/service/info/like-review", r -> Reply.status(500));
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ReviewsActivity reviews = (ReviewsActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class).putExtra("item-id", 1001L));
		ListView list = (ListView) reviews.findViewById(R.id.review_list);
		assertTrue(Host.settleUntil(() -> list.getChildCount() > 2, 10000));
		View row = list.getChildAt(2);
		((CheckBox) row.findViewById(R.id.thumb_up)).setChecked(true);
		assertTrue(Host.settleUntil(() -> !checked(row, R.id.thumb_up), 10000));
		assertEquals("+11", ((TextView) row.findViewById(R.id.review_rate)).getText().toString());
	}
}
