package com.galmetix.batterymonitor52rex.ble;

/**
 * What BleUtil reads from an advertisement's scan record.
 */
public class BleAdvertisedData {
    private final String mName;

    public BleAdvertisedData(String name) {
        this.mName = name;
    }

    /**
     * The advertised local name, or null when the record has none.
     */
    public String getName() {
        return mName;
    }
}
