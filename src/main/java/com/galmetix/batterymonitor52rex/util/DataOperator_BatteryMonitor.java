package com.galmetix.batterymonitor52rex.util;

import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;
import com.galmetix.batterymonitor52rex.ui.MainHandler;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the battery monitor's notifications, handed over by BleService as "%02X " hex strings,
 * into app state and UI messages.
 *
 * The monitor's wire format (multi-byte numbers big-endian):
 * <ul>
 * <li>voltage-and-count notification (00510004-...), 4 bytes: bytes 0-1 the charge/discharge
 * cycles counted since the count was last cleared, unsigned; bytes 2-3 the battery voltage in
 * hundredths of a volt, unsigned (0x04EC = 1260 = 12.60 V).</li>
 * <li>temperature notification (00510006-...), 1 byte: whole degrees Celsius, signed two's
 * complement (0x19 = 25 °C, 0xEC = -20 °C).</li>
 * <li>clear-count command, written to 00510002-...: the single byte 0xCC. The monitor sets its
 * count back to 0 and acknowledges the write.</li>
 * </ul>
 */
public class DataOperator_BatteryMonitor {

	public static final byte[] CMD_CLEAR_COUNT = { (byte) 0xCC };

	/**
	 * True from a clear-count write until BleService sees it acknowledged.
	 */
	private static boolean isClearingCount = false;

	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public static void stopClearCount() {
		isClearingCount = false;
	}

	public static void processBatteryMonitorCountAndVolt(String hex) {
		int[] data = parseHex(hex);

		if (data.length < 4) {
			return;
		}

		int count = (data[0] << 8) | data[1];
		Float volt = ((data[2] << 8) | data[3]) / 100f;

		App.CURRENT_VOLT = volt + "V";
		App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_BATTERY_MONITOR_VOLT_RESULT, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, volt);

		if (count > 0 && !isClearingCount) {
			isClearingCount = true;
			App.CYCLES_NEED_TO_BE_ADDED = count;
			App.gBleService.writeCharacteristic2ClearCount(CMD_CLEAR_COUNT);
		}
	}

	public static void processBatteryMonitorTemp(String hex) {
		int[] data = parseHex(hex);

		if (data.length < 1) {
			return;
		}

		int temp_c = (byte) data[0];
		int temp_f = new BigDecimal(temp_c * 1.8 + 32).setScale(0, BigDecimal.ROUND_HALF_UP)
				.intValue();

		App.CURRENT_TEMP_C = temp_c + App.C_TEMP_UNIT;
		App.CURRENT_TEMP_F = temp_f + App.F_TEMP_UNIT;
		App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_BATTERY_MONITOR_TEMP_RESULT, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, temp_c);

		chk2SendWarningTemperature(temp_c);
	}

	/**
	 * Warns when the temperature is above the current vehicle's high limit or below its low limit.
	 * The warning goes out on the main thread, where App.sendWarningNew shows its toasts.
	 */
	private static void chk2SendWarningTemperature(int temp_c) {
		VehicleInfo vehicle = App.gCurrent_vehicle_info;

		if (vehicle == null || vehicle.getWarning_enable() != 1) {
			return;
		}

		Float high_limit = toCentigrade(vehicle.getHigh_temperature_limit());
		Float low_limit = toCentigrade(vehicle.getLow_temperature_limit());
		int type_warning;

		if (high_limit != null && temp_c > high_limit) {
			type_warning = App.TYPE_WARNING_HIGH_TEMPERAUTRE;
		} else if (low_limit != null && temp_c < low_limit) {
			type_warning = App.TYPE_WARNING_LOW_TEMPERAUTRE;
		} else {
			return;
		}

		final int type = type_warning;
		App.gMainHandler.post(new Runnable() {
			@Override
			public void run() {
				App.sendWarningNew(type);
			}
		});
	}

	/**
	 * A limit is a number followed by its unit, e.g. "-4℉"; null or "" means no limit.
	 */
	private static Float toCentigrade(String limit) {
		if (limit == null || limit.length() < 2) {
			return null;
		}

		float value = Float.valueOf(limit.substring(0, limit.length() - 1));

		return limit.endsWith(App.F_TEMP_UNIT) ? (value - 32) / 1.8f : value;
	}

	private static int[] parseHex(String hex) {
		String[] bytes = hex.trim().split(" ");
		int[] data = new int[bytes.length];

		for (int i = 0; i < bytes.length; i++) {
			data[i] = Integer.parseInt(bytes[i], 16);
		}

		return data;
	}
}
