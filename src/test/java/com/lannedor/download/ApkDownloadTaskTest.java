/*
 * Downloads APKs from the stub server through the DownloadManager singleton. The listener stores
 * either the finished file's path or "failed: " followed by the error's message in one shared
 * reference. Each download completes off the test thread, so tests poll that reference with
 * Host.settleUntil for up to ten seconds and must clear it between downloads.
 */
package com.lannedor.download;

import android.app.Application;

import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTaskTest extends ServerTestBase {

	Application app = RuntimeEnvironment.getApplication();
	AtomicReference<String> result = new AtomicReference<>();
	DownloadListener listener = new DownloadListener() {
		@Override
		public void onDownloadComplete(DownloadManager.Download download, String path) {
			result.set(path);
		}

		@Override
		public void onDownloadFailed(DownloadManager.Download download, Exception e) {
			result.set("failed: " + e.getMessage());
		}
	};

	/** An app's APK comes from the set server into the download folder, under its version. */
	@Test
	public void downloadsTheApk() {
		DownloadManager.getInstance().downloadApk(app, 2001, "org.blueowl.blocks", "Falling Blocks", 21, listener);
		assertTrue(Host.settleUntil(() -> result.get() != null, 10000));
		File apk = new File(result.get());
		// The file is named after the version code passed in, 21, not after the package.
		assertEquals("APK_21.apk", apk.getName());
		assertTrue(apk.length() > 0);
		assertTrue(server.calls.contains("GET CanDo/service/download/apk"));
	}

	/** A refused download reports its failure and leaves no task behind; a reply of a few bytes still completes. */
	@Test
	public void refusedAndTinyDownloads() {
		DownloadManager.getInstance().downloadApk(app, 9999, "org.example.none", "None", 1, listener);
		assertTrue(Host.settleUntil(() -> result.get() != null, 10000));
		// App 9999 is unknown to the server, so its 404 reaches the listener as the failure
		// message.
		assertEquals("failed: HTTP status 404", result.get());
		// The failed download's task, keyed by download:apk/ followed by the app id, has been
		// removed.
		assertNull(DownloadManager.getInstance().haveTask("download:apk/9999"));

		// Cleared so that the wait below sees only the next download's outcome.
		result.set(null);
		// From here the APK route answers fifty zero bytes for any app.
		server.route("CanDo/service/download/apk", request -> MarketServer.Reply.bytes("application/vnd.android.package-archive", new byte[50]));
		DownloadManager.getInstance().downloadApk(app, 1002, "org.rivertools.flashlight", "Flashlight", 5, listener);
		assertTrue(Host.settleUntil(() -> result.get() != null, 10000));
		assertEquals(50, new File(result.get()).length());
	}
}
