/*
 * Presents a list of Bluetooth devices in a dialog and reports the one the user taps. Each time
 * the dialog appears, the list is refilled with the paired devices from Bluetooth.Instance, and
 * discovery is started with onDeviceFound as its callback, which appends newly found devices.
 * Dismissing the dialog, by a tap or any other way, stops discovery. btDevices is the shared
 * state: the show listener, the discovery callback and the click handler change or read it, and
 * devicesAdapter renders it, so each change is followed by notifyDataSetChanged. Callers pass the
 * receiver to show, and the dialog closes after any tap on a row.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.service.bluetooth.Bluetooth;
import com.lannedor.market.service.bluetooth.Bluetooth.OnDeviceFoundListener;
import com.lannedor.market.util.DimenUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectBluetoothDeviceDialog {

    /**
     * Called once per tap with the device in the tapped row, and only while a listener is set.
     */
    public interface OnDeviceSelectListener {
        public void onDeviceSelected(BluetoothDevice selectedDevice);
    }

    Dialog dlg;
    ListView lstDevices;
    List btDevices = new ArrayList();
    Context mContext;
    OnDeviceSelectListener selectDeviceListener;

    AdapterView.OnItemClickListener onDeviceClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The size check guards against a tap on a row index the list no longer holds. The
            // dismiss below runs even without a listener, and it triggers onDismissListener, which
            // ends discovery.
            if (selectDeviceListener != null && position < btDevices.size()) {
                BluetoothDevice d = (BluetoothDevice)btDevices.get(position);
                selectDeviceListener.onDeviceSelected(d);
            }
            dismiss();
        }
    };

    OnDeviceFoundListener onDeviceFound = new OnDeviceFoundListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {
            // Devices already in the list, such as the paired ones added at show time, are skipped
            // by equals, so a paired device that is also discovered appears once.
            if (!btDevices.contains(device)) {
                btDevices.add(device);
                devicesAdapter.notifyDataSetChanged();
            }
        }
    };

    DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            // Clearing first drops devices left over from a previous showing, so every opening
            // starts from the current paired set.
            btDevices.clear();
            btDevices.addAll(Bluetooth.Instance.getPairedDevices());
            devicesAdapter.notifyDataSetChanged();

            Bluetooth.Instance.startFindingDevices(mContext, onDeviceFound);
        }
    };

    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            Bluetooth.Instance.stopFindingDevices(mContext);
        }
    };

    BaseAdapter devicesAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return btDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return btDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the hash of the device address, so the same address always gives
            // the same id, though two different addresses may share one.
            BluetoothDevice d = (BluetoothDevice)btDevices.get(position);
            return d.getAddress().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BluetoothDevice d = (BluetoothDevice)btDevices.get(position);
            TextView txtDevice = new TextView(mContext);
            txtDevice.setTextColor(0xFFEEEE99);
            txtDevice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            txtDevice.setPadding(20, 0, 0, 0);
            // A device with an empty or null name is labelled with its address instead.
            txtDevice.setText(TextUtils.isEmpty(d.getName()) ? d.getAddress() : d.getName());
            txtDevice.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
            // Each row gets a fixed height of 40 dp, converted to pixels through DimenUtil.
            txtDevice.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) DimenUtil.dp2px(mContext, 40)));
            return txtDevice;
        }
    };

    /**
     * Wires the list's click handling, the adapter and the show and dismiss listeners once, so
     * they are in place before the first show.
     */
    public SelectBluetoothDeviceDialog(Context context) {
        mContext = context;
        dlg = new Dialog(mContext, R.style.dialog);
        dlg.setContentView(R.layout.dlg_selectbtdevice);
        lstDevices = (ListView)dlg.findViewById(R.id.lstDevices);
        lstDevices.setOnItemClickListener(onDeviceClicked);
        lstDevices.setAdapter(devicesAdapter);
        dlg.setOnShowListener(onShowListener);
        dlg.setOnDismissListener(onDismissListener);
    }

    public void show(OnDeviceSelectListener listener) {
        // The listener is stored only when the dialog is closed; a call while it is showing is
        // ignored entirely and the previous listener stays in effect.
        if (!dlg.isShowing()) {
            selectDeviceListener = listener;
            dlg.show();
        }
    }

    public void dismiss() {
        if (dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    /**
     * Replaces the receiver without opening the dialog, and also works while it is showing.
     */
    public void setOnDeviceSelectListener(OnDeviceSelectListener listener) {
        selectDeviceListener = listener;
    }
}
