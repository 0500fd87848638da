/*
 * Robolectric tests of Bluetooth sharing. Outgoing APKs are copied to a .cando file in the cache
 * and sent to the Bluetooth app as image/jpeg. Received .cando files are renamed back to .apk and
 * given to the installer. The pairing screen lists bonded devices first, then devices reported by
 * ACTION_FOUND. write creates the files each test starts from, and setPackage keeps the test's
 * intents inside this app.
 */
package com.lannedor.market.service.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lannedor.market.util.PathUtil;
import com.lannedor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSharingTest {

	/**
	 * MIME type of Android package archives, used both to send an APK and to check what the
	 * installer is given.
	 */
	static final String APK = "application/vnd.android.package-archive";

	/**
	 * Intents are limited to this package, so they reach the app's own handlers and not any other
	 * app.
	 */
	final String pkg = RuntimeEnvironment.getApplication().getPackageName();

	/**
	 * The parent directories are created first, since the download and bluetooth folders may not
	 * exist yet on the test's storage.
	 */
	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	public void sharedApkGoesToTheBluetoothAppAsCando() throws Exception {
		File apk = write(new File(Environment.getExternalStorageDirectory(), "Download/Baz.apk"), "apk bytes");
		// The empty script runs no steps and lets the share screen finish its work before the
		// outgoing intent is read.
		Host.play(Host.open(new Intent(Intent.ACTION_SEND).setType(APK).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(apk))
				.setPackage(pkg)), "");
		Intent sent = Host.sentOut().get(0);
		assertEquals("com.android.bluetooth/.opp.BluetoothOppLauncherActivity", sent.getComponent().flattenToShortString());
		// The APK is sent with type image/jpeg instead of the package MIME type.
		assertEquals(Intent.ACTION_SEND + " image/jpeg", sent.getAction() + " " + sent.getType());
		File cando = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The copy goes under the cache's send folder with the same base name and the .cando
		// extension, and keeps the APK's bytes unchanged.
		assertEquals(new File(PathUtil.getCachePath(), "send/Baz.cando"), cando);
		assertEquals("apk bytes", new String(Files.readAllBytes(cando.toPath())));
	}

	@Test
	public void receivedCandoIsRenamedAndGivenToTheInstaller() throws Exception {
		File cando = write(new File(Environment.getExternalStorageDirectory(), "bluetooth/Baz.cando"), "apk bytes");
		// the Bluetooth app opens what it received with the type it came with
		Host.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(cando), "image/jpeg").setPackage(pkg));
		Intent sent = Host.sentOut().get(0);
		assertEquals(Intent.ACTION_VIEW + " " + APK, sent.getAction() + " " + sent.getType());
		// The file is renamed in its own folder by swapping .cando for .apk, so the .cando file no
		// longer exists afterwards.
		assertEquals(Uri.fromFile(new File(cando.getParent(), "Baz.apk")), sent.getData());
		assertFalse(cando.exists());
	}

	@Test
	public void receivedCandoWithASpaceInItsNameIsGivenToTheInstallerAsApk() throws Exception {
		// A space in the name survives the rename, giving Baz Pro.apk in the same folder.
		File cando = write(new File(Environment.getExternalStorageDirectory(), "bluetooth/Baz Pro.cando"), "apk bytes");
		Host.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(cando), "image/jpeg").setPackage(pkg));
		File apk = new File(cando.getParent(), "Baz Pro.apk");
		assertEquals(Uri.fromFile(apk), Host.sentOut().get(0).getData());
		assertTrue(apk.exists());
	}

	@Test
	public void pairingScreenListsBondedAndFoundDevices() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is turned on and given one bonded device; the other device only arrives
		// later through the found broadcast.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(bonded).setName("Sara's phone");
		shadowOf(found).setName("Reza's tablet");
		shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), PairBluetoothDevice.class));
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// Settling lets the screen handle the ACTION_FOUND broadcast before its rows are read.
		Host.settle(100);
		// Each row reads as name, then " : ", then address; the bonded device is listed before the
		// found one.
		assertEquals(Arrays.asList("Sara's phone : 00:11:22:33:44:55", "Reza's tablet : 66:77:88:99:AA:BB"),
				Host.visibleTexts(screen).subList(0, 2));
	}
}
