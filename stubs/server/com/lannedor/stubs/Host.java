package com.lannedor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannedor.market.communication.BaseFilterProxy;
import com.lannedor.market.util.pref.ServerPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part, played for the start command and the tests on Robolectric: points the app's
 * server setting at this machine, opens screens the way Android opens them, lets the looper and
 * the app's worker threads run, and reads what the window shows.
 */
public class Host {

	/** Points the app at host ("127.0.0.1:port"): the ServerIP setting, read by every proxy. */
	public static void pointAppAt(String host) {
		ServerPrefs.getInstance().setString(ServerPrefs.PREF_SERVER_IP, host);
		ServerPrefs.getInstance().setString(ServerPrefs.PREF_NOTIFICATION_IP, host);
		BaseFilterProxy.init();
	}

	/**
	 * The intent for a launch argument: empty for the manifest's launcher, a class name for that
	 * activity, anything with "://" for an ACTION_VIEW of that URI.
	 */
	public static Intent intentFor(String launch) throws ClassNotFoundException {
		android.content.Context context = RuntimeEnvironment.getApplication();
		if (launch == null || launch.isEmpty()) {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			return intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(context, "com.lannedor.market.MainActivity4");
		}
		if (launch.contains("://"))
			return new Intent(Intent.ACTION_VIEW, Uri.parse(launch)).setPackage(context.getPackageName());
		return new Intent(context, Class.forName(launch.startsWith(".") ? "com.lannedor.market" + launch : launch));
	}

	/** Starts the activity the intent resolves to, and lets it settle. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		if (intent.getComponent() == null) {
			android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(intent, 0);
			if (info == null)
				throw new IllegalArgumentException("no activity takes " + intent);
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle(3000);
		return activity;
	}

	/**
	 * Runs the main looper, and gives worker threads time, for about the given milliseconds; the
	 * looper's clock moves on with them, so posted delays and layout passes come due.
	 */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the visible text views of the activity's window, in tree order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(text.toString().trim());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The activity the app started last, if any, as an intent. */
	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
