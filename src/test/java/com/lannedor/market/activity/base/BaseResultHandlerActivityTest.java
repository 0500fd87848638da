/*
 * Checks that BaseResultHandlerActivity holds results whose request code is not ready and replays
 * them once the code is made ready, with setReadyToGetActivityResults returning how many it
 * replayed. It also checks that setWaitToGetActivityResults makes a ready code hold its results
 * again.
 */
package com.lannedor.market.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseResultHandlerActivityTest {

	/** A screen that acts on a result only when its request code is ready, as the app's screens do. */
	public static class Screen extends BaseResultHandlerActivity {
		final List<Integer> results = new ArrayList<Integer>();

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Results reach the list only through this check, so a held result appears here when
			// it is replayed after its code is made ready.
			if (isReadyToGetActivityResult(requestCode))
				results.add(resultCode);
		}
	}

	@Test
	public void aResultForACodeNotReadyIsHeldUntilTheCodeIsReady() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.onActivityResult(7, Activity.RESULT_OK, null);
		screen.onActivityResult(8, 3, null);
		assertTrue(screen.results.isEmpty());

		assertEquals(1, screen.setReadyToGetActivityResults(7));
		assertEquals(Arrays.asList(Activity.RESULT_OK), screen.results);
		screen.onActivityResult(7, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(Activity.RESULT_OK, Activity.RESULT_CANCELED), screen.results);

		screen.setWaitToGetActivityResults(7);
		screen.onActivityResult(7, 5, null);
		assertEquals(2, screen.results.size());
		// Code 8 is readied before code 7, so its held result 3 lands before 5. Each call replays
		// one result, giving 1 + 1 = 2.
		assertEquals(2, screen.setReadyToGetActivityResults(8) + screen.setReadyToGetActivityResults(7));
		assertEquals(Arrays.asList(Activity.RESULT_OK, Activity.RESULT_CANCELED, 3, 5), screen.results);
	}
}
