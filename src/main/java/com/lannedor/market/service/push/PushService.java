/*
 * Keeps an XMPP connection to the push server and passes incoming push bodies to
 * PushMessageHandler. onCreate starts a LoopThread whose Handler becomes serviceHandler.
 * Connecting and logging in run on that handler, and commands receive it. On the main thread,
 * foreHandler re-posts a connection check every CONNECTION_CHECK_INTERVAL minutes and a status log
 * every two minutes. Static helpers read the server address from preferences, set
 * StartPushBroadcastReceiver alarms, stop the service, and replay stored messages. Those messages
 * arrive as COMMAND_LAUNCH_PUSH_MESSAGE intents in onStartCommand.
 */
package com.lannedor.market.service.push;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lannedor.market.communication.BaseFilterProxy;
import com.lannedor.market.user.Device;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.pref.ServerPrefs;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/*
 * Push Message Pattern
 * 
 * 
 * <push>
 * 	<id>unique-uuid</id>
 * 	<command>View</command>
 *  <target></target>
 *  <title></title>
 *  <subtitle></subtitle>
 *  <desc></desc>
 *  <icon></icon>
 *  <trigger-date>[trigger-date]</trigger-date>
 *  <exp-date>[expire-date]</exp-date>
 * </push>
 */

public class PushService extends Service {

	public static final String EXTRA_IN_PUSH_MESSAGE = "PushMessage";
	public static final String EXTRA_IN_COMMAND = "Command";
	public static final String ACTIVITY_EXTRA_IN_MESSAGE = "message";

	/**
	 * Used when preferences hold no NotificationIP value or reading them fails.
	 */
	static final String DEFAULT_HOST = "203.0.113.10"; 
	static final int DEFAULT_PORT = 5222;

	static final String PASSWORD = "PUSH_PASSWORD_PLACEHOLDER";
	static final String RESOURCE = "Smack";

	/**
	 * Minutes, multiplied by 60 * 1000 before posting, so 10 gives 600000 ms.
	 */
	static final int CONNECTION_CHECK_INTERVAL = 10; // 10 mins

	/**
	 * Minutes that scheduleNext adds to the current time for the next StartPushBroadcastReceiver
	 * alarm.
	 */
	static final int SERVICE_CHECK_INTERVAL = 20; // 20 mins

	public static final String LOG_TAG = "CandoPush";

	public static final int COMMAND_NONE = 0;
	/**
	 * Read from EXTRA_IN_COMMAND in onStartCommand. Any other value leaves the intent unhandled.
	 */
	public static final int COMMAND_LAUNCH_PUSH_MESSAGE = 1;

	MyBinder mBinder = new MyBinder(this);

	/**
	 * foreHandler is created in onCreate on the main thread. serviceHandler is set by LoopThread
	 * once its loop is prepared, so it can still be null just after onCreate.
	 */
	Handler foreHandler, serviceHandler;
	XMPPConnection connection;

	LoopThread serviceThread;

	BaseFilterProxy filterProxy;
	PushMessageHandler pushMessageHandler = new PushMessageHandler();

	/**
	 * Overwritten by refreshServerAddress and read whenever runConnectAndLogin builds a new
	 * connection.
	 */
	static String HOST = DEFAULT_HOST; 
	static int PORT = DEFAULT_PORT;

	/**
	 * Returns true if the running-services list contains this class. When checkPendingIntent is
	 * set, it also returns true if the request-code-0 StartPushBroadcastReceiver PendingIntent
	 * exists. FLAG_NO_CREATE only looks that PendingIntent up and never creates it.
	 */
	public static boolean isServiceRunning(Context context, boolean checkPendingIntent) {

		ActivityManager manager = (ActivityManager) context
		        .getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
		        .getRunningServices(Integer.MAX_VALUE)) {
			if (PushService.class.getName().equals(
			        service.service.getClassName())) {
				return true;
			}
		}

		if (checkPendingIntent) {
			Intent it = new Intent(context.getApplicationContext(), StartPushBroadcastReceiver.class);
			PendingIntent pit = PendingIntent.getBroadcast(context.getApplicationContext(), 0, it, PendingIntent.FLAG_NO_CREATE);

			if (pit != null)
				return true;
		}

		return false;
	}

	/**
	 * Initialises the shared data source and reloads the server address before broadcasting to
	 * StartPushBroadcastReceiver.
	 */
	public static void keepRunning(Context context) {
		Log.i(LOG_TAG, "Keep running!");

		PushDataSource.Instance.init(context);
		refreshServerAddress();

		Intent itt = new Intent(context, StartPushBroadcastReceiver.class);
		context.sendBroadcast(itt);
	}

	/**
	 * Splits the stored value at its first colon. "h:5223" gives host "h" and port 5223, and a
	 * value with no colon is all host with DEFAULT_PORT. Any exception resets both to the
	 * defaults.
	 */
	static void refreshServerAddress() {
		try {
			String raw = ServerPrefs.getInstance().getString("NotificationIP",
			        DEFAULT_HOST);

			String host, port;
			int indColon = raw.indexOf(":");
			if (indColon >= 0) {
				host = raw.substring(0, indColon);
				port = raw.substring(indColon + 1);
			} else {
				host = raw;
				port = ""
				        + DEFAULT_PORT;
			}

			HOST = host;
			// DEFAULT_PORT is passed as the fallback for a port string that does not parse.
			PORT = ConvertUtil.parseInt(port, DEFAULT_PORT);
		} catch (Exception e) {
			HOST = DEFAULT_HOST;
			PORT = DEFAULT_PORT;
		}
	}

	/**
	 * Sets a one-shot RTC_WAKEUP alarm SERVICE_CHECK_INTERVAL minutes ahead, which with 20 is the
	 * current time plus 20 minutes.
	 */
	static void scheduleNext(Context context) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MINUTE, SERVICE_CHECK_INTERVAL);

		// Calendar.MONTH is zero-based, so one is added to log the calendar month.
		Log.i(LOG_TAG, String.format(Locale.US, "Scheduling next check for %04d-%02d-%02d %02d:%02d", cal.get(Calendar.YEAR),
		        cal.get(Calendar.MONTH) + 1,
		        cal.get(Calendar.DATE),
		        cal.get(Calendar.HOUR_OF_DAY),
		        cal.get(Calendar.MINUTE)));

		Intent it = new Intent(context.getApplicationContext(), StartPushBroadcastReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent that
		// isServiceRunning and stopService look up. Because AlarmManager.set is called with that
		// PendingIntent, each call replaces the earlier alarm rather than adding one.
		PendingIntent pit = PendingIntent.getBroadcast(context.getApplicationContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pit);
	}

	/**
	 * Sends every stored message back through onStartCommand. handleMessage then reschedules the
	 * ones still in the future, and runs and deletes the rest. PushDataSource.Instance must
	 * already be initialised.
	 */
	public static void schedulePushMessagesOnBoot(Context context) {
		try {
			List<PushMessage> messages = PushDataSource.Instance.getAllMessages();
			for (PushMessage message : messages) {
				Intent it = new Intent(context, PushService.class);
				it.putExtra(PushService.EXTRA_IN_COMMAND, PushService.COMMAND_LAUNCH_PUSH_MESSAGE);
				it.putExtra(PushService.EXTRA_IN_PUSH_MESSAGE, message);
				context.startService(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the service is running or its alarm PendingIntent exists. It then stops the
	 * service and cancels both the alarm and the PendingIntent, so isServiceRunning no longer
	 * finds either.
	 */
	public static void stopService(Context context) {

		Log.i(LOG_TAG, "Stopping service...");

		if (isServiceRunning(context, true)) {
			Intent it = new Intent(context, PushService.class);
			context.stopService(it);

			Intent itt = new Intent(context.getApplicationContext(), StartPushBroadcastReceiver.class);
			PendingIntent pitt = PendingIntent.getBroadcast(context.getApplicationContext(), 0, itt, PendingIntent.FLAG_NO_CREATE);
			if (pitt != null) {
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pitt);
				pitt.cancel();
			}
		}
	}

	/**
	 * Runs on serviceHandler. It builds and connects a new connection only when none is connected,
	 * and it logs in and announces presence only when not yet authenticated. Finally it registers
	 * packetListener for Message packets. connection is assigned before connect, so a failed
	 * connect leaves a disconnected object that the next check replaces.
	 */
	Runnable runConnectAndLogin = new Runnable() {
		@Override
		public void run() {
			try {
				XMPPConnection conn;

				Log.i(LOG_TAG, "Push Connecting...");

				if (connection == null || !connection.isConnected()) {

					ConnectionConfiguration conf = new ConnectionConfiguration(HOST, PORT, "");
					conn = new XMPPConnection(conf);
					connection = conn;

					conn.connect();

					Log.i(LOG_TAG, "Push " + (conn.isConnected() ? "Connected" : "Connection Failed"));
				} else
					conn = connection;

				Log.i(LOG_TAG, "Push Login...");

				if (!conn.isAuthenticated()) {
					conn.login(Device.DEVICE_ID, PASSWORD, RESOURCE);

					Log.i(LOG_TAG, "Push Login " + (conn.isAuthenticated() ? "Succeeded" : "Failed"));

					Presence presence = new Presence(Presence.Type.available);
					conn.sendPacket((Packet) presence);
				}

				PacketTypeFilter filter = new PacketTypeFilter(Message.class);
				conn.addPacketListener(packetListener, filter);
			} catch (XMPPException ex) {

				// An unknown host means the stored address cannot be resolved, so server
				// preferences are refreshed and the address is re-read for the next attempt. Other
				// failures wait for the next check.
				if (ex.getWrappedThrowable() != null && ex.getWrappedThrowable() instanceof UnknownHostException) {

					if (filterProxy == null)
						filterProxy = new BaseFilterProxy();

					ServerPrefs.getInstance().updatePrefsFromServer(filterProxy);
					refreshServerAddress();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns the text after the first "/" in the recipient, so "a/Smack" gives "Smack". With no
	 * "/", indexOf is -1 and the whole recipient comes back. Returns "" if the lookup throws, as
	 * with a null recipient.
	 */
	final String getPacketResource(Packet packet) {
		try {
			String to = packet.getTo();

			int ind = to.indexOf("/");
			return to.substring(ind + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Runs on the main thread. It hands reconnection to serviceHandler unless the connection is
	 * both connected and authenticated. It then re-posts itself until onDestroy clears
	 * foreHandler.
	 */
	Runnable runCheckConnection = new Runnable() {
		@Override
		public void run() {
			if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
				serviceHandler.post(runConnectAndLogin);
			}

			foreHandler.postDelayed(runCheckConnection, CONNECTION_CHECK_INTERVAL * 60 * 1000);
		}
	};

	/**
	 * Logs the connection, login and loop-thread state every two minutes and re-posts itself until
	 * onDestroy clears foreHandler.
	 */
	Runnable runReportConnectionStatus = new Runnable() {
		@Override
		public void run() {
			Log.i(LOG_TAG, "Connection = " + (connection == null || !connection.isConnected() ? "Disconnected" : "Connected") + "; " +
					"Auth = " + (connection == null || !connection.isAuthenticated() ? "X" : "Login") + "; " +
					"Thread = " + (serviceThread == null || !serviceThread.isAlive() ? "Interrupted" : "Running") + "; "
			        );

			foreHandler.postDelayed(runReportConnectionStatus, 2 * 60 * 1000); // 2
			                                                                   // mins
		}
	};

	/**
	 * Called by the connection for each Message packet. Only packets addressed to RESOURCE,
	 * compared ignoring case, are treated as push bodies.
	 */
	PacketListener packetListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			try {
				if (getPacketResource(packet).equalsIgnoreCase(RESOURCE)) {
					String data = ((Message) packet).getBody();

					Log.i(LOG_TAG, "Push Message Received");

					pushMessageHandler.handleMessage(PushService.this, serviceHandler, data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The first status report comes after 10 s and the first connection check after 11 s. The
	 * check posts to serviceHandler, so it relies on LoopThread having set it by then.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(LOG_TAG, "Push service creating...");

		if (serviceThread == null || !serviceThread.isAlive()) {
			serviceThread = new LoopThread(PushService.this);
			serviceThread.start();
		}

		if (foreHandler == null)
			foreHandler = new Handler();

		foreHandler.postDelayed(runReportConnectionStatus, 10 * 1000); // 10s
		foreHandler.postDelayed(runCheckConnection, 11 * 1000); // 11s
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i(LOG_TAG, "Push service destroying...");

		if (foreHandler != null)
			foreHandler.removeCallbacksAndMessages(null);

		// The disconnect is queued on the loop thread, and afterwards its looper quits and the
		// thread ends. Pending login attempts are removed first, so none of them runs after the
		// disconnect.
		final Handler handler = serviceHandler;
		if (handler != null) {
			handler.removeCallbacks(runConnectAndLogin);
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (connection != null)
							connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.getLooper().quit();
				}
			});
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, as on a sticky restart, counts as COMMAND_NONE.
		int mode = intent != null ? intent.getIntExtra(EXTRA_IN_COMMAND, COMMAND_NONE) : COMMAND_NONE;

		switch (mode) {
		case COMMAND_NONE:
			return START_STICKY;
		case COMMAND_LAUNCH_PUSH_MESSAGE: {
			PushMessage message = null;

			if (intent.hasExtra(EXTRA_IN_PUSH_MESSAGE)) {
				message = (PushMessage) intent.getSerializableExtra(EXTRA_IN_PUSH_MESSAGE);
			}

			if (message != null) {
				// While serviceHandler is still null, the main thread retries every 10 seconds
				// until the loop thread has set it, then handles the message.
				if (serviceHandler != null) {
					pushMessageHandler.handleMessage(PushService.this, serviceHandler, message);
				} else {
					final PushMessage myMessage = message;

					foreHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (serviceHandler != null) {
								pushMessageHandler.handleMessage(PushService.this, serviceHandler, myMessage);
							} else {
								foreHandler.postDelayed(this, 10 * 1000);
							}
						}
					}, 10 * 1000);
				}
			}

			break;
		}
		default:
			break;
		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);

		Log.i(LOG_TAG, "Unbinding...");

		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

}
