/*
 * Tests the reviews screen for app 1001. ids reads the ids of the reviews that the comment view
 * shows, and sortBy opens the sort box, clicks the drop-down entry tagged with the given index,
 * then lets loading settle. One test checks the default order and the order after entry 1 is
 * chosen. The other signs in and installs the app through AppDetailsActivityTest's helpers, likes
 * the first row and posts a review, then checks the server and the screen.
 */
package com.lannedor.market.activity;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReviewsActivityTest extends ServerTestBase {

	static List<Long> ids(ReviewsActivity activity) {
		List<Long> ids = new ArrayList<>();
		for (Object review : activity.commentView.getDynamicReviews())
			ids.add(((ReviewModel) review).id);
		return ids;
	}

	/** Picks an entry of the sort box's drop-down. */
	static void sortBy(ReviewsActivity activity, int index) {
		activity.findViewById(R.id.cmb_sortBox).performClick();
		// Entries are found by their tag, which is the boxed index, because findViewWithTag
		// compares tags with equals.
		org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(index).performClick();
		Host.settle(1000);
	}

	@Test
	public void reviewsAreSortedByDateOrByLikes() throws Exception {
		ReviewsActivity activity = (ReviewsActivity) Host.open(Host.intentFor("cando://reviews?id=1001"));
		// The order as first loaded, followed by the order entry 1 gives; the two differ, so the
		// second assert shows that the sort took effect.
		assertEquals(List.of(5004L, 5001L, 5002L, 5003L, 5005L), ids(activity));
		sortBy(activity, 1);
		assertEquals(List.of(5002L, 5005L, 5001L, 5004L, 5003L), ids(activity));
	}

	@Test
	public void aReviewPostedIsListedAndALikeChangesTheCount() throws Exception {
		AppDetailsActivityTest.signIn();
		AppDetailsActivityTest.install("org.rivertools.notes", 12);
		ReviewsActivity activity = (ReviewsActivity) Host.open(Host.intentFor("cando://reviews?id=1001"));

		ListView list = (ListView) activity.findViewById(R.id.lst_comments);
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		ReviewModel liked = (ReviewModel) list.getItemAtPosition(list.getFirstVisiblePosition());
		// The expected count is computed from the model before the click: one more than its useful
		// count.
		String likes = "" + (liked.useful + 1);
		row.findViewById(R.id.chk_like).performClick();
		Host.settle(1000);
		// The new count is checked both on the server's review item and on the row's label, which
		// shows it with a leading plus.
		assertEquals(likes, server.catalogue.find("review", "id", "" + liked.id).get("useful"));
		assertEquals("+" + likes, ((TextView) row.findViewById(R.id.txt_like)).getText().toString());

		activity.findViewById(R.id.txt_do_comment).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.ratebar)).setRating(4);
		((EditText) dialog.findViewById(R.id.edtComment)).setText("Does what it says.");
		dialog.findViewById(R.id.btnOK).performClick();
		Host.settle(1000);
		// Entry 0 puts the newest review first, so the posted review must be at position 0, with
		// rate 4.
		sortBy(activity, 0);
		ReviewModel newest = (ReviewModel) activity.commentView.getDynamicReviews().get(0);
		assertEquals("Does what it says.", newest.text);
		assertEquals(4, newest.rate);
	}
}
