/*
 * Dispatches messages from the Bluetooth and battery-monitor code to whichever of the two screens
 * has registered itself through the setters, and drops a message when its target is null.
 * Bluetooth on/off messages show a toast, while scan-finished, device-found and reading messages
 * are forwarded. Voltage readings are corrected for one device name and rounded to one decimal.
 * When a connect scan ends with no device connected, a reconnect is posted two seconds later.
 */
package com.galmetix.batterymonitor52rex.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.ble.BleService;

import java.math.BigDecimal;

public class MainHandler extends Handler {
	@SuppressWarnings("unused")
	private static final String LOGTAG = MainHandler.class.getSimpleName();

	/**
	 * Both targets stay null until their setters are called; a screen that has not registered
	 * receives nothing, though the Bluetooth toasts still show.
	 */
	private MainUI_BatteryMonitor mMainUI_act = null;
	private SettingActivity mSettingAct = null;

	public static final int MSG_BT_OFF = 0x00;
	public static final int MSG_BT_ON = 0x01;
	private static final int MSG_BT_GOT_1ST_DEVICE = 0x02; // not used
	private static final int MSG_BT_GOT_NEW_DEVICE = 0x03; // not used
	public static final int MSG_BT_SCAN_FINISHED_FOR_REGISTER = 0x04;
	public static final int MSG_BT_SCAN_FINISHED_FOR_CONNECT = 0x05;
	public static final int MSG_BT_START_SCANNING = 0x06;
	private static final int MSG_BT_DEVICE_CONNECTED = 0x07;
	private static final int MSG_BT_DEVICE_DISCONNECTED = 0x08;
	private static final int MSG_BT_DEVICE_GOT_READ = 0x09; // not used

	public static final int MSG_BATTERY_MONITOR_VOLT_RESULT = 0x11;
	public static final int MSG_BATTERY_MONITOR_TEMP_RESULT = 0x12;
	private static final int MSG_BATTERY_MONITOR_VOLT_TOO_LOW = 0x13;
	public static final int MSG_BATTERY_MONITOR_CLEAR_COUNT = 0x14;
	private static final int MSG_LIFE_FRAGMENT_SET_REGION = 0x15; // not used

	public static final int MSG_UPDATE_CYCLES_CHART = 0x16;
	public static final int MSG_ADD_DEVICE_TO_LIST_FOR_REGISTER = 0x17;
	public static final int MSG_ADD_DEVICE_TO_LIST_FOR_CONNECT = 0x18;

	public static final int ARG_NOTHING = -1;

	void setmMainUI_act(MainUI_BatteryMonitor mMainUI_act) {
		this.mMainUI_act = mMainUI_act;
	}

	void setmSettingAct(SettingActivity mSettingAct) {
		this.mSettingAct = mSettingAct;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_BT_OFF:
			Toast.makeText(App.getApplication(), "Bluetooth is disabled", Toast.LENGTH_LONG).show();
			if (mMainUI_act != null) {
				mMainUI_act.setConnectionStatus(false);
			}
			break;
		case MSG_BT_ON:
			Toast.makeText(App.getApplication(), "Bluetooth is enabled", Toast.LENGTH_LONG).show();
			if (App.gCurrent_vehicle_info != null) { // 防呆:沒選擇車子時不連接
				if (mMainUI_act != null) { // 連接藍芽endpoint
					mMainUI_act.connectBatteryMonitor();
				}
			}
			break;

		case MSG_BT_SCAN_FINISHED_FOR_REGISTER:
			if (mSettingAct != null) {
				mSettingAct.finishScanning();
			}
			break;

		case MSG_BT_SCAN_FINISHED_FOR_CONNECT:
			if (mMainUI_act != null) {
				mMainUI_act.finishScanning();
				if (!App.gIsDeviceConnected) {
					// If the scan ended without a connection, a connect is tried again after 2000
					// ms. mMainUI_act is read when the runnable runs, and dropped if unset by then.
					App.gMainHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// 自動連接電池設備
							if (mMainUI_act != null) {
								mMainUI_act.connectBatteryMonitor();
							}

						}
					}, 2000);
				}
			}

			break;

		// The update time at the end of this case is recorded even when the device-name checks
		// drop the reading.
		case MSG_BATTERY_MONITOR_VOLT_RESULT:
			// 判斷藍牙CN是否為空字串或小於5碼的雜訊
			if (BleService.CURRENT_DEVICE_NAME.length() > 5) {
				// Readings from DEVICE_NAME_1 are only rounded and readings from DEVICE_NAME are
				// corrected first; readings from any other name are not forwarded.
				if (BleService.CURRENT_DEVICE_NAME.equalsIgnoreCase(BleService.DEVICE_NAME_1)) {
					// 取小數點1位後第2位的四捨五入,eg.
					// 79.76->79.8,79.84->79.8
					Float volt = new BigDecimal((Float) msg.obj).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					if (mMainUI_act != null) {
						mMainUI_act.setVoltResult(volt);
					}

				} else if (BleService.CURRENT_DEVICE_NAME.equalsIgnoreCase(BleService.DEVICE_NAME)) {
					// Worked example: 50.0 becomes 50 + (40 - 50) / 50 = 49.8 and 30.0 becomes
					// 30.2, so each reading moves a fiftieth of its distance toward 40 before
					// rounding.
					float floatValue = (Float) msg.obj;
					// 實際上就是 x+(40-y)/50 的計算結果
					Float volt_temp_60v = floatValue + (40 - floatValue) / 50;
					Float volt = new BigDecimal(volt_temp_60v).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					// 取小數點1位後第2位的四捨五入,eg.
					// 79.76->79.8,79.84->79.8
					if (mMainUI_act != null) {
						mMainUI_act.setVoltResult(volt);
					}
				}
			}

			//更新上次資料更新時間
			App.setLatestUpdateTime(System.currentTimeMillis());

			break;

		case MSG_BATTERY_MONITOR_TEMP_RESULT:
			if (mMainUI_act != null) {
				// msg.obj must be an Integer; the value is passed on without rounding.
				mMainUI_act.setTempResult((Integer) msg.obj);
			}

			//更新上次資料更新時間
			App.setLatestUpdateTime(System.currentTimeMillis());
			break;

		// For both device-list messages msg.obj must be non-null, since toString is called on it.
		case MSG_ADD_DEVICE_TO_LIST_FOR_REGISTER:
			if (mSettingAct != null) {
				mSettingAct.addDevice2List(msg.obj.toString());
			}
			break;
		case MSG_ADD_DEVICE_TO_LIST_FOR_CONNECT:
			if (mMainUI_act != null) {
				mMainUI_act.addDevice2List(msg.obj.toString());
			}
			break;

		default:
			break;
		}

	}
}
