/*
 * Keeps an XMPP connection to a push server through the Smack library, hands each incoming message
 * body to PushMessageHandler, and sends delivery and click acknowledgements back. On creation it
 * reads its manifest meta-data and the server address, then compares its version with a
 * PushService running from another package. Only a higher version becomes the default service,
 * which starts a looper thread and schedules checks on a main-thread handler. Connect, login and
 * disconnect run on the looper thread's serviceHandler, while periodic checks run on foreHandler.
 * Acks sent while offline wait in pendingAcks until a login succeeds.
 */
package com.lannedor.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.market.util.pref.ServerPrefs;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PushService extends Service {
	
	/**
	 * Fallback for serviceVersion when the manifest meta-data has no "Version" key.
	 */
	public static final int VERSION = 1;
	
	static final String DEFAULT_HOST = "msg.push-server.example";
	static final int DEFAULT_PORT = 5222;
	/**
	 * In minutes; runCheckConnection multiplies by 60 * 1000, so 10 becomes 600000 ms between
	 * checks.
	 */
	static final int CONNECTION_CHECK_INTERVAL = 10; // minutes
	static final int SERVICE_CHECK_INTERVAL = 20; // minutes
	/**
	 * Local part of the ack recipient; it is joined with DEFAULT_HOST_NAME when the ack is sent.
	 */
	static final String SERVER_USERNAME = "payamad";
	static final String PASSWORD = "YOUR_PASSWORD";
	/**
	 * Key that onStartCommand reads to choose one of the COMMAND_ values.
	 */
	public static final String EXTRA_IN_COMMAND = "Command";
	public static final String ACTIVITY_EXTRA_IN_MESSAGE = "push_in_message";
	public static final String EXTRA_IN_MESSAGE_ID = "MessageId";
	public static final String EXTRA_IN_PUSH_MESSAGE = "PushMessage";
	/**
	 * Ack types are stored as the second element of each pendingAcks entry and pick the "deliver"
	 * or "click" body prefix.
	 */
	static final int ACK_RECEIVE = 1;
	static final int ACK_CLICK = 2;

	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_SEND_ACK_RECEIVE = 1;
	public static final int COMMAND_SEND_ACK_CLICK = 2;
	
	/**
	 * Replaced after a login by the domain part of the connection's user id, so acks go to the
	 * domain the server reports.
	 */
	static String DEFAULT_HOST_NAME = "notification";
	/**
	 * Static, so each onCreate overwrites them through refreshServerAddress before any connect
	 * reads them.
	 */
	static String HOST = DEFAULT_HOST;
	static int PORT = DEFAULT_PORT;

	/**
	 * Filled by initPushProperties and read through the static getters, so other code can reach
	 * them without a service instance; they stay null or 0 when their meta-data key is absent.
	 */
	private static CustomPushReceiver customPushReceiver;
	private static int smallIconResourceId;
	private static int largeIconResourceId;

    MyBinder mBinder = new MyBinder();
    private int serviceVersion = VERSION;

	class MyBinder extends Binder {
		PushService getService() {
			return PushService.this;
		}
	}
	
	/**
	 * serviceHandler is assigned only once run() executes, so it can still be null right after
	 * start().
	 */
	class LoopThread extends Thread {
		
		public LoopThread() {
			super("PushLoopThread");
		}
		
		@Override
		public void run() {
			// Initialize the thread's Looper.
			Looper.prepare();

			// Create a handler using the thread's Looper.
			serviceHandler = new Handler() {
				// Handlers require a looper on the thread they are running
				@Override
				public void handleMessage(Message msg) {
					// onDestroy posts the disconnect runnable before this message, and the queue
					// runs in order, so the loop quits only after disconnecting.
					if (msg.what == 0) { // exit message
						Looper.myLooper().quit();
					}
				}
			};

			// Process incoming messages until Looper.quit() is called.
			Looper.loop();
		}
	}
	
	XMPPConnection connection;
	LoopThread serviceThread;
	/**
	 * Each entry is {messageId, type}. The list is locked because entries are added on the main
	 * thread and drained on the loop thread.
	 */
	final List<long[]> pendingAcks = new ArrayList<long[]>();
	Handler serviceHandler;
	Handler foreHandler;
	/**
	 * Set only when onCreate finds this version higher than the running one; otherwise
	 * onStartCommand stops the instance.
	 */
	boolean isDefaultService = false;
	Runnable runConnectAndLogin = new Runnable() {
		@Override
		public void run() {
			try {

				// With no user id nothing is attempted; the next runCheckConnection cycle tries
				// again.
				String userServerId = PayamadInstallation.getCurrentInstallation()
						.getNotificationUserId();
				if (!TextUtils.isEmpty(userServerId)) {
				    
					Payamad.getInstance().log("Push Connecting...");
					// An existing connected connection is reused, so a retry after a failed login
					// skips reconnecting.
					if (connection == null || !connection.isConnected()) {
						ConnectionConfiguration config = new ConnectionConfiguration(HOST,
								PORT);
						config.setSendPresence(true);
						connection = new XMPPConnection(config);
						connection.connect();
						Payamad.getInstance().log("Push "+(connection.isConnected() ? "Connected" : "Connection Failed"));
					}
                   
					Payamad.getInstance().log("Push Login...");
					if (!connection.isAuthenticated()) {
						String userName = PayamadInstallation.getCurrentInstallation().getNotificationUserId();
						connection.login(userName, PASSWORD);
						Payamad.getInstance().log("Push Login "+(connection.isAuthenticated() ? "Succeeded" : "Failed"));
						
						// Example: a user of "id@hostA/res" gives start at '@' and end at '/', so
						// DEFAULT_HOST_NAME becomes "hostA"; without '/', everything after '@' is
						// taken.
						String user = connection.getUser();
						if (!TextUtils.isEmpty(user)) {
							int start = user.indexOf('@');
							if (start >= 0) {
								int end = user.indexOf("/", start+1);
								if (end > 0) {
									DEFAULT_HOST_NAME = user.substring(start+1, end);
								} else {
									DEFAULT_HOST_NAME = user.substring(start+1);
								}
							}
						}
					}
					
					// Only Message packets reach packetListener.
					PacketTypeFilter filter = new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class);
					connection.addPacketListener(packetListener , filter);
					// If login failed, queued acks stay in pendingAcks for a later successful run.
					if (connection.isAuthenticated()) flushPendingAcks();
				}
			} catch (XMPPException xmppException) {
				xmppException.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Runs on the main thread. It hands reconnecting to the loop thread and then reschedules
	 * itself every CONNECTION_CHECK_INTERVAL minutes.
	 */
	Runnable runCheckConnection = new Runnable() {
		@Override
		public void run() {
			
			if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) 
				serviceHandler.post(runConnectAndLogin);
			
			foreHandler.postDelayed(runCheckConnection, CONNECTION_CHECK_INTERVAL * 60 * 1000);
			
		}
	};
	/**
	 * Logs connection, login and thread state every two minutes until onDestroy removes it.
	 */
	Runnable runReportConnectionStatus = new Runnable() {
		@Override
		public void run() {
		
			Payamad.getInstance().log("Connection = " + (connection != null && connection.isConnected() ? "Connected" : "Disconnected") + "; Auth = "+(connection != null && connection.isAuthenticated() ? "Login" : "X")+"; Thread = " + (serviceThread != null && serviceThread.isAlive() ? "Running" : "Interrupted") +  "; ");
			foreHandler.postDelayed(runReportConnectionStatus, 2 * 60 * 1000);
			
		}
	};
	@Override
	public void onCreate() {
		super.onCreate();
		
		Payamad.getInstance().log("Push service creating...");
		
		initPushProperties();
		refreshServerAddress();
		
		// -1 means no other package runs the service. Example: this version 2 against a running 1
		// makes this instance the default and stops the other; equal versions leave this one
		// non-default.
		int rv = PushUtil.getRunningServiceVersion(this);
		Payamad.getInstance().log("Running ver: " + rv + " this ver: " + serviceVersion);
		if (serviceVersion > rv) {
			isDefaultService = true;
			if (rv > 0) {
				
				// Stop other service
				Payamad.getInstance().log("Stoping running service");
				// The intent uses the class name as its action, and the package is set to target
				// the other package's service.
				Intent intent = new Intent(PushService.class.getCanonicalName());
				intent.setPackage(PushUtil.getRunningServicePackageName(this));
				stopService(intent);
			}
			
			if (serviceThread == null || !serviceThread.isAlive()) {
				serviceThread = new LoopThread();
				serviceThread.start();
			}
			
			if (foreHandler == null) {
				foreHandler = new Handler();
			}
			
			// start the show
			foreHandler.postDelayed(runReportConnectionStatus, 10000);
			foreHandler.postDelayed(runCheckConnection, 11000);
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A non-default instance returns NOT_STICKY so the system does not restart it.
		if (!isDefaultService) {
			stopSelf();
			return START_NOT_STICKY;
		}
		
		int command = intent != null ? intent.getIntExtra(EXTRA_IN_COMMAND, COMMAND_NONE) : COMMAND_NONE;
		switch (command) {
		
			case COMMAND_SEND_ACK_CLICK:
			{
				// A missing id reads as 0, and ids of 0 or below send nothing.
				long messageId = intent.getLongExtra(EXTRA_IN_MESSAGE_ID, 0);
				if (messageId > 0) sendAckMessage(messageId, ACK_CLICK);
			}break;
			
			case COMMAND_SEND_ACK_RECEIVE:
			{
				long messageId = intent.getLongExtra(EXTRA_IN_MESSAGE_ID, 0);
				if (messageId > 0) sendAckMessage(messageId, ACK_RECEIVE);
			}break;
		}
		
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Payamad.getInstance().log("Push service destroying...");
		if (foreHandler != null) {
			// Stops both repeating runnables, since each reposts itself.
			foreHandler.removeCallbacks(runCheckConnection);
			foreHandler.removeCallbacks(runReportConnectionStatus);
		}
		if (serviceHandler != null) {
			serviceHandler.removeCallbacks(runConnectAndLogin);
			// The disconnect runs on the loop thread, ahead of the exit message sent next.
			serviceHandler.post(new Runnable() {
				@Override
				public void run() {
					if (connection != null) connection.disconnect();
				}
			});
			serviceHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Copies and clears under the lock, then sends outside it. If the connection has dropped,
	 * sendAckMessage queues the entry again.
	 */
	private void flushPendingAcks() {
		long[][] acks;
		synchronized (pendingAcks) {
			acks = pendingAcks.toArray(new long[pendingAcks.size()][]);
			pendingAcks.clear();
		}
		for (long[] ack : acks) sendAckMessage(ack[0], (int) ack[1]);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		Payamad.getInstance().log("Unbinding...");
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	/**
	 * Any failure here is only printed; fields read before it keep their new values, and the rest
	 * keep their defaults.
	 */
	private void initPushProperties() {
		try {
			ComponentName cn = new ComponentName(getApplicationContext(), PushService.class);
			ServiceInfo serviceInfo = getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA | PackageManager.GET_SERVICES);
			Bundle myMetaData = serviceInfo.metaData;

			if (myMetaData.containsKey("Version")) {
				serviceVersion = myMetaData.getInt("Version");
				Payamad.getInstance().log("Payamad service version: " + serviceVersion);
			}
			
			if (myMetaData.containsKey("CustomPushReceiver")) {
				String customPushReceiverClassName = myMetaData.getString("CustomPushReceiver");
				Payamad.getInstance().log("CustomPushReceiver: " + customPushReceiverClassName);
				// The named class needs a public no-argument constructor and must implement
				// CustomPushReceiver, or the exception is caught above.
				customPushReceiver = (CustomPushReceiver)Class.forName(customPushReceiverClassName).newInstance();
			}

			if (myMetaData.containsKey("SmallIcon")) {
				String iconResourceName = myMetaData.getString("SmallIcon");
				// With a null type, getIdentifier expects a name such as "drawable/icon" and
				// returns 0 when nothing matches.
				smallIconResourceId = getResources().getIdentifier(iconResourceName, null, getPackageName());
			}

			if (myMetaData.containsKey("LargeIcon")) {
				String iconResourceName = myMetaData.getString("LargeIcon");
				largeIconResourceId = getResources().getIdentifier(iconResourceName, null, getPackageName());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The push server is the one the NotificationIP setting ("host" or "host:port") names for the
	 * market's push client; DEFAULT_HOST and DEFAULT_PORT while the setting is not there.
	 */
	private void refreshServerAddress() {
		String[] address = getSharedPreferences(ServerPrefs.PrefName, MODE_MULTI_PROCESS)
				.getString(ServerPrefs.PREF_NOTIFICATION_IP, DEFAULT_HOST).split(":");
		HOST = address[0];
		// Example: "hostA:6000" gives port 6000, while "hostA" or "hostA:abc" gives DEFAULT_PORT.
		PORT = address.length > 1 ? PushUtil.parseInt(address[1], DEFAULT_PORT) : DEFAULT_PORT;
	}

	public static CustomPushReceiver getCustomPushReceiver() {
		return customPushReceiver;
	}
	
	public static int getSmallIconResourceId() {
		return smallIconResourceId;
	}
	
	public static int getLargeIconResourceId() {
		return largeIconResourceId;
	}
	
	/**
	 * Called on Smack's thread, not the main thread. The body goes to PushMessageHandler, and a
	 * failure there is only printed.
	 */
	PacketListener packetListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
        	try {
        		// Handle message
				String body = ((org.jivesoftware.smack.packet.Message)packet).getBody();
				Payamad.getInstance().log("Push Message Received. body=" + body);
				PushMessageHandler.getInstance().handleMessage(PushService.this, body, true);

			} catch (Exception e) {
				e.printStackTrace();

			} 
        	
        }
    };

    private void sendAckMessage(long messageId, int type) {

		// Types other than the two ack codes are ignored.
		if (type == ACK_RECEIVE || type == ACK_CLICK) {
			if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
				synchronized (pendingAcks) {
					pendingAcks.add(new long[] {messageId, type});
				}
				// Queues the ack and asks for a connect; runConnectAndLogin flushes the queue once
				// authenticated.
				if (serviceHandler != null) serviceHandler.post(runConnectAndLogin);
				return;
			}
			try {
				org.jivesoftware.smack.packet.Message ackMsg = new org.jivesoftware.smack.packet.Message();
				ackMsg.setTo(SERVER_USERNAME + "@" + DEFAULT_HOST_NAME);
				ackMsg.setFrom(connection.getUser());
				
				ackMsg.setSubject("ack");
				ackMsg.setType(org.jivesoftware.smack.packet.Message.Type.normal);
			
				StringBuilder sb = new StringBuilder();
				// Example: ACK_RECEIVE for id 77 gives the body "deliver,77", and ACK_CLICK gives
				// "click,77".
				if (type == ACK_RECEIVE)
					sb.append("deliver,");
				else 
					sb.append("click,");
				sb.append(Long.toString(messageId));
				
				ackMsg.setBody(sb.toString());
				
				Log.i("Payamad2", "Ack: " + sb.toString());
				
				// Send the message to server
				connection.sendPacket(ackMsg);
				
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
    }
    
	public static void start(Context context) {
		Payamad.getInstance().log("start service!");
		context.startService(new Intent(context, PushService.class));
	}

	// Schedule a service check to make sure it will start if not running
	static void scheduleNext(Context context) {
		
		// Schedule next connection checking
		Calendar c = Calendar.getInstance();
		// The alarm fires SERVICE_CHECK_INTERVAL minutes from now.
		c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.MINUTE, SERVICE_CHECK_INTERVAL);

        // Calendar months start at 0, hence the + 1.
        Payamad.getInstance().log(String.format(Locale.US, "Scheduling next check for %04d-%02d-%02d %02d:%02d",
				c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE)));

		Intent intent = new Intent(context.getApplicationContext(), PayamadBroadcastReceiver.class);
		intent.putExtra("command", PayamadBroadcastReceiver.COMMAND_START_SERVICE);
		// Request code 0 with an intent that matches every call yields the same PendingIntent, so
		// each call replaces the alarm set before.
		PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
	}
	
	public static boolean isServiceRunning(Context context, boolean checkPending) {
		
		// Check if the service is already running
		// This can be done by using a getRunningServices() or by checking
		// if its pending intent
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    // Matches the class name from any package.
		    if (PushService.class.getName().equals(service.service.getClassName())) {
		       return true;
		    }
		}
		
		if (checkPending) {
			// We couldn't get information from ActivityManager - check pending intent
			Intent intent = new Intent(context.getApplicationContext(), PayamadBroadcastReceiver.class);
			intent.putExtra("command", PayamadBroadcastReceiver.COMMAND_START_SERVICE);
			// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this reports
			// whether a start alarm is still pending.
			PendingIntent test = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
			return test != null;
		}
		
		return false;
	}
	
	public static void stopService(Context context) {
		
		Payamad.getInstance().log("Stopping service...");
		
		// Returns early when neither a running service nor a pending alarm is found.
		if (!PushService.isServiceRunning(context, true)) return;
		
		// 1. Stop the service
		context.stopService(new Intent(context, PushService.class));
		
		// 2. Cancel pending alarm
		Intent intent = new Intent(context.getApplicationContext(), PayamadBroadcastReceiver.class);
		intent.putExtra("command", PayamadBroadcastReceiver.COMMAND_START_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (sender != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			am.cancel(sender);
			// Cancelling the PendingIntent as well makes the pending check in isServiceRunning
			// report false afterwards.
			sender.cancel();
		}
		
	}
	
}
