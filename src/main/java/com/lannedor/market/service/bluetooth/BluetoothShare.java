package com.lannedor.market.service.bluetooth;

import android.net.Uri;

/**
 * The system Bluetooth app's share (OPP) provider: a row inserted here (uri, destination,
 * direction 0 = outbound, timestamp) sends the file to the device.
 */
public final class BluetoothShare {
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.bluetooth.opp/btopp");
}
