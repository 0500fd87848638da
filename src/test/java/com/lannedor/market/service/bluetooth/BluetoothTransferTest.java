/*
 * Checks that the Bluetooth client streams a stored APK to the listening Bluetooth server, and
 * that the server writes the same bytes into the download folder. The test writes a random APK and
 * its info file at the paths DownloadPathController gives, starts the server and waits for its
 * server socket. It then joins a Robolectric client socket to the accepted one: client writes land
 * straight in the accepted socket's input, and a daemon thread copies the accepted socket's output
 * back into the client's input. Sending then starts, the test waits for the send thread, and polls
 * until the received file matches.
 */
package com.lannedor.market.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lannedor.market.download.DownloadInfo;
import com.lannedor.market.download.DownloadPathController;
import com.lannedor.market.model.PackageModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** One process plays both phones; their sockets are Robolectric's, joined as a connection would join them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTransferTest {

	/**
	 * Builds a download record for one fixed app; only the version and size vary, and the version
	 * is what lets the test give sender and receiver different file paths.
	 */
	static DownloadInfo download(int versionCode, long size) {
		PackageModel app = new PackageModel();
		app.namespace = "com.example.baz";
		app.versionCode = versionCode;
		app.name = "Baz";
		DownloadInfo info = new DownloadInfo();
		info.type = DownloadInfo.TYPE_APK;
		info.filename = "Baz.apk";
		info.filesize = size;
		info.data = app;
		return info;
	}

	/** Carries what one socket writes to the other's input, until either end closes. */
	static void carry(final InputStream from, final OutputStream to) {
		// Copies one byte at a time and flushes after each, so the client sees every reply byte as
		// soon as the server writes it; read returning -1 or any exception, such as from a closed
		// socket, ends the thread quietly.
		Thread carrier = new Thread(() -> {
			try {
				for (int b; (b = from.read()) != -1; to.flush())
					to.write(b);
			} catch (Exception e) {
			}
		});
		// A daemon thread still blocked in read cannot keep the JVM alive after the tests end.
		carrier.setDaemon(true);
		carrier.start();
	}

	@After
	public void stop() {
		// The task is read before stopping, so it can still be interrupted after
		// stopListeningForFile has run.
		BluetoothServer.ListenForFileTask server = BluetoothServer.Instance.listenForFileTask;
		BluetoothServer.Instance.stopListeningForFile();
		if (server != null)
			server.interrupt();
	}

	@Test
	public void clientSendsTheAppToTheServerChunkByChunk() throws Exception {
		byte[] apk = new byte[51200 + 1000];
		// The fixed seed 7 gives the same bytes on every run.
		new Random(7).nextBytes(apk);
		DownloadInfo sent = download(2, apk.length);
		File sentApk = new File(DownloadPathController.Instance.getDownloadFilename(sent));
		sentApk.getParentFile().mkdirs();
		Files.write(sentApk.toPath(), apk);
		// the info it sends names another version, so that the receiver's copy is not written over the sender's file
		DownloadInfo received = download(3, apk.length);
		// The file sits at the path derived from the version-2 record but holds the version-3
		// JSON, so the client finds it beside the sent APK and passes version 3 on.
		Files.write(new File(DownloadPathController.Instance.getDownloadInfoFilename(sent)).toPath(), received.toJSON().getBytes());

		BluetoothServer.Instance.listenForFile(new BluetoothServer.OnFileReceiveListener());
		BluetoothServer.ListenForFileTask server = BluetoothServer.Instance.listenForFileTask;
		// Polls up to 100 × 20 ms = 2 s for the server thread to open its server socket, which
		// deviceConnected below needs.
		for (int i = 0; i < 100 && server.mServerSocket == null; i++)
			Thread.sleep(20);
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		BluetoothSocket client = phone.createRfcommSocketToServiceRecord(UUID.fromString(Bluetooth.SERVICE_UUID_APPBLUETOOTH));
		// Gives the server's pending accept a socket for the phone and returns that accepted
		// socket.
		BluetoothSocket accepted = shadowOf(server.mServerSocket).deviceConnected(phone);
		// Client-to-server bytes need no thread: the client's output is the accepted socket's
		// input feeder.
		shadowOf(client).setOutputStream(shadowOf(accepted).getInputStreamFeeder());
		carry(shadowOf(accepted).getOutputStreamSink(), shadowOf(client).getInputStreamFeeder());

		BluetoothClient.Instance.startSending(phone, sent, new BluetoothClient.ConnectAndSendListener());
		Thread sending = BluetoothClient.Instance.sendTask;
		// Waits at most 20 s; the next line fails if the thread is still running.
		sending.join(20000);
		assertFalse("the client is still sending", sending.isAlive());
		File file = new File(DownloadPathController.Instance.getDownloadFilename(received));
		// The server may still be writing after the client's thread ends, so this polls up to 100
		// × 50 ms = 5 s for the version-3 file to match; the final assert reports the difference
		// if it never does.
		for (int i = 0; i < 100 && !Arrays.equals(apk, Files.readAllBytes(file.toPath())); i++)
			Thread.sleep(50);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}
}
