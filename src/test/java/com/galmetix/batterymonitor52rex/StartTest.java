/*
 * Drives the main screen under Robolectric through launch, the title bar, restoring and
 * reconnecting a vehicle, the About screen, the double-back exit and a model-dependent scan timer.
 * Each test first builds state: vehicles stored through Screens and a BatteryMonitorDevice
 * advertising on a MAC. It then opens the screen through the inherited Launcher helpers and runs
 * the main looper with idleFor before checking views, preferences and shadows. The static App
 * fields (gBleService, gSharedPreferences, gDbOperator) are the state the assertions read.
 */
package com.galmetix.batterymonitor52rex;

import static com.galmetix.batterymonitor52rex.Screens.MAC_1;
import static com.galmetix.batterymonitor52rex.Screens.MAC_2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.ble.BleService;
import com.galmetix.batterymonitor52rex.chart.DialChart_temperature_C;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;
import com.galmetix.batterymonitor52rex.ui.AboutActivity;
import com.galmetix.batterymonitor52rex.ui.AppTitleLayout;
import com.galmetix.batterymonitor52rex.ui.MainUI_BatteryMonitor;

import device.BatteryMonitorDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

public class StartTest extends Launcher {

	/**
	 * The README's start command: shows the main screen, printed and in target/main-screen.png.
	 */
	@Test
	public void start() throws Exception {
		// The permissions are passed to openMainScreen; the tests that pass none later see the SMS
		// permission requested.
		MainUI_BatteryMonitor mainUI = openMainScreen(Manifest.permission.SEND_SMS,
				Manifest.permission.ACCESS_FINE_LOCATION);

		System.out.println("title:   " + Screens.title(mainUI));
		System.out.println("voltage: " + Screens.text(mainUI, R.id.textView_voltage_icon));
		System.out.println("warning: " + Screens.text(mainUI, R.id.textView_voltage_warning));
		System.out.println("screen:  " + screenshot(mainUI.getWindow().getDecorView(), "main-screen"));

		assertEquals("Battery Monitor", Screens.title(mainUI));
		// No monitor advertises in this test, so no voltage has been read and the view still holds
		// "...".
		assertEquals("...", Screens.text(mainUI, R.id.textView_voltage_icon));
		FrameLayout dials = mainUI.findViewById(R.id.frameLayout_temperature_dialchart_centigrade);
		assertTrue(dials.getChildAt(0) instanceof DialChart_temperature_C);
		assertNotNull(App.gBleService);
		// The empty default would give length 0, so a length of ten also proves the launch stored
		// the first-launch date.
		assertEquals(10, App.gSharedPreferences.getString(App.KEY_FIRST_TIME_LAUNCH_DATE, "").length());
	}

	@Test
	public void theTitleBarHandsOnItsRightButtons() {
		MainUI_BatteryMonitor mainUI = openMainScreen();
		// The title bar is the action bar's custom view; the cast fails if the screen installs
		// another view there.
		AppTitleLayout title = (AppTitleLayout) mainUI.getActionBar().getCustomView();

		assertNotNull(title.getRightBtn());
		title.hideRightImgBtn();
		// INVISIBLE rather than GONE, so the hidden button keeps its place in the layout.
		assertEquals(View.INVISIBLE, title.findViewById(R.id.imageBtn_user_settings).getVisibility());
	}

	@Test
	public void restoresTheLastVehicleAndConnectsToItsMonitor() {
		Screens.addVehicle("Car", MAC_1);
		VehicleInfo van = Screens.addVehicle("Van", MAC_2);
		// Storing the second vehicle's id as the last one makes the restore choose Van over Car,
		// which was added first.
		App.gSharedPreferences.edit().putInt(App.KEY_LAST_VEHICLE_ID, van.getId()).apply();
		BatteryMonitorDevice monitor = new BatteryMonitorDevice(app, MAC_2);
		monitor.advertise();

		MainUI_BatteryMonitor mainUI = openMainScreen();
		// Seven seconds of looper time lets a once-a-second advertisement reach the scan and the
		// connection, posted after connectGatt returns, come up.
		idleFor(7000);

		assertEquals("Van", Screens.title(mainUI));
		assertTrue(monitor.isConnected());
		assertTrue(App.gIsDeviceConnected);
		// Not granted yet, so the user is asked.
		assertEquals(Manifest.permission.SEND_SMS, shadowOf(mainUI).getLastRequestedPermission()
				.requestedPermissions[0]);

		// Van is deleted, and the app closed before its main screen heard of it.
		App.gDbOperator.deleteVehicleInfo(van.getId());
		// Van's id is still stored as the last vehicle but its row is gone, so the restarted
		// screen falls back to Car, the only vehicle left.
		assertEquals("Car", Screens.title(restart()));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		MainUI_BatteryMonitor mainUI = openMainScreen();

		Screens.pickMenuItem(mainUI, R.id.action_about);
		Intent intent = shadowOf(mainUI).getNextStartedActivity();
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

		assertEquals("5.1.1", Screens.text(about, R.id.textView_about_version));
		screenshot(about.getWindow().getDecorView(), "about");
	}

	@Test
	public void backTwiceWithinTwoSecondsQuits() {
		Screens.addVehicle("Car", MAC_1);
		new BatteryMonitorDevice(app, MAC_1).advertise();
		MainUI_BatteryMonitor mainUI = openMainScreen();
		idleFor(7000);

		// The first press starts the two-second window; 2100 ms later it has closed, so the second
		// press only starts a new one and the activity stays.
		mainUI.onBackPressed();
		idleFor(2100);
		mainUI.onBackPressed();
		assertFalse(mainUI.isFinishing());

		// This press comes within the window the previous press opened.
		mainUI.onBackPressed();
		assertTrue(mainUI.isFinishing());
		// Pause, stop and destroy run the teardown whose effects are checked next: the GATT
		// released, BleService stopped, the adapter-state receiver unregistered.
		controller.pause().stop().destroy();

		assertNull(App.gBleService.getBluetoothGatt());
		assertEquals(BleService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
	}

	/**
	 * On a Note 4 a timer forces a short scan when no reading has come for 5 s.
	 */
	@Test
	public void note4GetsForcedUpdateScans() throws Exception {
		// The model is set before newProcess, so the freshly started process sees it.
		ShadowBuild.setModel("SM-N910F");
		newProcess();
		Screens.addVehicle("Car", MAC_1);
		BatteryMonitorDevice monitor = new BatteryMonitorDevice(app, MAC_1);
		monitor.advertise();
		MainUI_BatteryMonitor mainUI = openMainScreen();
		idleFor(12000); // the connect scan runs its 5 s
		monitor.notifyVoltage(12.6f);
		idle();

		// The timer ticks every 7 s of real time; the first tick 5 s after the reading scans.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The timer runs on real time, not on the paused looper, so the loop sleeps in 100 ms
		// steps, up to 150 of them (15 s), until a scan callback appears.
		for (int i = 0; i < 150 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// Two presses in a row quit, so the activity is finishing before the teardown stops the
		// timer's screen.
		mainUI.onBackPressed();
		mainUI.onBackPressed();
		controller.pause().stop().destroy();
	}
}
