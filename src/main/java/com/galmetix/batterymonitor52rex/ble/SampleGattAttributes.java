package com.galmetix.batterymonitor52rex.ble;

/**
 * Standard GATT attributes that BleService uses.
 */
public class SampleGattAttributes {
    // Client characteristic configuration descriptor: writing ENABLE_NOTIFICATION_VALUE to it
    // subscribes to a characteristic's notifications.
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
