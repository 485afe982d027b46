package com.galmetix.batterymonitor52rex.ble;

import java.nio.charset.StandardCharsets;

public class BleUtil {
    private static final int AD_TYPE_SHORTENED_LOCAL_NAME = 0x08;
    private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;

    /**
     * Walks the AD structures of a scan record (length byte, type byte, length - 1 data bytes)
     * for a shortened or complete local name. A zero length ends the record.
     */
    public static BleAdvertisedData parseAdertisedData(byte[] scanRecord) {
        String name = null;
        int pos = 0;

        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            if (type == AD_TYPE_SHORTENED_LOCAL_NAME || type == AD_TYPE_COMPLETE_LOCAL_NAME) {
                name = new String(scanRecord, pos + 2, length - 1, StandardCharsets.UTF_8);
            }
            pos += length + 1;
        }

        return new BleAdvertisedData(name);
    }
}
