/*
 * Tests that the settings persist and that the image cache can be freed. The first test changes
 * the language and three check boxes, then destroys the activity. It reinitialises LocaleUtil from
 * the application and opens a new settings screen to read the stored values back. The second test
 * creates a file in the image cache folder and expects the free-memory button to delete it.
 */
package com.lannedor.market.activity;

import android.content.Intent;
import android.view.ViewGroup;

import com.lannedor.market.util.LocaleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends StoreTestBase {

	/** The choices made are stored: after a restart the app starts in that language and the screen shows them. */
	@Test
	public void choicesSurviveARestart() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup();
		SettingsActivity settings = controller.get();
		settings.cmbLang.performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		settings.chkShowUpdateNotif.performClick();
		settings.chkEnableShake.performClick();
		settings.chkShowGalleryOnWifiOnly.performClick();
		// The first screen is destroyed before the values are read back, so the second screen must
		// take them from storage and not from the old instance.
		controller.pause().stop().destroy();

		LocaleUtil.init(RuntimeEnvironment.getApplication());
		assertEquals("fa", LocaleUtil.CurrentLanguage);
		SettingsActivity again = open(SettingsActivity.class, new Intent());
		assertEquals("فارسی", again.cmbLang.getText().toString());
		assertFalse(again.chkShowUpdateNotif.isChecked());
		// The offer notifications box was never clicked and stays ticked.
		assertTrue(again.chkShowOfferNotif.isChecked());
		assertFalse(again.chkEnableShake.isChecked());
		assertFalse(again.chkShowGalleryOnWifiOnly.isChecked());
	}

	/** Freeing the image cache empties its folder. */
	@Test
	public void freeingEmptiesTheImageCache() throws Exception {
		File cached = new File(com.lannedor.market.image.ImageLoaderConfig.CacheDir, "icon-1");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		SettingsActivity settings = open(SettingsActivity.class, new Intent());
		settings.btnFreeMem.performClick();
		// The button is enabled again once freeing has finished, so the file is checked only after
		// that.
		waitFor(() -> settings.btnFreeMem.isEnabled());
		assertFalse(cached.exists());
	}
}
