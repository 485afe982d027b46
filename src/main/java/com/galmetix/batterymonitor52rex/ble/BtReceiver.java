/*
 * Turns Bluetooth adapter state broadcasts into MSG_BT_OFF or MSG_BT_ON messages for the main
 * handler; the turning-on and turning-off steps in between, and any other action, send nothing.
 */
package com.galmetix.batterymonitor52rex.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.ui.MainHandler;

/**
 * Tells the UI when the Bluetooth adapter turns off or on.
 */
public class BtReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // ERROR is the fallback when the extra is absent, and it matches neither branch.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            if (state == BluetoothAdapter.STATE_OFF) {
                // Both args are ARG_NOTHING and no object is attached; the message kind alone
                // carries the news.
                App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_BT_OFF, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
            } else if (state == BluetoothAdapter.STATE_ON) {
                App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_BT_ON, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
            }
        }
    }
}
