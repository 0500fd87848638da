/*
 * Checks that starting the application under Robolectric runs the start-up of both application
 * classes it spans, by reading the static state each one sets.
 */
package com.lannedor.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.util.AppUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CandoApplicationTest {

	@Test
	public void theAppStartsWithBothStartUpsDone() {
		// The runner's application is the CandoApplication, which is also the INSTANCE of the
		// older MarketApplication.
		CandoApplication app = (CandoApplication) RuntimeEnvironment.getApplication();
		// the older generation's start-up: crash reports, device facts, locale, fonts, folders
		assertSame(app, MarketApplication.INSTANCE);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
		// Device facts are split across two Device classes: this one holds the model, and the one
		// in the user package holds the SDK level.
		assertEquals(Build.MODEL, com.lannedor.market.local.Device.MODEL);
		assertNotNull(AppUtil.appLocale);
		assertNotNull(AppUtil.regularFace());
		// The download folder exists as a directory once start-up is over.
		assertTrue(AppUtil.getDownloadDirectory().isDirectory());
		// the newer generation's
		assertSame(app, CandoApplication.Instance);
		assertEquals(1, CandoApplication.VERSION_CODE);
		assertNotNull(LocaleUtil.CurrentLanguage);
		assertEquals(Build.VERSION.SDK_INT, com.lannedor.market.user.Device.SDK);
		assertNotNull(ViewUtil.CURRENT_THEME);
		assertNotNull(FontManager.getInstance().load(app.getString(R.string.FontPrimary)));
		// The image loader is initialised as part of start-up.
		assertTrue(ImageLoader.getInstance().isInited());
	}
}
