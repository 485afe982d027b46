package com.galmetix.batterymonitor52rex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;
import com.galmetix.batterymonitor52rex.ui.MainUI_BatteryMonitor;

import org.robolectric.shadows.ShadowPopupMenu;

/**
 * What the tests do on the app's screens.
 */
final class Screens {
	static final String MAC_1 = "00:11:22:33:44:55";
	static final String MAC_2 = "00:11:22:33:44:66";

	/**
	 * A vehicle as the settings screen stores it; the main screen picks it up when it opens.
	 */
	static VehicleInfo addVehicle(String name, String mac) {
		VehicleInfo vehicle = new VehicleInfo();
		vehicle.setVehicle_name(name);
		vehicle.setPaired_device_mac(mac);
		App.gDbOperator.insertVehicleInfo(vehicle);
		App.refresh_gArrayList_vehicle_info();
		return vehicle;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String title(MainUI_BatteryMonitor mainUI) {
		return ((TextView) mainUI.getActionBar().getCustomView()
				.findViewById(R.id.textView_app_title)).getText().toString();
	}

	/**
	 * Taps the title bar's menu button, then the item.
	 */
	static void pickMenuItem(MainUI_BatteryMonitor mainUI, int itemId) {
		mainUI.getActionBar().getCustomView().findViewById(R.id.imageBtn_user_settings).performClick();
		pickPopupItem(itemId);
	}

	static void pickPopupItem(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}
}
