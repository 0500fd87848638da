/*
 * Opens the home screen MainActivity4 while the server answers the market's own info with version
 * marketVersion and a what's new text, and gives an empty home pack. The first test expects a
 * newer market version to be announced by a notification and then offered in a dialog whose OK
 * opens the details of the market's own package. The second test expects the what's new dialog to
 * show once per installed version.
 */
package com.lannedor.market.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.MainActivity4;
import com.lannedor.market.R;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.activity.base.BaseUpdateActivity;
import com.lannedor.market.download.update.UpdateManager;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogsTest extends ServerTestBase {

	Context app = RuntimeEnvironment.getApplication();
	/**
	 * The route reads this on each request, so a test can raise it after start has set up the
	 * route.
	 */
	int marketVersion = 1;

	@Before
	public void start() throws Exception {
		// the market's own latest version, and an empty home
		server.route("CanDo/service/market/infoOf", r -> Reply.xml("<applicationInfoResponse><app><namespace>com.lannedor.market</namespace><versionCode>"
				+ marketVersion + "</versionCode></app><whatsNew>Faster downloads.</whatsNew></applicationInfoResponse>"));
		server.route("CanDo/service/market/home-pack", r -> Reply.json("{}"));
		// A new UpdateManager for each test, so no version found by an earlier test carries over.
		UpdateManager.Instance = new UpdateManager();
	}

	Activity home() throws Exception {
		return Host.open(new Intent(app, MainActivity4.class));
	}

	List<String> whatsNewShown() {
		List<String> texts = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.txtContent) != null)
				texts.add(((TextView) dialog.findViewById(R.id.txtContent)).getText().toString());
		return texts;
	}

	@Test
	public void aNewerMarketIsNotifiedAndOfferedOnTheScreenInFront() throws Exception {
		marketVersion = 2;
		// updateNotified is a static field, reset through reflection so that an earlier
		// notification in the same run does not suppress this one.
		Field notified = BaseUpdateActivity.class.getDeclaredField("updateNotified");
		notified.setAccessible(true);
		notified.set(null, false);
		assertTrue(Host.settleUntil(() -> UpdateManager.Instance.hasCandoNewVersion(), 20000));
		assertTrue(Host.notificationTexts().toString(), Host.notificationTexts().toString().contains("A new version of the market | Tap to update it"));

		Activity home = home();
		// Thirty seconds of looper time let the screen in front show the update offer.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btnOK).performClick();
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("com.lannedor.market", details.getStringExtra("namespace"));
	}

	@Test
	public void whatsNewIsShownOnceAfterEachUpdate() throws Exception {
		home();
		// getShownDialogs keeps every dialog shown so far, so the count builds up across the
		// home() calls: one, still one on reopening, then two once the version code changes.
		assertEquals("[Faster downloads.]", whatsNewShown().toString());
		home();
		assertEquals(1, whatsNewShown().size());
		// the market was updated
		CandoApplication.VERSION_CODE = 2;
		marketVersion = 2;
		home();
		assertEquals(2, whatsNewShown().size());
	}
}
