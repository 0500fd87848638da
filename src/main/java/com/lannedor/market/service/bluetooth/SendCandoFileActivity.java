/*
 * Shares a single file over Bluetooth. The path comes from the stream Uri of an ACTION_SEND intent
 * or from the FilePath extra. Files inside the app's own data directory are refused unless they
 * sit under the cache "send" folder. On API 14 and newer, the file goes to the system Bluetooth
 * app's OPP launcher. On older releases, BluetoothPairActivity picks a device and the result
 * callback inserts a share record into BluetoothShare; the activity finishes once the file is
 * handed off or refused.
 */
package com.lannedor.market.service.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lannedor.market.util.PathUtil;

import java.io.File;
import java.io.IOException;

public class SendCandoFileActivity extends Activity {

	public static final String EXTRA_FILE_PATH = "FilePath";
	/**
	 * Path shared between onCreate and onActivityResult, where the older-API branch sends it after
	 * a device is chosen.
	 */
	String file;

	static final int REQID_PAIR_DEVICE = 1001;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		try {
			if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
				Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				file = uri.getPath();
				Log.i("test", "Send "+ file);
			}
			else if (getIntent().hasExtra(EXTRA_FILE_PATH))
			{
				file = getIntent().getStringExtra(EXTRA_FILE_PATH);
				Log.i("test", "Send "+ file);
			}
			else
				finish();
			
			// The check runs on canonical paths, so a supplied path using .. or symlinks that
			// resolves into the data directory is still refused before anything is sent.
			if (file != null && isPrivateFile(new File(file))) {
				Log.i("test", "File is not accessible: "+ file);
				finish();
				return;
			}
			
			if (android.os.Build.VERSION.SDK_INT < 14)
				startActivityForResult(new Intent(this, BluetoothPairActivity.class), REQID_PAIR_DEVICE);
			else
				send(file);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQID_PAIR_DEVICE && resultCode == Activity.RESULT_OK) {
			final BluetoothDevice device = data.getParcelableExtra("SelectedDevice");
			send(device, new File(file));
		}
	}

	/**
	 * The trailing separator makes the prefix match whole directory names: with data dir
	 * /data/data/x/, /data/data/x/f returns true but /data/data/xy/f does not. The send folder is
	 * tested first because it may lie inside the data directory.
	 */
	private boolean isPrivateFile(File f) throws IOException {
		String path = f.getCanonicalPath();
		String sendDir = new File(PathUtil.getCachePath(), "send").getCanonicalPath() + File.separator;
		if (path.startsWith(sendDir))
			return false;
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
		return path.startsWith(dataDir);
	}

	/**
	 * The MIME type is fixed to image/jpeg whatever the file holds, and the explicit component
	 * bypasses the app chooser.
	 */
	void send(String filename) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.setComponent(new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity"));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
		startActivity(intent);
		finish();
	}
	
	/**
	 * Writes the file Uri, target device address, direction 0 and the current time as one row into
	 * the BluetoothShare provider.
	 */
	void send(BluetoothDevice device, File file) {
		Log.i("test", "Sending File..."+file.getAbsolutePath()+" -> "+device.getAddress());
		final ContentValues values = new ContentValues();
		values.put("uri", Uri.fromFile(file).toString());
		values.put("destination", device.getAddress());
		values.put("direction", 0);
		values.put("timestamp", System.currentTimeMillis());
		getContentResolver().insert(BluetoothShare.CONTENT_URI, values);
		
		finish();
	}
}
