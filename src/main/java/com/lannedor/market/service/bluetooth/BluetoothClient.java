/*
 * Sends a downloaded package to a nearby Bluetooth device over RFCOMM from a background thread.
 * The shared Instance keeps at most one ConnectAndSendTask in sendTask. startSending creates and
 * starts that task, stopSending cancels it, and the task clears the slot itself when its run ends.
 * The task connects, writes the package name and the info file's length and bytes, then sends the
 * package file in packets of up to 51200 bytes, each paced by sync codes read back from the
 * receiver. Progress and outcome reach the caller through a wrapper that reposts each callback
 * onto the main thread.
 */
package com.lannedor.market.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannedor.market.download.DownloadInfo;
import com.lannedor.market.download.DownloadPathController;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.MiscUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothClient {

	static final String LOG_TAG = "Cando2";

	/**
	 * Shared instance whose sendTask slot decides whether a transfer is already running.
	 */
	public static BluetoothClient Instance = new BluetoothClient();

	/**
	 * Null when idle; set by startSending and cleared by stopSending or by the task at the end of
	 * its run.
	 */
	ConnectAndSendTask sendTask = null;

	/**
	 * Starts a thread only when the slot is empty, wrapping the listener so worker-thread
	 * callbacks run on the main looper. When busy it returns false and calls onBluetoothIsInUse
	 * directly on the caller's thread, not through a post.
	 */
	public boolean startSending(BluetoothDevice device, DownloadInfo downloadInfo,
			ConnectAndSendListener listener) {
		if (sendTask == null) {
			sendTask = new ConnectAndSendTask(this, device, downloadInfo,
					listener != null ? new ConnectAndSendListenerUI(listener) : null);
			sendTask.start();
			return true;
		} else {
			if (listener != null)
				listener.onBluetoothIsInUse();
			return false;
		}
	}

	/**
	 * The slot is cleared in finally even if cancel throws, so a new send can begin while the old
	 * thread is still unwinding.
	 */
	public void stopSending() {
		try {
			if (sendTask != null)
				sendTask.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sendTask = null;
		}
	}

	/**
	 * Lets a new listener take over a running transfer, for example after a screen is recreated;
	 * when idle it does nothing.
	 */
	public void setSendingListener(ConnectAndSendListener listener) {
		if (sendTask != null)
			sendTask.listener = new ConnectAndSendListenerUI(listener);
	}
	
	public DownloadInfo getSendingDownloadInfo() {
		return sendTask != null ? sendTask.downloadInfo : null;
	}

	static class BluetoothCancelException extends Exception {

		private static final long serialVersionUID = -3883384260068420810L;

	}

	/**
	 * Every callback has an empty default, so subclasses override only the events they need.
	 */
	public static class ConnectAndSendListener {

		public void onBluetoothIsInUse() {
		}

		public void onConnectionFailed() {
		}

		public void onConnectionEstablished() {
		}

		public void onSendStarted() {
		}

		public void onSendFailed() {
		}

		public void onSendFinished() {
		}

		public void onSendProgress(int sendPercent) {
		}

		public void onSendCanceled() {

		}

	}

	/**
	 * Each callback is posted to a main-looper Handler, so the wrapped listener runs on the UI
	 * thread in the order the events were posted.
	 */
	public static class ConnectAndSendListenerUI extends ConnectAndSendListener {

		Handler handler;

		ConnectAndSendListener listener;
		
		public ConnectAndSendListenerUI(ConnectAndSendListener listener) {
			this.handler = new Handler(Looper.getMainLooper());
			this.listener = listener;
		}

		@Override
		public void onBluetoothIsInUse() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onBluetoothIsInUse();
				}
			});
		}

		@Override
		public void onConnectionFailed() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onConnectionFailed();
				}
			});
		}

		@Override
		public void onConnectionEstablished() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onConnectionEstablished();
				}
			});
		}

		@Override
		public void onSendStarted() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onSendStarted();
				}
			});
		}

		@Override
		public void onSendFailed() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onSendFailed();
				}
			});
		}

		@Override
		public void onSendFinished() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onSendFinished();
				}
			});
		}

		@Override
		public void onSendProgress(final int sendPercent) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onSendProgress(sendPercent);
				}
			});
		}

		@Override
		public void onSendCanceled() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onSendCanceled();
				}
			});
		}

	}

	/**
	 * A one-shot thread: connect, send, report, then release the parent's slot.
	 */
	static class ConnectAndSendTask extends Thread {

		public ConnectAndSendListener listener;

		public BluetoothDevice device;

		public DownloadInfo downloadInfo;

		BluetoothSocket socket;

		BluetoothClient parent;

		/**
		 * Set by cancel() from another thread; run checks it once, right after connect returns.
		 */
		boolean cancel = false;

		public ConnectAndSendTask(BluetoothClient parent,
				BluetoothDevice device, DownloadInfo downloadInfo, ConnectAndSendListener listener) {
			super();
			this.parent = parent;
			this.device = device;
			this.downloadInfo = downloadInfo;
			this.listener = listener;
		}

		@Override
		public void run() {

			boolean isConnected = false;

			try {

				// The receiver must listen on the same service UUID for connect to succeed.
				socket = device.createRfcommSocketToServiceRecord(
						UUID.fromString("00009807-0000-1000-8000-00805F9B34FB"));
				// Discovery is stopped first because an ongoing scan slows down RFCOMM
				// connections.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				Log.i(BluetoothClient.LOG_TAG, "Connecting to " + device.getName() + "-" + device.getAddress());
				socket.connect();

				// A cancel that arrives during connect is turned into an exception, so it takes
				// the same close-and-fail path as a connect error.
				if (cancel)
					throw new BluetoothCancelException();

				isConnected = true;

			} catch (Exception e) {
				e.printStackTrace();
				isConnected = false;
				// The socket is still null if the socket could not be created; the inner catch
				// absorbs that.
				try {
					socket.close();
				} catch (Exception ex) {
				}
			}

			if (!isConnected) {
				Log.i(BluetoothClient.LOG_TAG, "Connecting Failed");

				if (listener != null)
					listener.onConnectionFailed();

			} else {
				Log.i(BluetoothClient.LOG_TAG, "Connecting Established");

				if (listener != null)
					listener.onConnectionEstablished();

				FileInputStream fis = null;
				BufferedInputStream bis = null;

				try {

					if (listener != null)
						listener.onSendStarted();

					OutputStream out = socket.getOutputStream();
					InputStream in = socket.getInputStream();
					DataInputStream din = new DataInputStream(in);

					Log.i(BluetoothClient.LOG_TAG, "Output stream prepared");

					PackageModel packageModel = (PackageModel) downloadInfo.data;

					File downloadInfoFile = new File(DownloadPathController.Instance.getDownloadInfoFilename(downloadInfo));
					File downloadFile = new File(DownloadPathController.Instance.getDownloadFilename(downloadInfo));

					// The header is written in this order: the name with 256 as the length
					// argument, then the info file size as a decimal string with 10, then the raw
					// info file.
					MiscUtil.writeString(out, packageModel.name, 256);
					out.flush();
					Log.i(BluetoothClient.LOG_TAG, "Write on bluetooth: name=" + packageModel.name);

					MiscUtil.writeString(out, Long.toString(downloadInfoFile.length()), 10);
					out.flush();
					Log.i(BluetoothClient.LOG_TAG, "Write on bluetooth: info file size=" + downloadInfoFile.length());

					fis = new FileInputStream(downloadInfoFile);
					MiscUtil.copyStream(fis, out, 256);
					fis.close();
					out.flush();

					Log.i(BluetoothClient.LOG_TAG, "Write on bluetooth: info file!");

					Log.i(BluetoothClient.LOG_TAG, "Bluetooth: Start Sending APK File...");
					bis = new BufferedInputStream(new FileInputStream(downloadFile),
							8192);

					// The buffer is reused across packets and still holds the last packet, so a
					// 1002 can resend it. Because read starts at 0, a 1002 that comes before the
					// first packet writes nothing.
					byte[] outBuffer = new byte[51200];
					int read = 0;
					int packetNo = 0;

					long remaining = downloadFile.length();

					// For each packet, the sender waits for 1001 and rewrites the previous packet
					// on every 1002. It ignores any other code and reads again.
					main: while (true) {
						// The receiver answers 1001 to move on to the next packet, 1002 to have the current one written
						for (;;) {

							Log.i(BluetoothClient.LOG_TAG, "Bluetooth: Syncing...");

							int syncCode = din.readInt();
							Log.i(BluetoothClient.LOG_TAG, "Bluetooth: Synced=" + syncCode);

							if (syncCode == 1001)
								break;
							else if (syncCode == 1002) {
								out.write(outBuffer, 0, read);
								Log.i(BluetoothClient.LOG_TAG, "Bluetooth: Wrote " + read + " bytes. Packet=" + packetNo);
							}
						}

						read = bis.read(outBuffer, 0, 51200);
						out.write(outBuffer, 0, read);
						Log.i(BluetoothClient.LOG_TAG, "Bluetooth: Wrote " + read + " bytes. Packet=" + packetNo);

						packetNo++;
						remaining -= read;
						if (listener != null)
							listener.onSendProgress((int) ((downloadFile.length() - remaining) * 100 / downloadFile.length()));
						// The transfer ends once the byte count taken from the file length at the
						// start has been used up.
						if (remaining <= 0) {
							Log.i(BluetoothClient.LOG_TAG, "Bluetooth: Sending Finished. Remaining=" + remaining);
							// The socket stays open until the receiver's finish code 54321.
							while (din.readInt() != 54321);
							break main;
						}

					}

					// Streams are closed before the socket, and onSendFinished is reported only
					// after everything is closed.
					bis.close();
					out.flush();
					out.close();
					in.close();
					closeSocket();

					if (listener != null)
						listener.onSendFinished();

				} catch (Exception e) {
					// Any I/O error lands here, including a read that fails because cancel closed
					// the socket.
					e.printStackTrace();
					Log.i(BluetoothClient.LOG_TAG, "Bluetooth: Send Failed!!!");
					closeQuietly(fis);
					closeQuietly(bis);
					closeSocket();

					if (listener != null) {
						if (e instanceof BluetoothCancelException)
							listener.onSendCanceled();
						else
							listener.onSendFailed();
					}
				}

			}

			// The slot is cleared only if it still points at this task, so a task started after
			// stopSending is not wiped out by this older thread.
			if (parent.sendTask == this)
				parent.sendTask = null;

		}

		/**
		 * Close errors are swallowed so that cleanup continues to the socket.
		 */
		private static void closeQuietly(InputStream stream) {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
		}

		/**
		 * Called from both run and cancel, possibly on different threads; a second close is
		 * harmless and its errors are ignored.
		 */
		void closeSocket() {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}

		/**
		 * Closing the socket from this thread makes a blocked connect or readInt on the worker
		 * throw, which ends the transfer.
		 */
		public void cancel() {
			this.cancel = true;
			closeSocket();
		}

	}

}
