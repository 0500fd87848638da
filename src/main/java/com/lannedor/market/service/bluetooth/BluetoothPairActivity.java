package com.lannedor.market.service.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * The device pairing screen SendCandoFileActivity starts for a result: the bonded and found
 * devices of PairBluetoothDevice; a click returns the device as extra "SelectedDevice".
 */
public class BluetoothPairActivity extends PairBluetoothDevice {

	public static final String EXTRA_SELECTED_DEVICE = "SelectedDevice";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				BluetoothDevice device = (BluetoothDevice) devices.get(position);
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_DEVICE, device));
				finish();
			}
		});
	}
}
