/*
 * Lists bonded and discovered Bluetooth devices and queues a fixed file for sending to the one the
 * user picks. Tapping a device that is not bonded starts pairing in PairDeviceTask. Tapping a
 * bonded device, or a bond completing, sends bluetooth/Baz.cando from external storage if it
 * exists, by inserting a row at BluetoothShare.CONTENT_URI. Discovery starts once Bluetooth is on,
 * either immediately or after the enable request returns RESULT_OK. The devices list is shared by
 * the receivers, the click listener and DevicesAdapter.
 */
package com.lannedor.market.service.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.util.DimenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PairBluetoothDevice extends Activity {

	ListView lstDevices;
	View refresh;
	DevicesAdapter adpDevices;
	BluetoothAdapter btAdapter;
	BluetoothDevice selectedBluetoothDevice;

	/**
	 * Holds BluetoothDevice objects. DevicesAdapter reads this list directly, so every change must
	 * be followed by notifyDataSetChanged.
	 */
	List devices = new ArrayList();

	private final BroadcastReceiver mBluetoothFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// BluetoothDevice equality compares hardware addresses, so a bonded device that is
				// also found by discovery is listed once.
				if (!devices.contains(bluetoothDevice)) {
					devices.add(bluetoothDevice);
					adpDevices.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Registered by PairDeviceTask rather than onCreate, so it only hears bond changes after a
	 * pairing attempt has started.
	 */
	final BroadcastReceiver mPairedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// A missing extra is treated as BOND_NONE.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

				if (state == BluetoothDevice.BOND_BONDED) {
					Log.i("test", device.getName() + ":" + device.getAddress() + " Paired");
					File file = new File(Environment.getExternalStorageDirectory(), "bluetooth/Baz.cando");
					if (file.exists()) {
						sendFile(device, file);
					}
				} else if (state == BluetoothDevice.BOND_BONDING) {
					Log.i("test", device.getName() + ":" + device.getAddress() + " Pairing");
				} else if (state == BluetoothDevice.BOND_NONE) {
					Log.i("test", device.getName() + ":" + device.getAddress() + " Pair None!!!");
				}
			}
		}
	};

	/**
	 * Request code for the enable-Bluetooth prompt, matched in onActivityResult.
	 */
	static final int REQID_REQUEST_ENABLE = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_pair_bluetooth_devices);
		lstDevices = (ListView) findViewById(R.id.lstDevices);
		refresh = findViewById(R.id.refresh);
		adpDevices = new DevicesAdapter(PairBluetoothDevice.this);
		lstDevices.setAdapter(adpDevices);
		lstDevices.setOnItemClickListener(onDeviceClicked);

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			Log.i("test", "Bluetooth not available!");
			finish();
		} else {
			if (btAdapter.isEnabled()) {
				Log.i("test", "Bluetooth is Enabled");
				startFindingDevices();
			} else {
				Log.i("test", "Bluetooth is Disabled");
				Log.i("test", "Sending request to enable it");
				Intent enableRequest = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableRequest, REQID_REQUEST_ENABLE);
			}
		}
	}

	AdapterView.OnItemClickListener onDeviceClicked = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			BluetoothDevice device = (BluetoothDevice) devices.get(position);
			// A device that is currently bonding is neither paired again nor sent the file.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED && device.getBondState() != BluetoothDevice.BOND_BONDING) {
				new PairDeviceTask(PairBluetoothDevice.this).execute(device);
			} else {
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					File file = new File(Environment.getExternalStorageDirectory(), "bluetooth/Baz.cando");
					if (file.exists()) {
						sendFile(device, file);
					}
				}
			}

		}

	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each receiver may never have been registered, for example when Bluetooth was not enabled
		// or no pairing was tried. Unregistering such a receiver throws IllegalArgumentException,
		// so each call is guarded separately.
		try {
			unregisterReceiver(mBluetoothFoundReceiver);
		} catch (Exception e) {

		}
		try {
			unregisterReceiver(mPairedReceiver);
		} catch (Exception e) {

		}
	}

	void startFindingDevices() {
		Log.i("test", "Start Finding Devices...");

		Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();

		// Bonded devices are shown at once; discovery then adds new devices through
		// mBluetoothFoundReceiver.
		devices.addAll(bondedDevices);
		adpDevices.notifyDataSetChanged();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

		registerReceiver(mBluetoothFoundReceiver, filter);

		// If discovery cannot start, only the bonded devices are listed.
		if (!btAdapter.startDiscovery()) {
			Log.i("test", "Scanning Failed");
		}
	}

	/**
	 * Queues the transfer by inserting a row into the provider at BluetoothShare.CONTENT_URI. It
	 * neither waits for the send nor checks the Uri that insert returns.
	 */
	void sendFile(BluetoothDevice device, File file) {
		Log.i("test", "Sending File..." + file.getAbsolutePath() + " -> " + device.getAddress());
		ContentValues values = new ContentValues();
		Uri uri = Uri.fromFile(file);
		values.put("uri", uri.toString());
		values.put("destination", device.getAddress());
		values.put("direction", 0);

		values.put("timestamp", System.currentTimeMillis());
		getContentResolver().insert(BluetoothShare.CONTENT_URI, values);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQID_REQUEST_ENABLE) {
			if (resultCode == Activity.RESULT_OK) {
				Log.i("test", "Bluetooth Activated Successfully");
				startFindingDevices();
			} else {
				// The activity stays open with an empty list.
				Log.i("test", "Bluetooth Activation Failed");
			}
		}
	}

	/**
	 * Each row shows the device name and address in a fixed-height row of 32 dp.
	 */
	static class DevicesAdapter extends BaseAdapter {

		final PairBluetoothDevice activity;
		
		DevicesAdapter(PairBluetoothDevice activity){
			this.activity=activity;
		}

		@Override
		public int getCount() {
			return activity.devices.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the hash of the address, so it stays the same for a device across
			// refreshes.
			return ((BluetoothDevice)activity.devices.get(position)).getAddress().hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BluetoothDevice device=(BluetoothDevice) activity.devices.get(position);
			TextView txt=new TextView(activity);
			txt.setTextColor(0xffeeee66);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			txt.setPadding(20, 0, 0, 0);
			txt.setText(device.getName()+" : "+device.getAddress());
			txt.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)DimenUtil.dp2px(activity, 32)));
			return txt;
		}

	}

	/**
	 * Runs the pairing call off the main thread. The bond result arrives later through
	 * mPairedReceiver.
	 */
	static class PairDeviceTask extends AsyncTask<BluetoothDevice, Void, Void> {
		
		final PairBluetoothDevice activity;
		
		PairDeviceTask(PairBluetoothDevice activity){
			this.activity=activity;
		}


		@Override
		protected Void doInBackground(BluetoothDevice... params) {
			BluetoothDevice btDevice = params[0];
			try {
				activity.selectedBluetoothDevice=btDevice;
				IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				// Registered before createBond so the BOND_BONDED broadcast cannot arrive before
				// the receiver exists. The receiver's onReceive still runs on the main thread.
				activity.registerReceiver(activity.mPairedReceiver, intent);
				Log.d("test", "Start Pairing "+btDevice.getName()+" : "+ btDevice.getAddress());
				// createBond is not public API, so it is called through reflection
				btDevice.getClass().getMethod("createBond", (Class[]) null).invoke(btDevice, (Object[]) null);
				Log.d("test", "Pairing finished.");
			} catch (Exception e) {
				// Failures are only logged; String.valueOf turns a null message into text rather
				// than passing null.
				Log.e("pairDevice()", String.valueOf(e.getMessage()));
			}
			return null;
		}

	}

}
