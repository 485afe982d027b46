package com.galmetix.batterymonitor52rex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.ble.BleService;
import com.galmetix.batterymonitor52rex.ui.MainUI_BatteryMonitor;
import com.galmetix.batterymonitor52rex.util.DataOperator_BatteryMonitor;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, on Robolectric. App.onCreate has run when a test begins;
 * openMainScreen() creates and resumes the launcher activity. Besides, this does the host's part
 * that Robolectric leaves out: a phone with Bluetooth LE on, location on and a SIM, the real
 * BleService's binder handed to bindService, services started with startService run, and the
 * main looper run. Each test is a new process: afterwards the app's static state is set back to
 * what a fresh process has.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Launcher {
	protected final App app = (App) RuntimeEnvironment.getApplication();
	protected ActivityController<MainUI_BatteryMonitor> controller;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	@Before
	public void phone() {
		// A target-30 app holds the Bluetooth runtime permissions through its manifest's BLUETOOTH.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getSystemService(LocationManager.class))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app.getSystemService(TelephonyManager.class))
				.setSimState(TelephonyManager.SIM_STATE_READY);
	}

	/**
	 * Opens the launcher activity, with the runtime permissions the user grants.
	 */
	protected MainUI_BatteryMonitor openMainScreen(String... grantedPermissions) {
		shadowOf(app).grantPermissions(grantedPermissions);
		idle();
		controller = Robolectric.buildActivity(MainUI_BatteryMonitor.class).setup();
		idle();
		return controller.get();
	}

	/**
	 * Quits with back twice and starts the app again in a new process, as the user would.
	 */
	protected MainUI_BatteryMonitor restart() {
		controller.get().onBackPressed();
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		newProcess();
		return openMainScreen();
	}

	/**
	 * The app starts again in a new process: App.onCreate on fresh static state.
	 */
	protected void newProcess() {
		endProcess();
		app.onCreate();
	}

	/**
	 * Runs the main looper and the services started meanwhile until nothing is left to do now.
	 */
	protected void idle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (runStartedServices());
	}

	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	@SuppressWarnings("unchecked")
	private boolean runStartedServices() {
		boolean started = false;

		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);

			if (service == null) {
				Class<? extends Service> type = (Class<? extends Service>) ReflectionHelpers
						.loadClass(getClass().getClassLoader(), name);
				service = Robolectric.buildService(type, intent).create();
				services.put(name, service);
				shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
						service.get().onBind(intent));
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}

		return started;
	}

	protected static String screenshot(View view, String name) throws IOException {
		int width = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY);
		view.measure(width, height);
		view.layout(0, 0, view.getWidth(), view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		String path = "target/" + name + ".png";

		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		return path;
	}

	/**
	 * What a new process starts from: the services gone, the image loader and the static state
	 * that the app keeps across its screens back to their first values.
	 */
	@After
	public void endProcess() {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		ImageLoader.getInstance().destroy();
		App.gBleService = null;
		App.gCurrent_vehicle_info = null;
		App.gIsDeviceConnected = false;
		App.setLatestUpdateTime(0);
		BleService.BLE_DEVICE = null;
		BleService.LAST_SCAN_TIME_IN_MILLISECONDS = 0;
		BleService.mConnectionState = BleService.STATE_DISCONNECTED;
		MainUI_BatteryMonitor.gBatteryLevelValue = -1;
		DataOperator_BatteryMonitor.stopClearCount();
		ReflectionHelpers.setStaticField(BleService.class, "isBleScanning", false);
		ReflectionHelpers.setStaticField(MainUI_BatteryMonitor.class, "arrayList_volt", new ArrayList<Float>());
		ReflectionHelpers.setStaticField(MainUI_BatteryMonitor.class, "CURRENT_IMG_BATTERY_NORMAL", null);
		ReflectionHelpers.setStaticField(MainUI_BatteryMonitor.class, "CURRENT_IMG_BATTERY_CR2032", null);
	}
}
