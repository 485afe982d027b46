/*
 * Tests the settings screen that the main screen's menu opens, both for adding a battery and for
 * editing the current one. openSettings starts SettingActivity with the very intent the main
 * screen asked for. leave checks that the screen finishes and hands its result code back to the
 * main screen, which is how a save, discard or delete reaches it. Each outcome has its own code,
 * and the add request uses 10011. Restarts then show what was stored. Scan waits use the app's
 * clock: 6.5 s between scan starts, plus the platform delay.
 */
package com.galmetix.batterymonitor52rex;

import static com.galmetix.batterymonitor52rex.Screens.MAC_1;
import static com.galmetix.batterymonitor52rex.Screens.MAC_2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.ble.BleService;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;
import com.galmetix.batterymonitor52rex.ui.DialogPicker;
import com.galmetix.batterymonitor52rex.ui.MainUI_BatteryMonitor;
import com.galmetix.batterymonitor52rex.ui.SettingActivity;

import device.BatteryMonitorDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SettingsTest extends Launcher {
	private MainUI_BatteryMonitor mainUI;
	private ShadowActivity.IntentForResult request;
	private SettingActivity settings;

	private void openSettings(int menuItemId) {
		Screens.pickMenuItem(mainUI, menuItemId);
		request = shadowOf(mainUI).getNextStartedActivityForResult();
		// The activity is built from the intent MainUI actually started, so it opens in add or
		// edit mode just as the menu chose.
		settings = Robolectric.buildActivity(SettingActivity.class, request.intent).setup().get();
		idle();
	}

	private void type(int id, String text) {
		((EditText) settings.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return Screens.text(settings, id);
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Answers the dialog, if any, with which the settings screen closes; MainUI gets its result.
	 */
	private int leave(int button) {
		// A button of 0 means the screen closes without asking.
		if (button != 0) {
			answer(button);
		}
		int result = shadowOf(settings).getResultCode();
		assertTrue(settings.isFinishing());
		// Hands the result back with the original request intent, as Android would when the
		// settings screen finishes.
		shadowOf(mainUI).receiveResult(request.intent, result, null);
		idle();
		return result;
	}

	/**
	 * Taps a value of the warning page, then picks in DialogPicker and taps OK or cancel.
	 */
	private void pick(int fieldId, int unitId, int value, int buttonId) {
		settings.findViewById(fieldId).performClick();
		idle();
		View dialog = settings.getFragmentManager().findFragmentByTag("DialogPicker").getView();
		if (unitId != 0) {
			dialog.findViewById(unitId).performClick();
		}
		// As the user turns the wheel: the value-change listener hears it.
		ReflectionHelpers.callInstanceMethod(dialog.findViewById(R.id.numberPicker_dialog_temp_limit),
				"setValueInternal", ClassParameter.from(int.class, value),
				ClassParameter.from(boolean.class, true));
		dialog.findViewById(buttonId).performClick();
		idle();
	}

	@Test
	public void addingABatteryByScanAndPickMakesItCurrentAndConnects() {
		mainUI = openMainScreen();
		new BatteryMonitorDevice(app, MAC_2).advertise();
		BatteryMonitorDevice monitor = new BatteryMonitorDevice(app, MAC_1);
		monitor.advertise();

		openSettings(R.id.action_add_vehicle);
		assertEquals(10011, SettingActivity.requestCode);
		settings.findViewById(R.id.btn_battery_setting_scan).performClick();
		idleFor(7000);
		ListView devices = settings.findViewById(R.id.listView_battery_setting_device);
		assertEquals(2, devices.getAdapter().getCount());
		// MAC_2 advertised first, so it is listed first.
		assertEquals(MAC_2, devices.getAdapter().getItem(0));
		View row = devices.getAdapter().getView(1, null, devices);
		// One tap picks the row, a second unpicks it and empties the paired MAC, and a third picks
		// it again and shows its hook.
		devices.performItemClick(row, 1, 1);
		assertEquals(MAC_1, text(R.id.textView_battery_setting_paired_mac));
		devices.performItemClick(row, 1, 1);
		assertEquals("", text(R.id.textView_battery_setting_paired_mac));
		devices.performItemClick(row, 1, 1);
		assertEquals(View.VISIBLE, devices.getAdapter().getView(1, null, devices)
				.findViewById(R.id.imageView_listview_item_device_hook).getVisibility());
		type(R.id.editText_battery_setting_vehicle_name, "Car");
		type(R.id.editText_battery_setting_model, "AGM 70");

		settings.onBackPressed();
		// Both a name and a monitor are set, so no dialog appears and the add is saved as 10021.
		assertEquals(10021, leave(0));
		// The connect scan starts 6.5 s after the one before began, by the app's clock.
		idleFor(6508 + BleService.DELAY_TIME_FOR_ANDROID_N_OR_ABOVE + 2000);
		assertEquals("Car", Screens.title(mainUI));
		assertTrue(monitor.isConnected());
		VehicleInfo car = App.gArraylist_vehicle_info.get(0);
		assertEquals(MAC_1, car.getPaired_device_mac());
		assertEquals("AGM 70", car.getBattery_model());
		// Each stored vehicle name is preceded by ";".
		assertEquals(";Car", App.gSharedPreferences.getString(App.KEY_VEHICLE_NAMES, ""));

		// The next battery starts from the model last entered.
		mainUI = restart();
		assertEquals("Car", Screens.title(mainUI));
		// Reloading after the restart must not add "Car" to the name list a second time.
		assertEquals(1, App.gArrayList_vehicle_names.size());
		idleFor(8000);
		openSettings(R.id.action_add_vehicle);
		assertEquals("AGM 70", text(R.id.editText_battery_setting_model));

		// While connected, a scan lists the connected monitor first, picked.
		idleFor(5000);
		settings.findViewById(R.id.btn_battery_setting_scan).performClick();
		// Waits the 2 s until the scan starts, the scan period, and 200 ms to spare.
		idleFor(2000 + BleService.SCAN_PERIOD_5s + 200);
		assertEquals(MAC_1, text(R.id.textView_battery_setting_paired_mac));
	}

	@Test
	public void addingWithoutANameOrAMonitorAsksWhetherToLeave() {
		mainUI = openMainScreen();
		openSettings(R.id.action_add_vehicle);

		settings.onBackPressed();
		assertEquals("The battery has no name. Leave without saving?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Answering no keeps the screen open for editing.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(settings.isFinishing());

		type(R.id.editText_battery_setting_vehicle_name, "Car");
		settings.onBackPressed();
		assertEquals("No battery monitor is picked. Leave without saving?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Leaving unsaved returns 10022 and stores no vehicle.
		assertEquals(10022, shadowOf(settings).getResultCode());
		assertTrue(App.gArraylist_vehicle_info.isEmpty());
	}

	@Test
	public void editedSettingsAreKeptAfterARestart() {
		Screens.addVehicle("Car", MAC_1);
		mainUI = openMainScreen();

		openSettings(R.id.action_settings);
		assertEquals("Car", text(R.id.editText_battery_setting_vehicle_name));
		assertEquals(MAC_1, text(R.id.textView_battery_setting_paired_mac));
		type(R.id.editText_battery_setting_vehicle_name, "Van");
		// One tap on the switch turns the warnings on; after the restart this reads back as 1.
		settings.findViewById(R.id.imgBtn_warning_enable_switch).performClick();
		type(R.id.editText_warning_setting_low_voltage_limit, "11.8");
		pick(R.id.textView_warning_setting_high_temp_limit, R.id.radioButton_f, 140,
				R.id.btn_dialog_picker_ok);
		// Cancel must leave the field empty even though the picker was moved to 5.
		pick(R.id.textView_warning_setting_low_temp_limit, 0, 5, R.id.btn_dialog_picker_cancel);
		assertEquals("", text(R.id.textView_warning_setting_low_temp_limit));
		pick(R.id.textView_warning_setting_low_temp_limit, 0, 5, R.id.btn_dialog_picker_ok);
		pick(R.id.textView_warning_setting_battery_life_remaining, 0, 7, R.id.btn_dialog_picker_ok);
		assertEquals("140℉", text(R.id.textView_warning_setting_high_temp_limit));
		assertEquals("-5℃", text(R.id.textView_warning_setting_low_temp_limit));
		type(R.id.editText_warning_setting_send_to_num1, "0912345678");
		type(R.id.editText_warning_setting_send_email_account, "monitor@gmail.com");
		type(R.id.editText_warning_setting_send_email_pwd, "secret");
		type(R.id.editText_warning_setting_mail_reception1, "owner@example.com");

		settings.onBackPressed();
		// The save is confirmed, and the main screen shows the new name at once, before any
		// restart.
		assertEquals(10023, leave(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Van", Screens.title(mainUI));

		mainUI = restart();
		VehicleInfo van = App.gCurrent_vehicle_info;
		assertEquals("Van", Screens.title(mainUI));
		assertEquals(1, van.getWarning_enable());
		assertEquals("11.8", van.getLow_voltage_limit());
		assertEquals("140℉", van.getHigh_temperature_limit());
		assertEquals("-5℃", van.getLow_temperature_limit());
		assertEquals("7", van.getBattery_life_remaining());
		assertEquals("0912345678", van.getMobile_number_1());
		assertEquals("monitor@gmail.com", van.getMailbox_account());
		assertEquals("secret", van.getMailbox_pwd());
		assertEquals("owner@example.com", van.getMailbox_addr_1());
	}

	@Test
	public void editingWithoutANameToastsAndNoLeavesItUnchanged() {
		Screens.addVehicle("Car", MAC_1);
		mainUI = openMainScreen();
		idleFor(6600);
		// By 6.6 s, the connect scan that starts about 6.5 s in is running.
		assertTrue(BleService.isBleScanning());

		// The battery page stops the connect scan and holds its scan button for 5 s.
		openSettings(R.id.action_settings);
		assertFalse(BleService.isBleScanning());
		// The scan button counts down from 5 and stays disabled meanwhile.
		assertEquals("Scan(5)", text(R.id.btn_battery_setting_scan));
		assertFalse(settings.findViewById(R.id.btn_battery_setting_scan).isEnabled());

		// A scan starts no sooner than 6.5 s after the one before began.
		idleFor(5000);
		settings.findViewById(R.id.btn_battery_setting_scan).performClick();
		idleFor(1100);
		// The tap lands 5 s after the earlier scan began, so the new scan waits out the rest of
		// the 6.5 s and then the platform delay.
		assertFalse(BleService.isBleScanning());
		idleFor(BleService.DELAY_TIME_FOR_ANDROID_N_OR_ABOVE);
		assertTrue(BleService.isBleScanning());

		// A name of blank spaces counts as no name.
		type(R.id.editText_battery_setting_vehicle_name, " ");
		settings.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Please enter a battery name.", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());

		settings.onBackPressed();
		// No discards the edit and returns 10024, and the stored name stays "Car".
		assertEquals(10024, leave(AlertDialog.BUTTON_NEGATIVE));
		App.refresh_gArrayList_vehicle_info();
		assertEquals("Car", App.gArraylist_vehicle_info.get(0).getVehicle_name());
	}

	@Test
	public void deletingLeavesTheFirstVehicleLeftOrNone() {
		Screens.addVehicle("Car", MAC_1);
		Screens.addVehicle("Van", MAC_2);
		mainUI = openMainScreen();

		openSettings(R.id.action_settings);
		settings.findViewById(R.id.imgBtn_delete).performClick();
		assertEquals(10025, leave(AlertDialog.BUTTON_POSITIVE));
		// After Car is deleted, the first vehicle left, Van, becomes current.
		assertEquals("Van", Screens.title(mainUI));
		assertEquals(1, App.gArraylist_vehicle_info.size());

		openSettings(R.id.action_settings);
		settings.findViewById(R.id.imgBtn_delete).performClick();
		assertEquals(10025, leave(AlertDialog.BUTTON_POSITIVE));
		// With no vehicle left, the title falls back to the app's name and there is no current
		// vehicle.
		assertEquals("Battery Monitor", Screens.title(mainUI));
		assertNull(App.gCurrent_vehicle_info);
	}
}
