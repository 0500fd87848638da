/*
 * Robolectric test of the details-provider factory, checking that a non-empty referrer such as
 * home becomes the provider's entering-panel string.
 */
package com.lannedor.market.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataProviderManagerTest {

	@Test
	public void onlyARealReferrerBecomesTheCaller() {
		assertEquals("home", DataProviderManager.Instance.getAppDetailsProvider(7, "org.chess", "k1", "home").extraEnteringPanelString);
		// An empty referrer leaves the entering-panel string null rather than empty.
		assertNull(DataProviderManager.Instance.getAppDetailsProvider(8, "org.go", "k2", "").extraEnteringPanelString);
	}
}
