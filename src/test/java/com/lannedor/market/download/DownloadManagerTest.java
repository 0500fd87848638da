/*
 * Exercises the download manager against the stub market server. Each test resets the manager
 * singletons, builds a package model from the server's catalogue, starts downloads, and waits with
 * Host.settleUntil for the asynchronous work to finish. Listeners write what they hear into the
 * shared events list as short strings, so assertions compare exact sequences. The cases are a full
 * download through the notification and the installer intent, two concurrent downloads with a
 * waiting queue, resuming from a partial temp file, and a failure reported app-wide.
 */
package com.lannedor.market.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.download.listener.DownloadListener;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends ServerTestBase {

	Context app = RuntimeEnvironment.getApplication();
	List<String> events = new ArrayList<>();

	@Before
	public void start() throws Exception {
		// Both singletons are replaced before every test, so queues, registered listeners and
		// running downloads from an earlier test cannot carry over.
		DownloadPathController.Instance = new DownloadPathController();
		DownloadManager.Instance = new DownloadManager();
	}

	/** The app's model as the details screen has it from the server. */
	PackageModel model(String id) {
		// Finds the catalogue row of kind "app" whose id column equals the given id. Version code
		// and size are narrowed from long to int, so the fixture values must fit in an int.
		Item item = server.catalogue.find("app", "id", id);
		PackageModel pack = new PackageModel();
		pack.id = item.getLong("id");
		pack.namespace = item.get("namespace");
		pack.name = item.get("name");
		pack.versionCode = (int) item.getLong("versionCode");
		pack.size = (int) item.getLong("size");
		return pack;
	}

	/** Notes the ends of downloads, as the details screen's listener hears them. */
	DownloadListener listener = new DownloadListener() {
		@Override
		public void onDownloadCompleted(BaseModel item, String filename) {
			events.add("completed " + ((PackageModel) item).namespace);
		}

		@Override
		public void onDownloadFailed(BaseModel item, DownloadException e) {
			events.add("failed " + e.getErrorCode());
		}

		@Override
		public void onDownloadFailedCompletely(BaseModel item) {
			events.add("failed completely");
		}
	};

	@Test
	public void downloadsNotifiesProgressConfirmsAndHandsTheFileToTheInstaller() throws Exception {
		final PackageModel pack = model("1002");
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification[] shown = new Notification[1];
		DownloadManager.Instance.downloadAndInstallAPK(pack, new DownloadListener() {
			@Override
			public void onDownloadProgress(BaseModel item, long length, long downloaded, int percent, double speed) {
				// This is overwritten on every progress callback. After the download it therefore
				// holds the notification as the last callback saw it, looked up by the namespace
				// tag and the id narrowed to int.
				shown[0] = shadowOf(nm).getNotification(pack.namespace, (int) pack.id);
			}
		});
		// The test settles until the server has seen the POST to the idc path, so the download,
		// completion and installer steps have run before the checks below.
		assertTrue(Host.settleUntil(() -> server.calls.contains("POST CanDo/service/market/idc"), 20000));

		File file = new File(DownloadPathController.Instance.getDownloadFilename(pack));
		// 402000 is the length this test expects for item 1002. Finding AndroidManifest.xml when
		// the file opens as a zip shows that a readable archive arrived.
		assertEquals(402000, file.length());
		try (ZipFile apk = new ZipFile(file)) {
			assertNotNull(apk.getEntry("AndroidManifest.xml"));
		}
		// the progress was shown in the notification, which is gone once the file is there
		View view = shown[0].contentView.apply(app, null);
		assertEquals("Flashlight", ((TextView) view.findViewById(R.id.textview_package_name)).getText().toString());
		// The captured view shows 100, so the last progress update reached the notification. A
		// size of 0 then shows that the notification was removed.
		assertEquals(100, ((ProgressBar) view.findViewById(R.id.progressbar_status)).getProgress());
		assertEquals(0, shadowOf(nm).size());

		// The installer is started with an ACTION_VIEW intent of the APK MIME type, whose data
		// path is the downloaded file itself.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getPath(), install.getData().getPath());
		// A "download" row for item 1002 in the server's catalogue shows that the server recorded
		// this download.
		assertEquals("1002", server.catalogue.find("download", "item", "1002").get("item"));
	}

	@Test
	public void twoDownloadAtOnceAndTheOthersWaitInTurn() throws Exception {
		final PackageModel[] packs = { model("1002"), model("2003"), model("1001"), model("1004") };
		// Holds the largest number of running downloads seen at any progress callback; the test
		// expects this to stay at 2.
		final int[] most = new int[1];
		final List<Boolean> waitingAtFirstEnd = new ArrayList<>();
		DownloadManager.Instance.registerDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadProgress(BaseModel item, long length, long downloaded, int percent, double speed) {
				most[0] = Math.max(most[0], DownloadManager.Instance.downloads.size());
			}

			@Override
			public void onDownloadCompleted(BaseModel item, String filename) {
				// events is empty only at the first completion, because the recorder call below
				// adds to it after this check. That moment captures whether the third and fourth
				// packs are still queued.
				if (events.isEmpty())
					waitingAtFirstEnd.addAll(Arrays.asList(DownloadManager.Instance.isInDownloadQueue(packs[2]),
							DownloadManager.Instance.isInDownloadQueue(packs[3])));
				listener.onDownloadCompleted(item, filename);
			}
		});
		for (PackageModel pack : packs)
			DownloadManager.Instance.downloadAndInstallAPK(pack, null);
		// Four requests at once leave two running and two waiting. The comparison expects the
		// queue's keys, the packs' hash codes, in the order the packs were queued.
		assertEquals(2, DownloadManager.Instance.downloads.size());
		assertEquals(Arrays.asList(packs[2].hashCode(), packs[3].hashCode()), new ArrayList<>(DownloadManager.Instance.downloadQueue.keySet()));

		assertTrue(Host.settleUntil(() -> events.size() == 4, 20000));
		assertEquals("completed org.rivertools.flashlight", events.get(0));
		// the first to wait took the freed place, the second waited on
		assertEquals(Arrays.asList(false, true), waitingAtFirstEnd);
		assertEquals(2, most[0]);
		for (PackageModel pack : packs)
			assertTrue(DownloadManager.Instance.isDownloaded(pack));
	}

	@Test
	public void aPartAlreadyOnDiskIsResumedAndTheRestAppended() throws Exception {
		final byte[] data = new byte[1000];
		// Byte i gets the low eight bits of i, so the 1000 bytes repeat a 0 to 255 pattern and a
		// misplaced offset would fail the final comparison.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		final List<String> asked = new ArrayList<>();
		server.route("CanDo/service/market/apk", r -> {
			asked.add(r.param("from-byte") + "-" + r.param("to-byte"));
			// The stub serves everything from the requested first byte to the end. A request
			// starting at 400 therefore returns 600 bytes.
			return Reply.bytes("application/vnd.android.package-archive", Arrays.copyOfRange(data, Integer.parseInt(r.param("from-byte")), data.length));
		});
		PackageModel pack = model("1002");
		// The size must match the data, so the manager's request ends at byte 1000.
		pack.size = data.length;
		File part = new File(DownloadPathController.Instance.getDownloadTempFilename(pack, 0));
		part.getParentFile().mkdirs();
		// Writes the first 400 bytes as the part-0 temp file, the piece already on disk.
		Files.write(part.toPath(), Arrays.copyOf(data, 400));

		DownloadManager.Instance.downloadAndInstallAPK(pack, listener);
		assertTrue(Host.settleUntil(() -> events.size() == 1, 20000));
		// There is exactly one request, from 400 to 1000. The 400 bytes on disk are not fetched
		// again, and the final file is those 400 bytes followed by the 600 served.
		assertEquals("[400-1000]", asked.toString());
		assertArrayEquals(data, Files.readAllBytes(new File(DownloadPathController.Instance.getDownloadFilename(pack)).toPath()));
	}

	@Test
	public void aFailedDownloadIsReportedCompletelyToTheWholeAppAndFreesItsPlace() throws Exception {
		PackageModel pack = model("1002");
		// No catalogue app has id 999, so the server answers with 404.
		pack.id = 999;
		DownloadManager.Instance.registerDownloadListener(listener);
		// The per-download listener is null here. The events come from the listener registered for
		// the whole app: first the failure with its code, then the complete failure.
		DownloadManager.Instance.downloadAndInstallAPK(pack, null);
		assertTrue(Host.settleUntil(() -> events.size() == 2, 20000));
		assertEquals("[failed 404, failed completely]", events.toString());
		assertFalse(DownloadManager.Instance.isDownloading(pack));
	}
}
