package com.lannedor.market.external.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lannedor.download.UpdateManager;
import com.lannedor.market.R;
import com.lannedor.market.external.service.MarketUpdaterService;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.stubs.Host;
import com.lannedor.util.MarketUtil;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketUpdateWidgetTest extends ServerTestBase {

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcessState() throws Exception {
		// the native graphics' first buffer call on this thread (see Start)
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		ReflectionHelpers.setStaticField(MarketUtil.class, "userPackage", null);
		UpdateManager.lastUpdates = null;
	}

	static Bitmap badge(int id) {
		return ((BitmapDrawable) ((ImageView) Host.widgetView(id).findViewById(R.id.badge_image)).getDrawable()).getBitmap();
	}

	/** Whether the picture has the red badge (its disc's centre is 30dp up and left of the picture's). */
	static boolean hasBadge(Bitmap picture) {
		int centre = picture.getPixel(picture.getWidth() / 2 - 30, picture.getHeight() / 2 - 30);
		return Color.red(centre) > 220 && Color.green(centre) < 40;
	}

	/** The white pixels of the count on the badge. */
	static int countPixels(Bitmap picture) {
		int white = 0;
		for (int x = picture.getWidth() / 2 - 60; x < picture.getWidth() / 2; x++)
			for (int y = picture.getHeight() / 2 - 60; y < picture.getHeight() / 2; y++)
				white += picture.getPixel(x, y) == Color.WHITE ? 1 : 0;
		return white;
	}

	/**
	 * On the home screen the widget shows the number of updates the updater service found, and
	 * opens my stuff's updates; the service checks again 12 hours later.
	 */
	@Test
	public void badgeShowsTheUpdateCount() throws Exception {
		Host.install("org.rivertools.notes", 10);
		Host.install("org.rivertools.flashlight", 4);
		Host.install("org.blueowl.blocks", 21);
		int id = Host.placeWidget(new ComponentName(app, MarketUpdateWidget.class));
		com.lannedor.util.User.activeUpdateService(true);
		long now = System.currentTimeMillis();
		Host.startService(new Intent(app, MarketUpdaterService.class));
		assertTrue(Host.settleUntil(() -> badge(id) != null && hasBadge(badge(id)), 10000));
		assertEquals(2, UpdateManager.lastUpdates.size());
		assertTrue(countPixels(badge(id)) > 0);

		Host.widgetView(id).findViewById(R.id.badge_image).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MyStuffActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("page", 0));
		// the app's start arms alarms of its own (updates, rate prompt, push): this one is the service's
		long next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.filter(alarm -> MarketUpdaterService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				.findFirst().get().triggerAtTime;
		assertTrue(Math.abs(next - now - 12 * 3600000L) < 60000);
	}

	/** With two of the widgets on the home screen, tapping the first one still opens my stuff's updates. */
	@Test
	public void everyPlacedWidgetOpensTheUpdates() throws Exception {
		int first = Host.placeWidget(new ComponentName(app, MarketUpdateWidget.class));
		int second = Host.placeWidget(new ComponentName(app, MarketUpdateWidget.class));
		new MarketUpdateWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { first, second });
		Host.widgetView(first).findViewById(R.id.badge_image).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MyStuffActivity.class.getName(), opened.getComponent().getClassName());
	}

	/** No badge picture without the user's apps; the bare picture without updates; the count with them. */
	@Test
	public void updateCountRule() throws Exception {
		int id = Host.placeWidget(new ComponentName(app, MarketUpdateWidget.class));
		MarketUpdateWidget widget = new MarketUpdateWidget();
		widget.onUpdate(app, AppWidgetManager.getInstance(app), new int[] { id });
		assertNull(badge(id));

		ReflectionHelpers.setStaticField(MarketUtil.class, "userPackage", new ArrayList<>(Arrays.asList(new PackageModel().setNamespace("org.rivertools.notes"))));
		UpdateManager.lastUpdates = new ArrayList<>();
		widget.onUpdate(app, AppWidgetManager.getInstance(app), new int[] { id });
		assertFalse(hasBadge(badge(id)));
		assertEquals(0, countPixels(badge(id)));

		UpdateManager.lastUpdates = new ArrayList<>(Arrays.asList(new PackageModel(), new PackageModel(), new PackageModel()));
		widget.onUpdate(app, AppWidgetManager.getInstance(app), new int[] { id });
		assertTrue(hasBadge(badge(id)) && countPixels(badge(id)) > 0);
	}
}
