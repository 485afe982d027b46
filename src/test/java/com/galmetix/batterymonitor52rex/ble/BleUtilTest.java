package com.galmetix.batterymonitor52rex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BleUtilTest {

	private static String name(int... record) {
		byte[] bytes = new byte[record.length];
		for (int i = 0; i < record.length; i++) {
			bytes[i] = (byte) record[i];
		}
		return BleUtil.parseAdertisedData(bytes).getName();
	}

	@Test
	public void findsTheLocalNameAmongTheAdStructures() {
		// flags, then a complete local name "BM"
		assertEquals("BM", name(2, 0x01, 0x06, 3, 0x09, 'B', 'M'));
		// a shortened local name
		assertEquals("B", name(2, 0x08, 'B', 0, 0));
	}

	@Test
	public void aZeroLengthEndsTheRecordAndNoNameIsNull() {
		assertNull(name(2, 0x01, 0x06, 0, 3, 0x09, 'B', 'M'));
		// a structure that runs past the end is not read
		assertNull(name(5, 0x09, 'B', 'M'));
		assertNull(BleUtil.parseAdertisedData(null).getName());
	}
}
