/*
 * Drives the main screen against a simulated monitor and checks what the user sees: the voltage
 * text and background image, the temperature dials and warnings, the coin-cell level, and the
 * Bluetooth and connection messages. Each test starts from Launcher's fresh process, adds vehicles
 * the way the settings screen stores them, and has BatteryMonitorDevice advertise, send
 * notifications or drop the link. Waits are given in the app's own clock through idleFor, so scan
 * timing is exact. Images come from the image loader on another thread, so iconColour polls until
 * the background changes.
 */
package com.galmetix.batterymonitor52rex;

import static com.galmetix.batterymonitor52rex.Screens.MAC_1;
import static com.galmetix.batterymonitor52rex.Screens.MAC_2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.ble.BleService;
import com.galmetix.batterymonitor52rex.ui.MainHandler;
import com.galmetix.batterymonitor52rex.ui.MainUI_BatteryMonitor;

import device.BatteryMonitorDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MonitorTest extends Launcher {
	// The placeholder images' colours.
	private static final int BATTERY = 0xFF00695C;
	/**
	 * Each CR2032 colour is named after the level band whose image it marks;
	 * coinCellLevelsShowTheirImage pairs each one with a level.
	 */
	private static final int CR2032_100 = 0xFF1565C0;
	private static final int CR2032_80 = 0xFF2E7D32;
	private static final int CR2032_60 = 0xFF8D6E00;
	private static final int CR2032_40 = 0xFFD84315;
	private static final int CR2032_20 = 0xFFB71C1C;

	private MainUI_BatteryMonitor mainUI;

	/**
	 * The main screen connected to the monitor of the vehicle "Car".
	 */
	private BatteryMonitorDevice connectCar() {
		Screens.addVehicle("Car", MAC_1);
		BatteryMonitorDevice monitor = new BatteryMonitorDevice(app, MAC_1);
		monitor.advertise();
		mainUI = openMainScreen();
		// Seven seconds gives the first connect scan time to find the advertising monitor and
		// bring the link up; the assertion stops the test at once if it did not.
		idleFor(7000);
		assertTrue(App.gIsDeviceConnected);
		return monitor;
	}

	private String text(int id) {
		return Screens.text(mainUI, id);
	}

	/**
	 * The colour in the middle of the voltage icon's background, once the image loader has set it.
	 */
	private int iconColour(Drawable before) throws InterruptedException {
		View icon = mainUI.findViewById(R.id.textView_voltage_icon);
		// Polls up to 100 times, 20 ms apart, or about 2 s in all, because the loader sets the
		// background off the main thread and idle() runs what it posts back. Passing the previous
		// background makes the loop wait for a new image rather than return the old one; with
		// null, it waits for the first.
		for (int i = 0; i < 100 && icon.getBackground() == before; i++) {
			Thread.sleep(20);
			idle();
		}
		BitmapDrawable image = (BitmapDrawable) icon.getBackground();
		// The centre pixel is read because the placeholder images differ only in colour.
		return image.getBitmap().getPixel(image.getBitmap().getWidth() / 2,
				image.getBitmap().getHeight() / 2);
	}

	private float dial(int frameId) {
		View dial = ((FrameLayout) mainUI.findViewById(frameId)).getChildAt(0);
		// The dial is taken to be the frame's first child, and its current value is read by
		// reflection from its private mCurrentStatus.
		return ReflectionHelpers.getField(dial, "mCurrentStatus");
	}

	@Test
	public void bluetoothOffAndOnToastsAndReconnects() {
		connectCar();
		// Kept so the test can prove that the reconnect after Bluetooth comes back builds a new
		// GATT object rather than reusing this one.
		Object gatt = App.gBleService.getBluetoothGatt();

		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		idle();
		assertEquals("Bluetooth is disabled", ShadowToast.getTextOfLatestToast());

		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle();
		assertEquals("Bluetooth is enabled", ShadowToast.getTextOfLatestToast());
		idleFor(9000);
		assertTrue(App.gIsDeviceConnected);
		assertNotSame(gatt, App.gBleService.getBluetoothGatt());
	}

	@Test
	public void bluetoothOffAtStartIsAskedForAndRefusingCloses() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		mainUI = openMainScreen();

		Intent request = shadowOf(mainUI).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// Refusing the enable request should toast and close the screen, since the app cannot work
		// with Bluetooth off.
		shadowOf(mainUI).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("Please turn Bluetooth on.", ShadowToast.getTextOfLatestToast());
		assertTrue(mainUI.isFinishing());
	}

	@Test
	public void choosingAVehicleConnectsToItsMonitor() {
		Screens.addVehicle("Car", MAC_1);
		int vanId = Screens.addVehicle("Van", MAC_2).getId();
		new BatteryMonitorDevice(app, MAC_1).advertise();
		new BatteryMonitorDevice(app, MAC_2).advertise();
		mainUI = openMainScreen();
		idleFor(8000);
		assertEquals("Car", Screens.title(mainUI));
		assertEquals(MAC_1, App.gBleService.getBluetoothGatt().getDevice().getAddress());

		mainUI.getActionBar().getCustomView().findViewById(R.id.imageBtn_triangle).performClick();
		assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		// Both vehicles are listed, and item 0 is disabled while Car is current. Picking item 1
		// should switch to Van, store Van's id under KEY_LAST_VEHICLE_ID and connect to MAC_2.
		assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).isEnabled());
		Screens.pickPopupItem(1);
		idleFor(8000);

		assertEquals("Van", Screens.title(mainUI));
		assertEquals(vanId, App.gSharedPreferences.getInt(App.KEY_LAST_VEHICLE_ID, -1));
		assertEquals(MAC_2, App.gBleService.getBluetoothGatt().getDevice().getAddress());
		assertTrue(App.gIsDeviceConnected);
	}

	@Test
	public void withNoVehicleTheTitleAsksToAddABattery() {
		mainUI = openMainScreen();

		mainUI.getActionBar().getCustomView().findViewById(R.id.textView_app_title).performClick();

		assertEquals("Please add a battery first.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void voltageShowsOnTheBatteryAndOffABatteryTheCoinCell() throws Exception {
		BatteryMonitorDevice monitor = connectCar();

		monitor.notifyVoltage(12.6f);
		idle();
		assertEquals("12.6 V", text(R.id.textView_voltage_icon));
		assertEquals(BATTERY, iconColour(null));
		screenshot(mainUI.getWindow().getDecorView(), "voltage");

		// The coin cell's level is read when the link comes up.
		monitor.setCoinCellLevel(30);
		// When the link comes back up after the disconnect, the coin cell is read at 30 %. The 3 V
		// that follows puts the screen in its off-a-battery display, and 30 % falls in the band of
		// 40 and under, so it warns and shows the CR2032_20 image.
		monitor.disconnect();
		idle();
		// The battery image is captured so iconColour waits for it to be replaced.
		Drawable battery = mainUI.findViewById(R.id.textView_voltage_icon).getBackground();
		monitor.notifyVoltage(3f);
		idle();
		assertEquals("30%", text(R.id.textView_voltage_icon));
		assertEquals("The monitor's coin cell (CR2032) is low.", text(R.id.textView_voltage_warning));
		assertEquals(CR2032_20, iconColour(battery));
		screenshot(mainUI.getWindow().getDecorView(), "coin-cell");
	}

	/**
	 * Off a battery, the coin cell's level picks its image; 40 % and under also warns.
	 */
	@Test
	public void coinCellLevelsShowTheirImage() throws Exception {
		mainUI = openMainScreen();
		// Each pair is a level and its expected colour. 40 is the highest level that still gets
		// the lowest image and the warning. -1, meaning no level read, shows "..." with the
		// full-cell image.
		int[][] levels = { { 95, CR2032_100 }, { 75, CR2032_80 }, { 55, CR2032_60 },
				{ 45, CR2032_40 }, { 40, CR2032_20 }, { -1, CR2032_100 } };

		for (int[] level : levels) {
			Drawable before = mainUI.findViewById(R.id.textView_voltage_icon).getBackground();
			// The level goes into the static field the screen reads, then setVoltResult redraws as
			// a voltage notification would; with no monitor connected, the warning line otherwise
			// reads "Not connected with monitor".
			MainUI_BatteryMonitor.gBatteryLevelValue = level[0];
			mainUI.setVoltResult(100f);

			assertEquals(level[1], iconColour(before));
			assertEquals(level[0] == -1 ? "..." : level[0] + "%", text(R.id.textView_voltage_icon));
			assertEquals(level[0] == 40 ? "The monitor's coin cell (CR2032) is low."
					: "Not connected with monitor", text(R.id.textView_voltage_warning));
		}
	}

	@Test
	public void temperatureShowsOnTheDialsAndPastTheirRangeAsAWarning() throws Exception {
		BatteryMonitorDevice monitor = connectCar();

		monitor.notifyTemperature(25);
		idle();
		assertEquals(25f, dial(R.id.frameLayout_temperature_dialchart_centigrade), 0f);
		// 25 °C × 1.8 + 32 = 77 °F.
		assertEquals(77f, dial(R.id.frameLayout_temperature_dialchart_fahrenheit), 0f);

		mainUI.findViewById(R.id.textViewBtn_F).performClick();
		assertEquals(View.VISIBLE,
				mainUI.findViewById(R.id.frameLayout_temperature_dialchart_fahrenheit).getVisibility());
		assertEquals(View.GONE,
				mainUI.findViewById(R.id.frameLayout_temperature_dialchart_centigrade).getVisibility());
		screenshot(mainUI.getWindow().getDecorView(), "fahrenheit");

		monitor.notifyTemperature(-21);
		idle();
		assertEquals("Temperature too low", text(R.id.textView_temperature_warning));
		assertEquals("-21℃", App.CURRENT_TEMP_C);
		// -21 × 1.8 + 32 = -5.8, which DataOperator_BatteryMonitor rounds half up to -6.
		assertEquals("-6℉", App.CURRENT_TEMP_F);
		monitor.notifyTemperature(71);
		idle();
		assertEquals("Temperature too high", text(R.id.textView_temperature_warning));
		monitor.notifyTemperature(25);
		idle();
		assertEquals(View.VISIBLE, ((FrameLayout) mainUI.findViewById(
				R.id.frameLayout_temperature_dialchart_fahrenheit)).getChildAt(0).getVisibility());
	}

	@Test
	public void disconnectZeroesTheDialsAndReconnects() {
		BatteryMonitorDevice monitor = connectCar();
		monitor.notifyTemperature(25);
		idle();

		monitor.disconnect();
		// These are checked before any idle: the disconnect shows at once, while the reconnect
		// needs the looper to run.
		assertEquals("Disconnected", text(R.id.textView_voltage_warning));
		assertEquals("...", text(R.id.textView_voltage_icon));
		assertEquals(0f, dial(R.id.frameLayout_temperature_dialchart_centigrade), 0f);
		assertFalse(App.gIsDeviceConnected);

		idle();
		assertTrue(App.gIsDeviceConnected);
		assertEquals("", text(R.id.textView_voltage_warning));
	}

	@Test
	public void aMonitorNotFoundIsSaidAndSoughtAgain() {
		Screens.addVehicle("Car", MAC_1);
		mainUI = openMainScreen();
		// 6508 ms until the connect scan starts, then its scan period, then 100 ms to spare; by
		// then the scan has ended without finding the monitor.
		idleFor(6508 + BleService.SCAN_PERIOD_5s + 100);
		assertEquals("Device not found", text(R.id.textView_voltage_warning));

		// The monitor advertises only now, so it must be the retry that finds it, not the first
		// scan.
		new BatteryMonitorDevice(app, MAC_1).advertise();
		// The next scan starts 6.5 s after this one began, by the app's clock.
		idleFor(2000 + 6508 + BleService.DELAY_TIME_FOR_ANDROID_N_OR_ABOVE + 2000);
		assertTrue(App.gIsDeviceConnected);
	}

	@Test
	public void messagesForAMainScreenNotRegisteredAreDropped() {
		// Sent before any main screen exists; the test fails if the handler does not drop it
		// quietly.
		App.gMainHandler.handleMessage(Message.obtain(App.gMainHandler,
				MainHandler.MSG_ADD_DEVICE_TO_LIST_FOR_CONNECT, MAC_1));

		// A connect scan that found nothing tries again 2 s later, when the screen may be gone.
		mainUI = openMainScreen();
		App.gMainHandler.handleMessage(Message.obtain(App.gMainHandler,
				MainHandler.MSG_BT_SCAN_FINISHED_FOR_CONNECT));
		// Clears the handler's screen by reflection, so the retry due 2 s later finds none and the
		// scan that would start 6.5 s after the last one never begins.
		ReflectionHelpers.callInstanceMethod(App.gMainHandler, "setmMainUI_act",
				ClassParameter.from(MainUI_BatteryMonitor.class, null));
		idleFor(2000 + 6508);
		assertFalse(BleService.isBleScanning());
	}

	@Test
	public void aCountIsClearedOnTheMonitorAndAddedToTheCycles() {
		BatteryMonitorDevice monitor = connectCar();

		// Count 3 is cleared and acknowledged. The next notification carries count 0 and writes
		// nothing. Count 2 writes a second clear, so there are 2 commands and the cycles come to 3
		// + 2 = 5.
		monitor.setCount(3);
		monitor.notifyVoltage(12.6f);
		idle();
		monitor.notifyVoltage(12.6f);
		monitor.setCount(2);
		monitor.notifyVoltage(12.6f);
		idle();
		assertEquals(0, monitor.getCount());
		assertEquals(2, monitor.getCommands().size());
		assertEquals(5, App.gSharedPreferences.getInt(App.KEY_CHARGE_DISCHARGE_CYCLES, 0));

		// A clear that is not acknowledged is still in progress: no further one is written.
		shadowOf(App.gBleService.getBluetoothGatt()).setWriteCharacteristicResult(
				BluetoothStatusCodes.ERROR_UNKNOWN);
		monitor.setCount(4);
		monitor.notifyVoltage(12.6f);
		monitor.setCount(4);
		monitor.notifyVoltage(12.6f);
		// Only the first count-4 notification writes a clear, the third command. The second finds
		// the clear still pending and writes none, and with no acknowledgement the 4 is never
		// added, so the cycles stay at 5.
		assertEquals(3, monitor.getCommands().size());
		assertEquals(5, App.gSharedPreferences.getInt(App.KEY_CHARGE_DISCHARGE_CYCLES, 0));
	}
}
