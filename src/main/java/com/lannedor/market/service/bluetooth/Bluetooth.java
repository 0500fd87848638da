/*
 * Wraps the default Bluetooth adapter behind one shared Instance for checking support, switching
 * the radio, listing bonded devices and discovering nearby ones. enableAndVisible turns the
 * adapter on, then polls its state on the main thread once a second. When the state reaches
 * STATE_ON, it requests discoverability and tells the registered OnStateChangedListener; after
 * twenty unsuccessful checks it reports failure instead. startFindingDevices registers a receiver
 * for found-device broadcasts and starts discovery, forwarding each device to one
 * OnDeviceFoundListener. stopFindingDevices undoes both and must follow a start made with the same
 * context.
 */
package com.lannedor.market.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannedor.market.CandoApplication;

import java.util.ArrayList;
import java.util.List;

public class Bluetooth {

    public interface OnStateChangedListener {
        void onStateChangeFailed();

        void onStateChanged(boolean success);
    }

    public interface OnDeviceFoundListener {
        void onDeviceFound(BluetoothDevice device);
    }

    static final String LOG_TAG = "Cando2";

    public static final String SERVICE_NAME_APPBLUETOOTH = "AppBluetooth";

    public static final String SERVICE_UUID_APPBLUETOOTH = "00009807-0000-1000-8000-00805F9B34FB";

    public static Bluetooth Instance = new Bluetooth();

    /**
     * Bound to the main looper, so polling runs on the UI thread whatever thread calls
     * enableAndVisible.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Counts failed state checks since the last enableAndVisible, which resets it to zero.
     */
    int attemptListenIfIsOn = 0;

    OnDeviceFoundListener deviceFoundListener;

    OnStateChangedListener onStateChangedListener = null;

    Runnable checkIsEnabledRunnable = new Runnable() {

        @Override
        public void run() {
            Log.i(LOG_TAG, "check bluetooth if is on...");
            if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
                CandoApplication.Instance.startActivity(discoverableIntent);
                try {
                    Log.i(LOG_TAG, "bluetooth is on");
                    // Listener exceptions are printed and swallowed so they do not escape the
                    // handler callback.
                    if (onStateChangedListener != null)
                        onStateChangedListener.onStateChanged(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                attemptListenIfIsOn++;
                // The first check runs at once and each retry a second later, so failure is
                // reported on the twentieth check, about nineteen seconds in.
                if (attemptListenIfIsOn < 20) {
                    handler.postDelayed(this, 1000);
                } else {
                    try {
                        Log.i(LOG_TAG, "check bluetooth failed");
                        if (onStateChangedListener != null)
                            onStateChangedListener.onStateChangeFailed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mBluetoothDeviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "a new bluetooth device found");
            String action = intent.getAction();
            // Only ACTION_FOUND broadcasts carry a device to forward; other actions are ignored.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (deviceFoundListener != null)
                    deviceFoundListener.onDeviceFound(device);
            }
        }
    };

    /**
     * A null default adapter means the device has no Bluetooth. Every method here except isEnable
     * uses the adapter without this check, so they rely on it passing.
     */
    public boolean support() {
        if (BluetoothAdapter.getDefaultAdapter() == null)
            return false;

        return true;
    }

    public boolean isEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;

        return adapter.isEnabled();
    }

    public void disable() {
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    /**
     * enable() only starts switching the radio on, so the ON state is confirmed by polling
     * checkIsEnabledRunnable rather than right away.
     */
    public void enableAndVisible(OnStateChangedListener onStateChangeListener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        attemptListenIfIsOn = 0;
        setOnStateChangedListener(onStateChangeListener);
        handler.post(checkIsEnabledRunnable);
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public List getPairedDevices() {
        List pairedDevices = new ArrayList();
        // Copies the bonded set into a new list, so callers may change the result without
        // affecting the adapter.
        pairedDevices.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        return pairedDevices;
    }

    public void startFindingDevices(Context context, OnDeviceFoundListener deviceFoundListener) {
        Log.i(LOG_TAG, "Start Finding Devices...");
        this.deviceFoundListener = deviceFoundListener;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mBluetoothDeviceFoundReceiver, filter);
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    public void stopFindingDevices(Context context) {
        Log.i(LOG_TAG, "Stop Finding Devices...");
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        this.deviceFoundListener = null;
        // unregisterReceiver throws if this receiver is not registered on the given context, so
        // call this only after startFindingDevices with that context.
        context.unregisterReceiver(mBluetoothDeviceFoundReceiver);
    }
}
