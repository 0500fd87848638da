package com.lannedor.stubs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.communication.BaseFilterProxy;
import com.lannedor.market.service.push.PushDataSource;
import com.lannedor.market.service.push.PushMessage;
import com.lannedor.market.service.push.PushService;
import com.lannedor.market.user.Device;
import com.lannedor.market.util.pref.ServerPrefs;
import com.lannedor.push.Payamad;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
	 * Points the app at the market server host and at the push server pushHost (the NotificationIP
	 * setting), and gives the device an Android ID, as every device has. The app reads the device
	 * id and these settings for its push clients when it starts: those steps of its start run again.
	 */
	public static void pointAppAt(String host, String pushHost) {
		pointAppAt(host);
		ServerPrefs.getInstance().setString(ServerPrefs.PREF_NOTIFICATION_IP, pushHost);
		Application app = RuntimeEnvironment.getApplication();
		if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
		Device.init();
		PushService.keepRunning(app);
		Payamad.getInstance().initialize(app, CandoApplication.VERSION_CODE, CandoApplication.PAYAMAD_APP_ID,
				CandoApplication.PAYAMAD_CLIENT_KEY);
	}

	private static Application servicesOf;
	private static final Map<String, ServiceController<?>> services = new HashMap<>();

	/**
	 * Runs the services the app has started: each is created once, as Android does, and is given
	 * each start's intent. Broadcasts sent meanwhile are delivered first.
	 */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		if (servicesOf != app) {
			services.clear();
			servicesOf = app;
		}
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			if (intent.getComponent() == null) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				if (info == null)
					continue;
				intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			String name = intent.getComponent().getClassName();
			ServiceController<?> service = services.get(name);
			try {
				if (service == null) {
					@SuppressWarnings("unchecked")
					Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(name);
					services.put(name, service = Robolectric.buildService(type, intent).create());
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/**
	 * Moves the device's clock on by the given milliseconds, a second at a time: delayed work of the
	 * main looper runs, and so do the services it starts; worker threads get a moment each second.
	 */
	public static void passTime(long millis) throws InterruptedException {
		for (long step; millis > 0; millis -= step) {
			step = Math.min(millis, 1000);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			runServices();
		}
	}

	/** Fires the alarms whose wall-clock time has come, and runs the services they start. */
	public static void fireDueAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis())
				alarms.fireAlarm(alarm);
		runServices();
	}

	/**
	 * Restarts the device: its alarms and running services are gone, the app's start steps for
	 * push run again in the new process, and the boot broadcast is sent.
	 */
	public static void reboot() {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			alarms.cancel(alarm.operation);
		services.clear();
		shadowOf(app).clearStartedServices();
		PushService.keepRunning(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		runServices();
	}

	/** The notifications the app has posted, newest last. */
	public static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	/** The texts a notification shows: those of its own layout, or its title and text. */
	public static List<String> texts(Notification notification) {
		List<String> texts = new ArrayList<>();
		Context app = RuntimeEnvironment.getApplication();
		if (notification.contentView != null)
			collect(notification.contentView.apply(app, new FrameLayout(app)), texts);
		else
			for (String key : new String[] { Notification.EXTRA_TITLE, Notification.EXTRA_TEXT })
				if (notification.extras.getCharSequence(key) != null)
					texts.add(notification.extras.getCharSequence(key).toString());
		return texts;
	}

	/** Taps the notification: sends its intent and opens the activity that starts, or null. */
	public static Activity tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return started != null ? open(started) : null;
	}

	/**
	 * The device's push, for the start command: the push clients run and log in (their first
	 * connection check comes 11 s after they start), the push server sends the device the given
	 * push messages and, with waitSeconds, the device restarts and that much time passes, alarms
	 * firing as they come due. Prints the logins, the stored messages and the notifications, taps
	 * the newest notification and returns the activity it opened, or null.
	 */
	public static Activity receivePush(PushServer push, String messages, long waitSeconds) throws Exception {
		runServices();
		passTime(11000);
		String device = Device.DEVICE_ID;
		System.out.println("== push: " + (push.awaitLogin(device, 10000) ? "logged in as " : "no login of ") + device);
		SharedPreferences installation = RuntimeEnvironment.getApplication().getSharedPreferences("installation", Context.MODE_PRIVATE);
		String sdkUser = installation.getString("notifUserId", "");
		System.out.println("== push SDK: installation " + installation.getLong("id", -1) + ", "
				+ (push.awaitLogin(sdkUser, 5000) ? "logged in as " : "no login of ") + sdkUser);
		for (String message : messages.split("(?<=</push>)"))
			if (message.trim().length() > 0)
				push.send(device, message.trim());
		settle(1000);
		printStored();
		if (waitSeconds > 0) {
			System.out.println("== reboot, then " + waitSeconds + " s");
			reboot();
			passTime(10000);
			printStored();
			for (long end = System.currentTimeMillis() + waitSeconds * 1000; System.currentTimeMillis() < end;) {
				Thread.sleep(500);
				fireDueAlarms();
			}
		}
		List<Notification> posted = notifications();
		for (Notification notification : posted)
			System.out.println("== notification: " + String.join(" / ", texts(notification)));
		if (posted.isEmpty())
			return null;
		Activity tapped = tap(posted.get(posted.size() - 1));
		passTime(1000);
		return tapped;
	}

	private static void printStored() {
		for (Object message : PushDataSource.Instance.getAllMessages())
			System.out.println("== stored: " + message + " at " + new Date(((PushMessage) message).triggerDate));
	}

	/** The texts of the dialog shown last, or none. */
	public static List<String> dialogTexts() {
		List<String> texts = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	/** The texts of the popup window showing, or none. */
	public static List<String> popupTexts() {
		List<String> texts = new ArrayList<>();
		if (shownPopup() != null)
			collect(shownPopup().getContentView(), texts);
		return texts;
	}

	/** The popup window showing, or null. */
	private static android.widget.PopupWindow shownPopup() {
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	/**
	 * The intent for a launch argument: empty for the manifest's launcher, a class name for that
	 * activity (with "?name=text&..." for string extras), anything with "://" for an ACTION_VIEW of
	 * that URI, and options as "am start" takes them (-a action, -d data URI, -t type, -n component,
	 * --eu key URI, --es key text, --ei key int, --el key long, --ez key boolean) for the intent they make.
	 */
	public static Intent intentFor(String launch) throws ClassNotFoundException {
		android.content.Context context = RuntimeEnvironment.getApplication();
		if (launch != null && launch.startsWith("-")) {
			Intent intent = new Intent().setPackage(context.getPackageName());
			String[] words = launch.trim().split("\\s+");
			for (int i = 0; i + 1 < words.length; i++) {
				String word = words[i], value = words[++i];
				if (word.equals("-a"))
					intent.setAction(value);
				else if (word.equals("-d"))
					intent.setDataAndType(Uri.parse(value), intent.getType());
				else if (word.equals("-t"))
					intent.setDataAndType(intent.getData(), value);
				else if (word.equals("--eu") && i + 1 < words.length)
					intent.putExtra(value, Uri.parse(words[++i]));
				else if (word.equals("--es") && i + 1 < words.length)
					intent.putExtra(value, words[++i]);
				else if (word.equals("--ei") && i + 1 < words.length)
					intent.putExtra(value, Integer.parseInt(words[++i]));
				else if (word.equals("--el") && i + 1 < words.length)
					intent.putExtra(value, Long.parseLong(words[++i]));
				else if (word.equals("--ez") && i + 1 < words.length)
					intent.putExtra(value, Boolean.parseBoolean(words[++i]));
				else if (word.equals("-n"))
					intent.setComponent(android.content.ComponentName.unflattenFromString(value));
			}
			return intent;
		}
		if (launch == null || launch.isEmpty()) {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			return intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(context, "com.lannedor.market.MainActivity4");
		}
		if (launch.contains("://"))
			return new Intent(Intent.ACTION_VIEW, Uri.parse(launch)).setPackage(context.getPackageName());
		String[] parts = launch.split("[?&]");
		Intent intent = new Intent(context, Class.forName(parts[0].startsWith(".") ? "com.lannedor.market" + parts[0] : parts[0]));
		for (int i = 1; i < parts.length; i++)
			intent.putExtra(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1));
		return intent;
	}

	/**
	 * What the system's search box sends when the user searches in any screen (onSearchRequested):
	 * ACTION_SEARCH with the query, to the activity the app's default_searchable meta-data names.
	 */
	public static Intent searchIntent(String query) throws android.content.pm.PackageManager.NameNotFoundException {
		android.content.Context context = RuntimeEnvironment.getApplication();
		String name = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				android.content.pm.PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
		return new Intent(Intent.ACTION_SEARCH).setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name)
				.putExtra(android.app.SearchManager.QUERY, query);
	}

	/** Starts the activity the intent resolves to, and lets it settle. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		return open(intent, null);
	}

	/** The controllers of play's screens (and of the last one opened), so that a restart can end them as the system does. */
	private static final Map<Activity, org.robolectric.android.controller.ActivityController<?>> controllers = new HashMap<>();

	/**
	 * Starts the activity the intent resolves to, for a result of the app named caller when it is
	 * not null (getCallingActivity() names the caller's activity), and lets it settle.
	 */
	public static Activity open(Intent intent, String caller) throws ClassNotFoundException {
		if (intent.getComponent() == null) {
			android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(intent, 0);
			if (info == null)
				throw new IllegalArgumentException("no activity takes " + intent);
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		if (caller != null) {
			shadowOf(controller.get()).setCallingActivity(new android.content.ComponentName(caller, caller + ".MainActivity"));
			shadowOf(controller.get()).setCallingPackage(caller);
		}
		Activity activity = controller.setup().get();
		controllers.keySet().retainAll(screens); // only the screens play holds, not every one the tests open
		controllers.put(activity, controller);
		settle(3000);
		return activity;
	}

	/**
	 * Runs the main looper, and gives worker threads time, for about the given milliseconds; the
	 * looper's clock moves on with them, so delayed posts (timers) come due as on a device.
	 */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			animate();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Draws each window that has a view animation running into a frame off screen, as the phone
	 * draws its frames: the animations move on with the clock, and their ends come.
	 */
	private static void animate() {
		for (View root : new ArrayList<>(android.view.WindowManagerGlobal.getInstance().getWindowViews()))
			if (root.getWidth() > 0 && (root.isDirty() || animating(root)))
				frame(root, new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Draws a frame of the view now: its window's drawing time, which the views' animations read, is the clock's. */
	private static void frame(View root, Canvas canvas) {
		Object attached = org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo");
		if (attached != null)
			org.robolectric.util.ReflectionHelpers.setField(attached, "mDrawingTime", android.os.SystemClock.uptimeMillis());
		root.draw(canvas);
	}

	private static boolean animating(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view.getAnimation() != null && !view.getAnimation().hasEnded())
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (animating(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	/** Settles until the condition holds, for at most the given milliseconds; returns the condition. */
	public static boolean settleUntil(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			settle(100);
		return condition.getAsBoolean();
	}

	/** The texts of the visible text views and web pages of the activity's window, in tree order. */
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
		if (view instanceof WebView && DeviceWebView.of((WebView) view) != null)
			texts.addAll(DeviceWebView.of((WebView) view).texts);
		if (view instanceof ViewGroup && !(view instanceof WebView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The screens play has opened, the top first, with the intents that started them. */
	private static final Deque<Activity> screens = new ArrayDeque<>();
	private static final Map<Activity, Intent> startedBy = new HashMap<>();

	/**
	 * Plays a user's steps, separated by ";": "name=text" types the text into the view with that id
	 * name ("name=4" sets a rating bar's stars); "open:X" opens a screen as the start command's
	 * launch does; "broadcast:ACTION [URI] [EXTRAS]" sends the system's broadcast of that action, with
	 * that data and the extras as the launch's options write them (e.g. android.intent.action.PACKAGE_ADDED
	 * package:NAME --ez android.intent.extra.REPLACING true); "back" presses the back key; "start:X" starts the service X
	 * names (an intent as the launch takes it) and runs the syncs the app asks for; "widget:X"
	 * places the app's widget X on the home screen; "scroll:ID" scrolls the list or grid shown in the
	 * view with that id (or the window, without one) to its end; "shake" shakes the device;
	 * "restart" ends the app's process and opens the launcher again; "billing:PACKAGE:SKU" calls the
	 * in-app billing service as that app and prints its answers; any other step clicks the view with
	 * that id name or, failing that, the visible view showing that text or with that content
	 * description (a showing popup first, then a showing dialog, then the window), or the link with
	 * that text on a web page (a web view named without a link of it is tapped, as a finger taps);
	 * "NAME#N" clicks the item at position N of the view NAME names. Before
	 * each step and after the last, the app settles: a screen it started is opened, and a screen
	 * that finished hands its result to the screen that started it.
	 * Returns the screen on top. Played again on a screen it opened, it goes on from the screen on top.
	 */
	public static Activity play(Activity activity, String steps) throws ClassNotFoundException {
		if (!screens.contains(activity)) {
			screens.clear();
			startedBy.clear();
			controllers.keySet().retainAll(java.util.Collections.singleton(activity));
			screens.push(activity);
		}
		for (String step : (steps + ";").split(";", -1)) {
			for (boolean moved = true; moved;) {
				moved = false;
				ShadowActivity.IntentForResult next = shadowOf(screens.peek()).getNextStartedActivityForResult();
				if (next != null && !ownScreen(next.intent)) {
					moved = true; // the device's other app (installer, Bluetooth...) takes it: see sentOut
				} else if (next != null) {
					startedBy.put(cover(next.intent), next.intent);
					moved = true;
				} else if (screens.size() > 1 && screens.peek().isFinishing()) {
					// as on a phone: the finished screen pauses, the one beneath comes back with its result, then the finished one ends
					Activity done = screens.pop(), beneath = screens.peek();
					org.robolectric.android.controller.ActivityController<?> ended = alive(done), back = beneath.isFinishing() ? null : alive(beneath);
					controllers.remove(done);
					if (ended != null)
						ended.pause();
					if (back != null)
						back.restart();
					if (startedBy.containsKey(done))
						shadowOf(beneath).receiveResult(startedBy.remove(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
					if (back != null)
						back.resume();
					if (ended != null)
						ended.stop().destroy();
					settleWork();
					moved = true;
				}
			}
			step = step.trim();
			if (step.isEmpty())
				continue;
			Activity top = screens.peek();
			int eq = step.indexOf('=');
			if (step.startsWith("open:")) {
				cover(intentFor(step.substring(5)));
			} else if (step.equals("back")) {
				back(top);
			} else if (step.startsWith("broadcast:")) {
				String[] words = step.substring(10).trim().split("\\s+", 2);
				String rest = words.length > 1 ? words[1] : "";
				Intent broadcast = intentFor("-a " + words[0] + (rest.startsWith("-") ? " " : " -d ") + rest).setPackage(null);
				RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
				settle(1000);
			} else if (step.startsWith("scroll:")) {
				View view = step.length() > 7 ? find(top, step.substring(7)) : top.getWindow().getDecorView();
				android.widget.AbsListView list = view == null ? null : shownList(view);
				if (list == null)
					throw new IllegalArgumentException("no list for the step " + step + " on " + top.getClass().getName());
				list.setSelection(list.getAdapter().getCount() - 1);
				settle(500);
				settleWork();
			} else if (step.equals("shake")) {
				shake();
			} else if (step.equals("restart")) {
				screens.push(restart());
			} else if (step.startsWith("billing:")) {
				String[] words = step.split(":");
				billing(words[1], words[2]);
			} else if (step.startsWith("start:")) {
				startService(intentFor(step.substring(6)));
			} else if (step.startsWith("widget:")) {
				placeWidget(intentFor(step.substring(7)).getComponent());
			} else {
				View view = find(top, eq < 0 ? step : step.substring(0, eq));
				if (view == null)
					throw new IllegalArgumentException("no view for the step " + step + " on " + top.getClass().getName());
				android.widget.PopupWindow popup = shownPopup();
				if (popup != null && popup.isFocusable() && view.getRootView() != popup.getContentView().getRootView()) {
					// a focusable popup takes the touches outside it: the tap closes it, as on a phone
					long now = android.os.SystemClock.uptimeMillis();
					popup.getContentView().getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
					settleUntil(() -> !popup.isShowing(), 2000);
				} else if (eq >= 0 && view instanceof android.widget.RatingBar)
					((android.widget.RatingBar) view).setRating(Float.parseFloat(step.substring(eq + 1)));
				else if (eq >= 0)
					((TextView) view).setText(step.substring(eq + 1));
				else if (view instanceof WebView) {
					if (!DeviceWebView.of((WebView) view).click(step))
						tap(view);
					settleWork();
				} else {
					while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView))
						view = (View) view.getParent();
					if (!view.isClickable() && view.getParent() instanceof android.widget.AdapterView) {
						// a list's row: the list's item click, as a tap on the row gives
						android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
						int position = list.getPositionForView(view);
						list.performItemClick(view, position, list.getItemIdAtPosition(position));
					} else
						view.performClick();
					settleWork();
				}
			}
			ShadowLooper.idleMainLooper();
		}
		return screens.peek();
	}

	/** Touches the middle of the view and lifts the finger, as a tap does: a down and an up event dispatched to it. */
	private static void tap(View view) {
		long down = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
			android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down + (action == android.view.MotionEvent.ACTION_UP ? 100 : 0),
					action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/**
	 * Opens the intent's screen over the top one, as on a phone: the top one pauses, and once the
	 * new one shows it stops (and ends, when it has finished meanwhile).
	 */
	private static Activity cover(Intent intent) throws ClassNotFoundException {
		Activity below = screens.peek();
		org.robolectric.android.controller.ActivityController<?> covered = alive(below);
		if (covered != null)
			covered.pause();
		Activity started = open(intent);
		if (covered != null && below.isFinishing())
			covered.stop().destroy();
		else if (covered != null)
			covered.stop();
		screens.push(started);
		return started;
	}

	/** The controller of a play's screen that has not ended, or null. */
	private static org.robolectric.android.controller.ActivityController<?> alive(Activity screen) {
		return screen.isDestroyed() ? null : controllers.get(screen);
	}

	/** The back key, sent as the phone sends it to the window in front: a showing dialog, or else the screen. */
	private static void back(Activity top) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		android.view.Window.Callback window = dialog != null && dialog.isShowing() ? dialog : top;
		for (int action : new int[] { android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP })
			window.dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
		settleWork();
	}

	/**
	 * Runs the main looper until it, the AsyncTask threads, the app's task executors and the
	 * authenticator have been quiet a while.
	 */
	private static void settleWork() {
		settleWork(10000);
	}

	/** Lets the app's worker threads finish their tasks, for at most the given milliseconds. */
	public static void settleWork(long millis) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + millis;
		for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				busy |= thread.getKey().getName().equals(DeviceAccountManager.THREAD);
				// a task of the app's own executor at work
				for (StackTraceElement frame : thread.getValue())
					busy |= frame.getClassName().startsWith(RealtimeTaskExecutor.class.getName());
			}
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static View find(Activity activity, String name) {
		int hash = name.lastIndexOf('#');
		if (hash > 0) {
			View parent = find(activity, name.substring(0, hash));
			return parent == null ? null : child(parent, Integer.parseInt(name.substring(hash + 1)));
		}
		List<View> roots = new ArrayList<>();
		if (shownPopup() != null)
			roots.add(shownPopup().getContentView());
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				roots.add(dialogs.get(i).getWindow().getDecorView());
		roots.add(activity.getWindow().getDecorView());
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		for (View root : roots) {
			View view = id != 0 ? withId(root, id) : null;
			if (view == null)
				view = withText(root, name);
			if (view != null)
				return view;
		}
		return null;
	}

	/**
	 * The view at the position in the parent: an adapter view's item at that position, or else the
	 * child at that index of the parent or of the single layout the parent wraps.
	 */
	private static View child(View parent, int position) {
		while (!(parent instanceof android.widget.AdapterView) && ((ViewGroup) parent).getChildCount() == 1
				&& ((ViewGroup) parent).getChildAt(0) instanceof ViewGroup)
			parent = ((ViewGroup) parent).getChildAt(0);
		if (parent instanceof android.widget.AdapterView)
			position -= ((android.widget.AdapterView<?>) parent).getFirstVisiblePosition();
		return ((ViewGroup) parent).getChildAt(position);
	}

	/** The list or grid on screen in the view, or the view itself (a pager's shown page's list). */
	private static android.widget.AbsListView shownList(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect()))
			return null;
		if (view instanceof android.widget.AbsListView)
			return (android.widget.AbsListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				android.widget.AbsListView list = shownList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/** The first shown view with the id, or else the first with it. */
	private static View withId(View root, int id) {
		View view = root.findViewById(id);
		return view == null || view.isShown() ? view : shownWithId(root, id, view);
	}

	private static View shownWithId(View view, int id, View fallback) {
		if (view.getVisibility() != View.VISIBLE)
			return fallback;
		if (view.getId() == id)
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shownWithId(((ViewGroup) view).getChildAt(i), id, null);
				if (found != null)
					return found;
			}
		return fallback;
	}

	private static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim()))
			return view;
		if (view.getContentDescription() != null && text.equals(view.getContentDescription().toString()))
			return view;
		if (view instanceof WebView && DeviceWebView.of((WebView) view) != null && DeviceWebView.of((WebView) view).links.containsKey(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of the toasts the app has shown, oldest first. */
	public static List<String> toasts() {
		List<String> texts = new ArrayList<>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			if (toast.getView() != null)
				collect(toast.getView(), texts);
			else // a text toast (makeText) keeps its text in the device's toast
				texts.add(String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(shadowOf(toast), "text")));
		return texts;
	}

	/**
	 * Starts the app's service the intent names, as the system does (created, then its start
	 * command), and then runs the syncs the app has asked for (see sync).
	 */
	@SuppressWarnings("unchecked")
	public static android.app.Service startService(Intent intent) throws ClassNotFoundException {
		Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
		android.app.Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		settleWork();
		for (android.accounts.Account account : android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()).getAccounts())
			sync(account, syncAuthority());
		return service;
	}

	/** The content authority of the sync adapter the manifest declares (its sync-adapter xml). */
	static String syncAuthority() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
		android.content.pm.ServiceInfo info = context.getPackageManager().resolveService(intent, android.content.pm.PackageManager.GET_META_DATA).serviceInfo;
		try (android.content.res.XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), "android.content.SyncAdapter")) {
			while (xml.next() != android.content.res.XmlResourceParser.START_TAG)
				;
			return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The device's sync manager: when the app has asked for a sync of the account and authority
	 * (ContentResolver.requestSync), binds the sync service the manifest declares for it and runs
	 * the sync adapter on its own thread, as the system does, until it has finished.
	 */
	public static boolean sync(android.accounts.Account account, String authority) {
		org.robolectric.shadows.ShadowContentResolver.Status status = org.robolectric.shadows.ShadowContentResolver.getStatus(account, authority);
		if (status == null || status.syncRequests == 0)
			return false;
		status.syncRequests = 0;
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
		android.content.pm.ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(info.serviceInfo.name);
			android.app.Service service = Robolectric.buildService(type, intent).create().get();
			java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
			// the adapter takes the call only from the system
			org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
			android.content.ISyncAdapter.Stub.asInterface(service.onBind(intent)).startSync(new android.content.ISyncContext.Stub() {
				@Override
				public void sendHeartbeat() {
				}

				@Override
				public void onFinished(android.content.SyncResult result) {
					done.countDown();
				}
			}, authority, account, new android.os.Bundle());
			org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
			for (long end = System.currentTimeMillis() + 20000; done.getCount() > 0 && System.currentTimeMillis() < end;)
				settle(100);
			return done.getCount() == 0;
		} catch (ClassNotFoundException | android.os.RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	private static android.app.Application dataReceiversOf;

	/**
	 * The device's delivery of broadcasts with data (package:..., update_widget:...) to the
	 * manifest's receivers: this host registers the manifest's receivers by their actions only, so
	 * their filters with data are registered here, once for the running application.
	 */
	public static void registerReceiversWithData() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		if (dataReceiversOf == app)
			return;
		dataReceiversOf = app;
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_RECEIVERS);
			for (android.content.pm.ActivityInfo receiver : info.receivers)
				for (android.content.IntentFilter filter : shadowOf(app.getPackageManager())
						.getIntentFiltersForReceiver(new android.content.ComponentName(app, receiver.name)))
					if (filter.countDataSchemes() > 0)
						app.registerReceiver((android.content.BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance(),
								filter, android.content.Context.RECEIVER_EXPORTED);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The widgets placed on the home screen, by id. */
	public static final Map<Integer, android.content.ComponentName> widgets = new java.util.TreeMap<>();

	/**
	 * Places the app's widget on the home screen, as the user does: the launcher binds a new id to
	 * the provider, shows its initial layout and asks the provider to update it.
	 */
	@SuppressWarnings("unchecked")
	public static int placeWidget(android.content.ComponentName provider) throws ClassNotFoundException {
		android.content.Context context = RuntimeEnvironment.getApplication();
		android.content.pm.PackageManager pm = context.getPackageManager();
		int layout;
		try (android.content.res.XmlResourceParser xml = pm.getReceiverInfo(provider, android.content.pm.PackageManager.GET_META_DATA)
				.loadXmlMetaData(pm, android.appwidget.AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
			while (xml.next() != android.content.res.XmlResourceParser.START_TAG)
				;
			layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		int id = shadowOf(android.appwidget.AppWidgetManager.getInstance(context)).createWidget(
				(Class<? extends android.appwidget.AppWidgetProvider>) Class.forName(provider.getClassName()), layout);
		widgets.put(id, provider);
		registerReceiversWithData();
		settleWork();
		return id;
	}

	/** The view a placed widget shows. */
	public static View widgetView(int id) {
		return shadowOf(android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
	}

	/**
	 * Installs a package of that name and version on the device (a user's app), signed with a
	 * certificate of its name's bytes, with a launcher activity NAME.MainActivity.
	 */
	public static void install(String namespace, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = namespace;
		info.versionCode = versionCode;
		info.versionName = "" + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = namespace;
		info.signatures = new android.content.pm.Signature[] { new android.content.pm.Signature(namespace.getBytes()) };
		org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.installPackage(info);
		android.content.ComponentName main = new android.content.ComponentName(namespace, namespace + ".MainActivity");
		packages.addActivityIfNotPresent(main);
		android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
	}

	/** Whether a package of that name is on the device. */
	public static boolean installed(String namespace) {
		try {
			RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(namespace, 0);
			return true;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The device's parts the app uses: an accelerometer, and the contacts (DeviceContacts). */
	public static void equip() {
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
		Robolectric.setupContentProvider(DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
	}

	/** Shakes the device: the accelerometer at rest, then a strong jolt a moment later. */
	public static void shake() {
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		android.hardware.Sensor accelerometer = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
		for (float[] values : new float[][] { { 0, 0, 9.8f }, { 40, 30, 9.8f } }) {
			shadowOf(sensors).sendSensorEventToListeners(
					org.robolectric.shadows.SensorEventBuilder.newBuilder(accelerometer, values).build());
			settle(300); // the app samples at most every 200 ms
		}
		settleWork();
	}

	/**
	 * Restarts the app: its screens end as the system ends them, its process starts again (the
	 * application's start runs; what the app stored stays), pointed at the same servers, and the
	 * launcher opens. Returns the launcher's screen.
	 */
	static Activity restart() throws ClassNotFoundException {
		for (Activity screen : screens)
			if (controllers.containsKey(screen))
				controllers.get(screen).pause().stop().destroy();
		screens.clear();
		startedBy.clear();
		controllers.clear();
		String server = ServerPrefs.getInstance().getString(ServerPrefs.PREF_SERVER_IP, null);
		String push = ServerPrefs.getInstance().getString(ServerPrefs.PREF_NOTIFICATION_IP, null);
		// the new process starts with the device's locale and configuration
		android.content.res.Configuration device = android.content.res.Resources.getSystem().getConfiguration();
		java.util.Locale.setDefault(device.getLocales().get(0));
		Application app = RuntimeEnvironment.getApplication();
		app.getResources().updateConfiguration(device, app.getResources().getDisplayMetrics());
		app.onCreate();
		pointAppAt(server, push);
		return open(intentFor(""));
	}

	/** Binds the app's in-app billing service as another app does: its calls reach the service as transactions. */
	public static com.android.vending.billing.IInAppBillingService bindBilling() throws ClassNotFoundException {
		Intent bind = new Intent("com.lannedor.market.InAppBillingService.BIND").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0).serviceInfo.name;
		android.os.IBinder binder = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), bind).create().get().onBind(bind);
		return com.android.vending.billing.IInAppBillingService.Stub.asInterface(new android.os.Binder() {
			@Override
			protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		});
	}

	/**
	 * Binds the app's in-app billing service as the app namespace does (its calls reach the service
	 * as transactions) and prints the answers to each call for the sku: its details, the buy intent,
	 * the purchases, and the consumption of the sku's purchase (or of the sku's name, when none).
	 */
	static void billing(String namespace, String sku) throws ClassNotFoundException {
		com.android.vending.billing.IInAppBillingService billing = bindBilling();
		try {
			System.out.println("billing: isBillingSupported " + billing.isBillingSupported(3, namespace, "inapp"));
			android.os.Bundle skus = new android.os.Bundle();
			skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(java.util.Arrays.asList(sku)));
			System.out.println("billing: getSkuDetails " + text(billing.getSkuDetails(3, namespace, "inapp", skus)));
			android.app.PendingIntent buy = billing.getBuyIntent(3, namespace, sku, "inapp", "").getParcelable("BUY_INTENT");
			System.out.println("billing: getBuyIntent " + shadowOf(buy).getSavedIntent().toUri(0));
			android.os.Bundle purchases = billing.getPurchases(3, namespace, "inapp", null);
			System.out.println("billing: getPurchases " + text(purchases));
			String token = sku;
			if (purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST") != null)
				for (String data : purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
					if (sku.equals(new org.json.JSONObject(data).optString("productId")))
						token = new org.json.JSONObject(data).optString("purchaseToken");
			System.out.println("billing: consumePurchase " + token + " " + billing.consumePurchase(3, namespace, token));
		} catch (android.os.RemoteException | org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(android.os.Bundle bundle) {
		StringBuilder text = new StringBuilder();
		for (String key : new java.util.TreeSet<>(bundle.keySet()))
			text.append(text.length() > 0 ? ", " : "").append(key).append('=').append(bundle.get(key));
		return "{" + text + "}";
	}

	/** The class names of the services the app started since the last call, in order. */
	public static List<String> startedServices() {
		List<String> names = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			names.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
		return names;
	}

	/** The notifications showing, each as its ticker and the texts it shows. */
	public static List<String> notificationTexts() {
		List<String> all = new ArrayList<>();
		for (Notification notification : notifications()) {
			List<String> view = new ArrayList<>();
			view.add(String.valueOf(notification.tickerText));
			view.addAll(texts(notification));
			all.add(String.join(" | ", view));
		}
		return all;
	}

	/** The alarms set, each as the component it wakes and its period. */
	public static List<String> alarms() {
		List<String> alarms = new ArrayList<>();
		AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms())
			alarms.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName() + " every " + alarm.interval / 3600000 + " h");
		return alarms;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		draw(activity.getWindow().getDecorView(), file);
	}

	/** Draws a view into a PNG file; one not laid out in a window takes the size it asks for. */
	public static void draw(View root, File file) throws IOException {
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		frame(root, new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Whether the intent opens one of the app's own screens, not another app's. */
	static boolean ownScreen(Intent intent) {
		android.content.Context context = RuntimeEnvironment.getApplication();
		if (intent.getComponent() != null)
			return intent.getComponent().getPackageName().equals(context.getPackageName());
		android.content.pm.ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		return info != null && info.activityInfo.packageName.equals(context.getPackageName());
	}

	/**
	 * The intents the app has sent to the device's other apps (the installer, the Bluetooth app...),
	 * oldest first, taken from the started activities: on this host, what they receive is the result.
	 */
	public static List<Intent> sentOut() {
		List<Intent> sent = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (!ownScreen(intent))
				sent.add(intent);
		return sent;
	}

	/** The activity the app started last, if any, as an intent. */
	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
