/*
 * Main screen of a battery monitor. It binds to BleService, reconnects to the last chosen
 * vehicle's paired device, and shows voltage, coin-cell level and temperature readings. Startup
 * runs onCreate, then bindService, then init, which builds the title bar, both popup menus and the
 * two temperature dials and restores the saved vehicle. Once the service connects, a simulated
 * click on that vehicle's menu item saves its id and starts connectBatteryMonitor. Readings come
 * in through the public setters and connection changes through DCServiceCb. State is shared
 * through App's static fields and this class's static image and voltage-history fields, and
 * onActivityResult rebuilds the vehicle menu when SettingActivity returns.
 */
package com.galmetix.batterymonitor52rex.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.batterymonitor52rex.R;
import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.ble.BleService;
import com.galmetix.batterymonitor52rex.chart.DialChart_temperature_C;
import com.galmetix.batterymonitor52rex.chart.DialChart_temperature_F;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;
import com.galmetix.batterymonitor52rex.util.BgViewAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainUI_BatteryMonitor extends FragmentActivity implements
		View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Callback set for voltage, connection, scan-result and scan-end events; this activity has
	 * same-named public methods but does not declare that it implements this interface.
	 */
	public static interface Listener_voltage {
		public void setVolt(boolean flag, float volt);
		public void setBtStatus(boolean flag);
		public void addDevice2List(String mac);
		public void finishScanning();
	}
	
	public static interface Listener_cycles {
		public void setCyclesChart();
	}

	public static interface Listener_monitor {
		public void addVolt(Float volt);
	}

	public static interface Listener_life {
		public void setRegion(String region);
	}

	/**
	 * Callbacks for the temperature view. setTemperature takes whole degrees Celsius, the unit
	 * setTempResult checks against TEMPERATURE_C_MIN and TEMPERATURE_C_MAX.
	 */
	public static interface Listener_temperature {
		public void setBtStatus(boolean flag);
		public void setTemperature(int temperature);
	}

	private static final String LOGTAG = MainUI_BatteryMonitor.class
			.getSimpleName();

	/**
	 * A voltage below LOW or at or above HIGH is treated as no battery on the monitor. addVolt
	 * records only readings strictly between the two limits.
	 */
	public static final float BATTERY_VOLT_NOT_CONNECTED_LOW = 5.0f;
	public static final float BATTERY_VOLT_NOT_CONNECTED_HIGH = 100.0f;

	/**
	 * Group id for the vehicle items that refreshPopupMenu_vehicles adds; showPopupMenu_vehicles
	 * uses GROUP_ID + 20 when it rebuilds the same menu.
	 */
	static private final int GROUP_ID = 10010;
	/**
	 * Positions of the items in R.menu.main, in inflation order. createPopupMenu_main hides
	 * positions 2 and 3, so these must stay in step with that menu resource.
	 */
	static private final int INDEX_MENU_ITEM_Add_VEHICLE = 0;
	static private final int INDEX_MENU_ITEM_SETTING = 1;
	static private final int INDEX_MENU_ITEM_CREATE_BARCODE = 2;
	static private final int INDEX_MENU_ITEM_SCAN_GESTURE = 3;
	static private final int INDEX_MENU_ITEM_ABOUT = 4;

	private AppTitleLayout mAppTitleLayout;

	private TextView mTextView_app_title = null;

	private TextView mTextView_volt_icon;
	private TextView mTextView_warning;

	private TextView mTextViewBtn_C, mTextViewBtn_F;
	private TextView mTextView_temperature_warning;

	/**
	 * Static, so one flashing animation and its listener are built once and reused by every
	 * instance of this activity.
	 */
	private static AlphaAnimation mAlphaAnimation_flashBtIcon = null;

	/**
	 * Coin-cell charge in percent, read by setVoltResult to choose the CR2032 image;
	 * BATTERY_LEVEL_VALUE_NONE (-1) means no level is known, and showBtNotConnectedWarning resets
	 * it to that.
	 */
	public static int gBatteryLevelValue = -1;
	public static final int BATTERY_LEVEL_VALUE_NONE = -1;

	private ImageButton mImgBtn_vehicle_names_arrow = null;
	private ImageButton mImgBtn_user_settings = null;
	private PopupMenu mPopupMenu_vehicles = null;
	private PopupMenu mPopupMenu_main = null;

	private VehicleName_onMenuItemClickListener mVehicleName_listener = null;

	private DisplayImageOptions options;

	private ImageLoader imgLoader;
	/**
	 * URI of the image currently on the voltage icon, one per icon family. A null value makes the
	 * next matching branch load its image again; a non-null value that already equals the target
	 * skips the reload.
	 */
	private static String CURRENT_IMG_BATTERY_NORMAL = null;
	private static String CURRENT_IMG_BATTERY_CR2032 = null;
	private static final String[] IMAGES_Battery = { "drawable://2131099649" };
	/**
	 * Indexed by setVoltResult from the lowest level band (0) to the highest (4); index 4 is also
	 * shown when no level is known.
	 */
	private static final String[] IMAGES_CR2032 = { "drawable://2131099659",
			"drawable://2131099660", "drawable://2131099661",
			"drawable://2131099662", "drawable://2131099658" };

	private DialChart_temperature_C mDialChart_centigrade;
	private DialChart_temperature_F mDialChart_fahrenheit;

	private static final int TEMPERATURE_C_MAX = 70;
	private static final int TEMPERATURE_C_MIN = -20;

	private boolean doubleBackToExitPressedOnce = false;
	/**
	 * Position of the current vehicle in the vehicle popup menu, or -1 when none is selected. Item
	 * ids in that menu equal list positions, so it also indexes App.gArraylist_vehicle_info.
	 */
	private int current_vehicle_index = -1;
	private int current_vehicle_name_index;
	private String current_vehicle_name;

	private FrameLayout mFrameLayout_centigrade;
	private FrameLayout mFrameLayout_fahrenheit;

	/**
	 * Static history of rounded voltages, kept across instances. Only addVolt appends to it and
	 * only chk2SendWarningVoltage reads it.
	 */
	private static ArrayList<Float> arrayList_volt = new ArrayList<Float>();
	/**
	 * addVolt checks the warning limits each time this many readings have been stored;
	 * chk2SendWarningVoltage looks at the last third of it, 10 readings.
	 */
	private static final int VOLT_RECORD_TIMES_PER_MINUTE = 30;
	 
	/**
	 * Initializes Universal Image Loader's options.
	 */
	private void initUIL_options() {
		// Must run before any displayImage call, because setVoltResult and
		// showBtNotConnectedWarning use imgLoader and options without a null check.
		imgLoader = ImageLoader.getInstance(); // Get singleton instance

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty) // resource or
															// drawable
				.showImageOnFail(R.drawable.ic_error) // resource
														// or
														// drawable
				.cacheOnDisk(true) // default - false
				.considerExifParams(true).build();
	}

	/**
	 * Package-private and static so other classes here can run the same check. When the GPS
	 * provider is off it shows a toast and opens the system location settings; a missing
	 * LocationManager or a thrown SecurityException or IllegalArgumentException leaves the user on
	 * the current screen.
	 */
	static void checkGpsEnabled(Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

		try {
			if (lm != null) {
				boolean gps_enabled = lm
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				if (!gps_enabled) {
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.toast_pls_enable_gps),
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// SINGLE_TOP keeps repeated calls from stacking copies of the settings screen
					// when it is already on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivity(intent);
				}
			}
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Run when a scan has ended; the not-found warning appears only if App.gIsDeviceConnected is
	 * still false, so a connection made during the scan keeps the current text.
	 */
	public void finishScanning() {
		if (App.gIsDeviceConnected == false) {
			this.mTextView_warning
					.setText(getResources().getString(
							R.string.warning_device_not_found));
		}
	}

	public void addDevice2List(String mac) {

	}

	/**
	 * Needs setUpActionBar to have run, since the title TextView is looked up inside
	 * mAppTitleLayout. The title is both the menu anchor and a click target routed to onClick,
	 * which opens the menu.
	 */
	private void createPopupMenu_vehicles() {
		mTextView_app_title = (TextView) mAppTitleLayout
				.findViewById(R.id.textView_app_title);
		mTextView_app_title.setOnClickListener(MainUI_BatteryMonitor.this);
		mTextView_app_title.setClickable(true);

		mTextView_app_title.setText(R.string.app_name);

		mPopupMenu_vehicles = new PopupMenu(this, mTextView_app_title);

		mVehicleName_listener = new VehicleName_onMenuItemClickListener();
		mPopupMenu_vehicles.setOnMenuItemClickListener(mVehicleName_listener);
	}

	/**
	 * Sets the title to the current vehicle's name, or to the app name when there are no vehicles,
	 * and records in current_vehicle_index the position whose name matches the current vehicle,
	 * case-insensitively. Callers use that index afterwards to simulate a selection.
	 */
	private void refreshPopupMenu_vehicles() {
		this.mPopupMenu_vehicles.getMenu().clear();

		if (App.gArraylist_vehicle_info.size() == 0) {
			this.mTextView_app_title.setText(getString(R.string.app_name));
		} else {
			this.mTextView_app_title.setText(App.gCurrent_vehicle_info
					.getVehicle_name());
		}

		// Each item id is the vehicle's list position, which VehicleName_onMenuItemClickListener
		// uses to index App.gArraylist_vehicle_info.
		int index = 0;
		for (VehicleInfo vehicle_info : App.gArraylist_vehicle_info) {
			String vehicle_name = vehicle_info.getVehicle_name();

			this.mPopupMenu_vehicles.getMenu().add(GROUP_ID, index, 0,
					vehicle_name);

			if (vehicle_name.equalsIgnoreCase(App.gCurrent_vehicle_info
					.getVehicle_name())) {
				mPopupMenu_vehicles.getMenu().getItem(index).setEnabled(false);

				current_vehicle_index = index;
				
				break;
			}

			index++;
		}
	}

	/**
	 * With no vehicles it shows an info dialog asking for a battery to be added. Otherwise it
	 * rebuilds the menu from the full list, item ids again equal to positions, and disables the
	 * current vehicle so it cannot be picked twice.
	 */
	private void showPopupMenu_vehicles() {
		if (App.gArraylist_vehicle_info.size() == 0) {
			if (App.gArraylist_vehicle_info.size() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setCancelable(false);
				builder.setTitle(getResources().getString(
						R.string.dialog_title_info));
				builder.setMessage(getResources().getString(
						R.string.dialog_msg_add_battery));
				builder.setPositiveButton(
						getResources().getString(R.string.dialog_btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} else {
			mPopupMenu_vehicles.getMenu().clear();

			int index = 0;

			for (VehicleInfo vehicle_info : App.gArraylist_vehicle_info) {
				String vehicle_name = vehicle_info.getVehicle_name();

				mPopupMenu_vehicles.getMenu().add(GROUP_ID + 20, index, 0,
						vehicle_name);

				if (vehicle_name.equalsIgnoreCase(App.gCurrent_vehicle_info
						.getVehicle_name())) {
					mPopupMenu_vehicles.getMenu().getItem(index)
							.setEnabled(false);
				}

				index++;
			}

			mPopupMenu_vehicles.show();
		}
	}

	/**
	 * Needs mImgBtn_user_settings from setUpActionBar as the anchor. Items are hidden by position,
	 * so reordering R.menu.main changes which items are hidden.
	 */
	private void createPopupMenu_main() {
		this.mPopupMenu_main = new PopupMenu(this, mImgBtn_user_settings);

		this.mPopupMenu_main.getMenuInflater().inflate(R.menu.main,
				this.mPopupMenu_main.getMenu());
		this.mPopupMenu_main.setOnMenuItemClickListener(this);
		this.mPopupMenu_main.getMenu().getItem(INDEX_MENU_ITEM_CREATE_BARCODE)
				.setVisible(false);
		this.mPopupMenu_main.getMenu().getItem(INDEX_MENU_ITEM_SCAN_GESTURE)
				.setVisible(false);

		registerForContextMenu(mImgBtn_user_settings);

		// Force the popup menu to show item icons.
		try {
			// Reflection on the PopupMenu runtime class: it finds the declared field named mPopup
			// and calls setForceShowIcon(true) on the helper object it holds. Any failure is
			// printed and the menu is shown without icons.
			Field[] fields = mPopupMenu_main.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(mPopupMenu_main);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On disconnect, both dials are reset to 0 and redrawn, besides the warning text and battery
	 * icon.
	 */
	private void setBtStatus(boolean isBtConnected) {
		if (isBtConnected) {
			showBtConnectedWarning();
		} else {
			showBtNotConnectedWarning();

			this.mDialChart_centigrade.setCurrentStatus(0.0f);
			this.mDialChart_fahrenheit.setCurrentStatus(0.0f);

			this.mDialChart_centigrade.invalidate();
			this.mDialChart_fahrenheit.invalidate();
		}
	}

	/**
	 * Clearing the CR2032 URI makes the next coin-cell reading reload its image. The normal
	 * battery image is loaded only if it is not already the one on record, to avoid a reload on
	 * every disconnect event.
	 */
	private void showBtNotConnectedWarning() {
		CURRENT_IMG_BATTERY_CR2032 = null;

		if (CURRENT_IMG_BATTERY_NORMAL == null) {
			CURRENT_IMG_BATTERY_NORMAL = IMAGES_Battery[0];
			imgLoader.displayImage(CURRENT_IMG_BATTERY_NORMAL, new BgViewAware(
					mTextView_volt_icon), options);
		}

		this.mTextView_volt_icon.setText("...");
		this.mTextView_warning.setText(getResources().getString(
				R.string.warning_disconnected));

		// Marks the level unknown, so a later setVoltResult in the no-battery band shows "..."
		// instead of a stale percentage.
		gBatteryLevelValue = BATTERY_LEVEL_VALUE_NONE;
	}

	private void showBtConnectedWarning() {
		this.mTextView_warning.setText("");
	}

	public void setTempResult(int result) {
		// Only -20 to 70 degrees C inclusive are drawn, matching the dial range. Outside it, both
		// dials are hidden and a warning is shown instead, until a reading is back in range.
		if (result > TEMPERATURE_C_MAX) {
			this.mDialChart_centigrade.setVisibility(View.INVISIBLE);
			this.mDialChart_fahrenheit.setVisibility(View.INVISIBLE);

			this.mTextView_temperature_warning.setText(getResources()
					.getString(R.string.warning_temperature_too_high));
			this.mTextView_temperature_warning.setVisibility(View.VISIBLE);
		} else if (result < TEMPERATURE_C_MIN) {
			this.mDialChart_centigrade.setVisibility(View.INVISIBLE);
			this.mDialChart_fahrenheit.setVisibility(View.INVISIBLE);

			this.mTextView_temperature_warning.setText(getResources()
					.getString(R.string.warning_temperature_too_low));
			this.mTextView_temperature_warning.setVisibility(View.VISIBLE);
		} else {
			this.mTextView_temperature_warning.setText("");
			this.mTextView_temperature_warning.setVisibility(View.GONE);
			this.mDialChart_centigrade.setVisibility(View.VISIBLE);
			this.mDialChart_fahrenheit.setVisibility(View.VISIBLE);

			// Fahrenheit is C times 1.8 plus 32, rounded half up to a whole degree. Example: 21
			// gives 37.8 + 32 = 69.8, shown as 70; 25 gives exactly 77.
			int temperature_f = new BigDecimal((float) (result * 1.8 + 32)).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();

			this.mDialChart_centigrade.setCurrentStatus(result);
			this.mDialChart_fahrenheit.setCurrentStatus(temperature_f);

			this.mDialChart_centigrade.invalidate();
			this.mDialChart_fahrenheit.invalidate();
		}
	}

	/**
	 * result must not be null, since it is unboxed in the comparisons. A reading in [0, 5) or at
	 * least 100 shows the coin-cell image and level; any other reading shows the normal battery
	 * image with the value and unit. Every reading is passed on to addVolt at the end, whichever
	 * branch ran.
	 */
	public void setVoltResult(Float result) {
		if (result >= 0 && result < BATTERY_VOLT_NOT_CONNECTED_LOW || result >= 0
				&& result >= BATTERY_VOLT_NOT_CONNECTED_HIGH) {
			CURRENT_IMG_BATTERY_NORMAL = null;
			this.mTextView_warning.setText(getResources().getString(
					R.string.warning_not_connected_with_monitor));

			String percentage = String.valueOf(gBatteryLevelValue) + "%";

			// Level bands: 90 and up uses image 4, 70 to 89 image 3, 50 to 69 image 2, 41 to 49
			// image 1, and 0 to 40 image 0 plus the low-coin-cell warning. -1 shows image 4 with
			// "...", and any other value leaves the icon as it is. Example: level 45 loads image 1
			// and shows "45%".
			if (gBatteryLevelValue >= 70) {
				if (gBatteryLevelValue >= 90) {
					if (CURRENT_IMG_BATTERY_CR2032 == null) {
						CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[4];
						imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
								new BgViewAware(mTextView_volt_icon), options);
					} else if (!CURRENT_IMG_BATTERY_CR2032
							.equalsIgnoreCase(IMAGES_CR2032[4])) {
						CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[4];
						imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
								new BgViewAware(mTextView_volt_icon), options);
					}
				} else {
					if (CURRENT_IMG_BATTERY_CR2032 == null) {
						CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[3];
						imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
								new BgViewAware(mTextView_volt_icon), options);
					} else if (!CURRENT_IMG_BATTERY_CR2032
							.equalsIgnoreCase(IMAGES_CR2032[3])) {
						CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[3];
						imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
								new BgViewAware(mTextView_volt_icon), options);
					}
				}

				this.mTextView_volt_icon.setText(percentage);
			} else if (gBatteryLevelValue >= 50 && gBatteryLevelValue < 70) {
				if (CURRENT_IMG_BATTERY_CR2032 == null) {
					CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[2];
					imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
							new BgViewAware(mTextView_volt_icon), options);
				} else if (!CURRENT_IMG_BATTERY_CR2032
						.equalsIgnoreCase(IMAGES_CR2032[2])) {
					CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[2];
					imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
							new BgViewAware(mTextView_volt_icon), options);
				}

				this.mTextView_volt_icon.setText(percentage);
			} else if (gBatteryLevelValue > 40 && gBatteryLevelValue < 50) {
				if (CURRENT_IMG_BATTERY_CR2032 == null) {
					CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[1];
					imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
							new BgViewAware(mTextView_volt_icon), options);
				} else if (!CURRENT_IMG_BATTERY_CR2032
						.equalsIgnoreCase(IMAGES_CR2032[1])) {
					CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[1];
					imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
							new BgViewAware(mTextView_volt_icon), options);
				}

				this.mTextView_volt_icon.setText(percentage);
			} else if (gBatteryLevelValue >= 0 && gBatteryLevelValue <= 40) {
				if (CURRENT_IMG_BATTERY_CR2032 == null) {
					CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[0];
					imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
							new BgViewAware(mTextView_volt_icon), options);
				} else if (!CURRENT_IMG_BATTERY_CR2032
						.equalsIgnoreCase(IMAGES_CR2032[0])) {
					CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[0];
					imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
							new BgViewAware(mTextView_volt_icon), options);
				}

				this.mTextView_volt_icon.setText(percentage);
				this.mTextView_warning.setText(getResources().getString(
						R.string.warning_cr2032_too_low));
			} else if (gBatteryLevelValue == BATTERY_LEVEL_VALUE_NONE) {
				if (CURRENT_IMG_BATTERY_CR2032 == null) {
					CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[4];
					imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
							new BgViewAware(mTextView_volt_icon), options);
				} else if (!CURRENT_IMG_BATTERY_CR2032
						.equalsIgnoreCase(IMAGES_CR2032[4])) {
					CURRENT_IMG_BATTERY_CR2032 = IMAGES_CR2032[4];
					imgLoader.displayImage(CURRENT_IMG_BATTERY_CR2032,
							new BgViewAware(mTextView_volt_icon), options);
				}

				this.mTextView_volt_icon.setText("...");
			}
		} else {
			this.mTextView_warning.setText(null);
			CURRENT_IMG_BATTERY_CR2032 = null;

			// In this branch the normal image is reloaded on every call, and the CR2032 URI is
			// cleared so a later no-battery reading picks its coin-cell image again.
			CURRENT_IMG_BATTERY_NORMAL = IMAGES_Battery[0];
			imgLoader.displayImage(CURRENT_IMG_BATTERY_NORMAL, new BgViewAware(
					mTextView_volt_icon), options);

			String volt_display = Float.toString(result) + " "
					+ getResources().getString(R.string.voltage_unit);

			this.mTextView_volt_icon.setText(volt_display);
		}

		this.addVolt(result);
	}

	/**
	 * Records a valid battery voltage reading and checks the warning limits
	 * every VOLT_RECORD_TIMES_PER_MINUTE readings.
	 * 
	 * @param volt
	 */
	private void addVolt(Float volt) {
		// Readings at or below 5 V or at or above 100 V are not stored, so the no-battery values
		// never count toward the voltage warnings.
		if (volt > BATTERY_VOLT_NOT_CONNECTED_LOW
				&& volt < BATTERY_VOLT_NOT_CONNECTED_HIGH) {
			// new BigDecimal(float) holds the exact binary value, and HALF_UP to one decimal then
			// gives, for example, 12.46f becoming 12.5 and 12.44f becoming 12.4.
			BigDecimal bg = new BigDecimal(volt);
			volt = bg.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			this.arrayList_volt.add(volt);

			// True when the size is a positive multiple of 30: checks run at 30, 60, 90 readings.
			// The size-1 test never matters, because 1 is not a multiple of 30.
			if (this.arrayList_volt.size() != 1
					&& this.arrayList_volt.size() % VOLT_RECORD_TIMES_PER_MINUTE == 0) {
				this.chk2SendWarningVoltage();
			}
		}
	}

	/**
	 * Sends a warning when the last readings all stay beyond the warning
	 * voltage limit.
	 */
	private void chk2SendWarningVoltage() {

		// Only when warnings are enabled for the current vehicle (value 1).
		// App.gCurrent_vehicle_info must be set by then, or this line throws.
		if (App.gCurrent_vehicle_info.getWarning_enable() == 1) {
			String str_low_volt_limit = App.gCurrent_vehicle_info
					.getLow_voltage_limit();
			String str_critical_volt_limit = App.gCurrent_vehicle_info
					.getCritical_voltage_limit();

			// The critical limit is checked only when the low limit is empty or missing, so a
			// vehicle with both set is checked against the low limit alone.
			if (str_low_volt_limit != null && str_low_volt_limit.length() > 0) {

				float low_volt_limit = Float.valueOf(str_low_volt_limit);

				// Walks the last 10 readings from newest to oldest and stops at the first one
				// above the limit. The warning is sent only when the walk reaches the oldest of
				// the 10, that is, all 10 are at or below the limit. Example: at size 30,
				// positions 29 down to 20 are checked.
				for (int i = this.arrayList_volt.size() - 1; i >= this.arrayList_volt
						.size() - VOLT_RECORD_TIMES_PER_MINUTE / 3; i--) {
					if (this.arrayList_volt.get(i) > low_volt_limit)
						break;
					else {
						if (i == this.arrayList_volt.size()
								- VOLT_RECORD_TIMES_PER_MINUTE / 3) {
							// On API 23 and up the warning is sent only if
							// checkAndRequestRuntimePermissions returns true; otherwise that call
							// is left to request the permissions and this check sends nothing.
							if (App.getSDKVersion() > 22) {
								if (App.checkAndRequestRuntimePermissions(this)) {
									App.sendWarningNew(App.TYPE_WARNING_LOW_VOLTAGE);
								}
							} else {
								App.sendWarningNew(App.TYPE_WARNING_LOW_VOLTAGE);
							}
						}
					}
				}

			} else {
				if (str_critical_volt_limit != null
						&& str_critical_volt_limit.length() > 0) {
					float critical_volt_limit = Float
							.valueOf(str_critical_volt_limit);

					// Same 10-reading window as above, but it stops at the first reading below the
					// critical limit, so the warning goes out only when none of the last 10 is
					// below it.
					for (int i = this.arrayList_volt.size() - 1; i >= this.arrayList_volt
							.size() - VOLT_RECORD_TIMES_PER_MINUTE / 3; i--) {
						if (this.arrayList_volt.get(i) < critical_volt_limit)
							break;
						else {
							if (i == this.arrayList_volt.size()
									- VOLT_RECORD_TIMES_PER_MINUTE / 3) {
								if (App.getSDKVersion() > 22) {
									if (App.checkAndRequestRuntimePermissions(this)) {
										App.sendWarningNew(App.TYPE_WARNING_CRITICAL_VOLTAGE);
									}
								} else {
									App.sendWarningNew(App.TYPE_WARNING_CRITICAL_VOLTAGE);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param flag
	 */
	public void setConnectionStatus(boolean flag) {

	}

	/**
	 * Starts a BLE scan for the current vehicle's device after a short delay. On API 23 and up it
	 * first checks GPS and adds BleService's extra delay; when a device is already connected it
	 * disconnects, closes, and waits a further 1500 ms before scanning.
	 */
	public void connectBatteryMonitor() {
		// Milliseconds for postDelayed. Example: connected on API 21 gives 8 + 1500 = 1508 ms.
		int delay_time = 8;

		// Android 6.0+
		if (App.getSDKVersion() >= 23) {
			checkGpsEnabled(this);

			delay_time += BleService.DELAY_TIME_FOR_ANDROID_N_OR_ABOVE;
		}

		if (App.gIsDeviceConnected) {
			delay_time += 1500;
			App.gBleService.disconnect();
			App.gBleService.close();

			// The scan runs on App.gMainHandler after the delay, so it starts only after the
			// disconnect and close above have been issued.
			App.gMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					App.gBleService
							.setScanType(BleService.SCAN_TYPE_FOR_CONNECT);
					App.gBleService.startBleScan(App.gMainHandler, true, true);
				}
			}, delay_time);
		} else {
			App.gMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					App.gBleService
							.setScanType(BleService.SCAN_TYPE_FOR_CONNECT);
					App.gBleService.startBleScan(App.gMainHandler, true, true);
				}
			}, delay_time);
		}
	}

	/**
	 * Replaces the action bar content with an AppTitleLayout and wires its two image buttons to
	 * onClick. Must run before both popup menus are created, as they anchor on views found here.
	 */
	private void setUpActionBar() {
		mAppTitleLayout = new AppTitleLayout(this, null);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(mAppTitleLayout);
		}

		this.mImgBtn_vehicle_names_arrow = (ImageButton) mAppTitleLayout
				.findViewById(R.id.imageBtn_triangle);
		this.mImgBtn_vehicle_names_arrow.setVisibility(View.VISIBLE);
		this.mImgBtn_vehicle_names_arrow.setOnClickListener(this);

		this.mImgBtn_user_settings = (ImageButton) mAppTitleLayout
				.findViewById(R.id.imageBtn_user_settings);
		this.mImgBtn_user_settings.setVisibility(View.VISIBLE);
		this.mImgBtn_user_settings.setOnClickListener(this);
	}

	/**
	 * Flashes the Bluetooth icon.
	 * 
	 * @param flag
	 */
	private void startBtIconAnimation(boolean flag) {
		// true swaps in the connected icon and starts a 200 ms fade between 10% and full alpha
		// that repeats in reverse forever; false stops it with clearAnimation.
		if (flag == true) {
			this.mImgBtn_vehicle_names_arrow
					.setImageDrawable(ContextCompat.getDrawable(this,
							R.drawable.bt_connected));

			if (mAlphaAnimation_flashBtIcon == null) {
				mAlphaAnimation_flashBtIcon = new AlphaAnimation(0.1f, 1.0f);
				mAlphaAnimation_flashBtIcon.setDuration(200);
				mAlphaAnimation_flashBtIcon.setRepeatCount(Animation.INFINITE);
				mAlphaAnimation_flashBtIcon.setRepeatMode(Animation.REVERSE);
				mAlphaAnimation_flashBtIcon
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// When the animation ends while no device is connected, the
								// connected drawable is put back on the button.
								if (App.gIsDeviceConnected == false) {
									mImgBtn_vehicle_names_arrow
											.setImageDrawable(ContextCompat
													.getDrawable(
															MainUI_BatteryMonitor.this,
															R.drawable.bt_connected));
								}
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
			}

			this.mImgBtn_vehicle_names_arrow
					.startAnimation(mAlphaAnimation_flashBtIcon);
		} else {
			this.mImgBtn_vehicle_names_arrow.clearAnimation();
		}
	}

	/**
	 * Highlights the chosen unit button and shows only that unit's dial frame. Both dials keep
	 * getting updated by setTempResult whichever frame is visible.
	 */
	private void setTempUnitC_UI(boolean isC) {
		if (isC) {
			this.mTextViewBtn_C
					.setBackgroundResource(R.color.btn_pressed_bg_color);
			this.mTextViewBtn_C.setTextColor(ContextCompat.getColor(this,
					R.color.app_bg_color));

			this.mTextViewBtn_F
					.setBackgroundResource(R.color.btn_normal_bg_color);
			this.mTextViewBtn_F.setTextColor(ContextCompat.getColor(this,
					R.color.light_gray));

			this.mFrameLayout_centigrade.setVisibility(View.VISIBLE);
			this.mFrameLayout_fahrenheit.setVisibility(View.GONE);
		} else {
			this.mTextViewBtn_C
					.setBackgroundResource(R.color.btn_normal_bg_color);
			this.mTextViewBtn_C.setTextColor(ContextCompat.getColor(this,
					R.color.light_gray));

			this.mTextViewBtn_F
					.setBackgroundResource(R.color.btn_pressed_bg_color);
			this.mTextViewBtn_F.setTextColor(ContextCompat.getColor(this,
					R.color.app_bg_color));

			this.mFrameLayout_centigrade.setVisibility(View.GONE);
			this.mFrameLayout_fahrenheit.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Order matters: image options before any image load, the action bar before the menus that
	 * anchor on its views, and all views found before the vehicle restore, which calls
	 * refreshPopupMenu_vehicles.
	 */
	private void init() {
		// Android 6.0+
		if (App.getSDKVersion() >= 23) {
			checkGpsEnabled(this);

			App.checkAndRequestRuntimePermissions(this);
		}

		this.initUIL_options();

		this.setUpActionBar();

		this.createPopupMenu_main();

		this.createPopupMenu_vehicles();

		this.mTextView_volt_icon = (TextView) this
				.findViewById(R.id.textView_voltage_icon);
		this.mTextView_volt_icon.setText("...");

		this.mTextView_warning = (TextView) this
				.findViewById(R.id.textView_voltage_warning);

		this.mTextViewBtn_C = (TextView) this.findViewById(R.id.textViewBtn_C);
		this.mTextViewBtn_C.setClickable(true);
		this.mTextViewBtn_C.setOnClickListener(this);

		this.mTextViewBtn_F = (TextView) this.findViewById(R.id.textViewBtn_F);
		this.mTextViewBtn_F.setClickable(true);
		this.mTextViewBtn_F.setOnClickListener(this);

		this.mFrameLayout_centigrade = (FrameLayout) this
				.findViewById(R.id.frameLayout_temperature_dialchart_centigrade);
		this.mDialChart_centigrade = new DialChart_temperature_C(this);
		mFrameLayout_centigrade.addView(mDialChart_centigrade);

		this.mFrameLayout_fahrenheit = (FrameLayout) this
				.findViewById(R.id.frameLayout_temperature_dialchart_fahrenheit);
		this.mDialChart_fahrenheit = new DialChart_temperature_F(this);
		mFrameLayout_fahrenheit.addView(mDialChart_fahrenheit);

		this.mTextView_temperature_warning = (TextView) this
				.findViewById(R.id.textView_temperature_warning);

		/** restore the last selected vehicle **/
		if (App.gArraylist_vehicle_info.size() > 0) {
			// The saved id is written by VehicleName_onMenuItemClickListener whenever a vehicle is
			// picked; -1 means none has been saved yet.
			int last_vehicle_id = App.gSharedPreferences.getInt(
					App.KEY_LAST_VEHICLE_ID, -1);

			int index = 0;

			if (last_vehicle_id != -1) {
				// An id that no vehicle has any more (a deleted one) falls back to the first.
				App.gCurrent_vehicle_info = App.gArraylist_vehicle_info.get(0);
				for (VehicleInfo vehicle_info : App.gArraylist_vehicle_info) {
					if (vehicle_info.getId() == last_vehicle_id) {
						current_vehicle_index = index;

						App.gCurrent_vehicle_info = vehicle_info;

						break;
					}

					index++;
				}
			} else {
				App.gCurrent_vehicle_info = App.gArraylist_vehicle_info.get(0);
			}

			// Rebuilding the menu also sets current_vehicle_index to the restored vehicle's
			// position, so onServiceConnected can reconnect to it even when the loop above found
			// no match.
			this.refreshPopupMenu_vehicles();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		App.keepScreenOn(this, true);

		// Binding is asynchronous; mConnection_ble is called back on the main thread after
		// onCreate returns, so init has already built the menus it uses.
		this.bindService(App.gIntent_ble, mConnection_ble, Context.BIND_AUTO_CREATE);

		// Registers this activity with the app's main handler, which is also where
		// connectBatteryMonitor posts its delayed scan.
		App.gMainHandler.setmMainUI_act(this);

		this.init();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case INDEX_MENU_ITEM_Add_VEHICLE:

			return true;

		default:
			return false;
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms close the screen. The first press sets the flag and shows a
		// toast; the delayed Runnable clears the flag again.
		if (this.doubleBackToExitPressedOnce) {
			this.finish();
		}
		this.doubleBackToExitPressedOnce = true;

		Toast.makeText(this,
				getResources().getString(R.string.twice_on_back_to_quit),
				Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		// unbindService throws IllegalArgumentException if the connection is not bound, which is
		// caught and ignored so App.quitApp still runs.
		try {
			if (mConnection_ble != null) {
				this.unbindService(mConnection_ble);
			}
		} catch (IllegalArgumentException e) {
		}

		App.quitApp(this);

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView_app_title:
			this.showPopupMenu_vehicles();
			break;
		case R.id.imageBtn_triangle:
			// The arrow button forwards to the title's click, so both open the same vehicle menu.
			this.mTextView_app_title.performClick();
			break;
		case R.id.imageBtn_user_settings:
			this.mPopupMenu_main.show();
			break;
		case R.id.textViewBtn_C:
			this.setTempUnitC_UI(true);
			break;
		case R.id.textViewBtn_F:
			this.setTempUnitC_UI(false);
			break;
		}
	}

	/**
	 * Matches names from App.gArrayList_vehicle_names by position against the menu items, so the
	 * menu must hold at least as many items as that list. It enables every item and then disables
	 * the one whose name equals the title text, case-insensitively.
	 */
	private void disableCurrentVehicleNameMenuItem() {
		for (int i = 0; i < App.gArrayList_vehicle_names.size(); i++) {
			String vehicle_name = App.gArrayList_vehicle_names.get(i);

			this.mPopupMenu_vehicles.getMenu().getItem(i).setEnabled(true);

			if (vehicle_name.equalsIgnoreCase(this.mTextView_app_title.getText()
					.toString())) {
				this.mPopupMenu_vehicles.getMenu().getItem(i).setEnabled(false);
			}
		}
	}

	private void startAboutActivity() {
		Intent intent = new Intent();

		intent.setClass(this, AboutActivity.class);

		startActivity(intent);
	}

	/**
	 * Event Handling for Individual menu item selected Identify single menu
	 * item by it's id
	 * */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Handles the main popup menu. Request code 10011 opens SettingActivity to add a vehicle,
		// and 10012 opens it for settings, which needs at least one vehicle; onActivityResult
		// dispatches on these codes.
		switch (item.getItemId()) {

		case R.id.action_about:
			this.startAboutActivity();

			break;

		case R.id.action_add_vehicle:
			this.startSettingActivity(10011);
			break;

		case R.id.action_settings:
			if (App.gArraylist_vehicle_info.size() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setCancelable(false);
				builder.setTitle(getResources().getString(
						R.string.dialog_title_info));
				builder.setMessage(getResources().getString(
						R.string.dialog_msg_add_battery));
				builder.setPositiveButton(
						getResources().getString(R.string.dialog_btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				this.startSettingActivity(10012);
			}

			break;
		}

		return true;
	}

	private void startSettingActivity(int request_code) {
		Intent intent = new Intent();

		intent.setClass(this, SettingActivity.class);

		this.startActivityForResult(intent, request_code);
	}

	@Override
	public void startActivityForResult(Intent intent, int request_code) {
		// Every activity started for a result from here carries its request code as the
		// "request_code" extra, so the launched screen can tell which action opened it.
		intent.putExtra("request_code", request_code);

		super.startActivityForResult(intent, request_code);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Permissions that do not appear in the results keep the default of granted in the map
		// below. When the results are empty, as with an interrupted request, nothing happens.
		switch (requestCode) {
		case App.REQUEST_RUNTIME_PERMISSIONS:

			Map<String, Integer> perms = new HashMap<String, Integer>();
			perms.put(android.Manifest.permission.SEND_SMS,
					PackageManager.PERMISSION_GRANTED);
			perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION,
					PackageManager.PERMISSION_GRANTED);

			if (grantResults.length > 0) {
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);

				if (perms.get(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				} else {
					// With no rationale to show for either permission only a toast is shown.
					// Otherwise a dialog lets OK request the permissions again and Cancel close
					// this activity.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							this, android.Manifest.permission.SEND_SMS)
							&& !ActivityCompat
									.shouldShowRequestPermissionRationale(
											this,
											android.Manifest.permission.ACCESS_FINE_LOCATION)) {
						Toast.makeText(
								this,
								getResources().getString(
										R.string.permission_dialog_toast),
								Toast.LENGTH_LONG).show();
					} else {
						this.showDialogOK(
								getResources().getString(
										R.string.permission_dialog_content),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											App.checkAndRequestRuntimePermissions(MainUI_BatteryMonitor.this);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											MainUI_BatteryMonitor.this.finish();

											break;
										}
									}
								});
					}
				}
			}

			break;
		}
	}

	private void showDialogOK(String message,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.dialog_btn_ok),
						okListener)
				.setNegativeButton(
						getResources().getString(R.string.dialog_btn_cancel),
						okListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on request code (10011 add, 10012 settings) and the result code
		// SettingActivity returns. Branches that rebuild the menu first refresh
		// current_vehicle_index, then simulate a click on that item to reconnect.
		if (requestCode == 10011
				&& resultCode == 10021) {

			this.refreshPopupMenu_vehicles();

			this.mVehicleName_listener.onMenuItemClick(this.mPopupMenu_vehicles
					.getMenu().getItem(this.current_vehicle_index));
		} else if (requestCode == 10011
				&& resultCode == 10022) {

		} else if (requestCode == 10012
				&& resultCode == 10023) {
			// After 10023 it reconnects when no device is recorded, or when the recorded device's
			// address differs from the current vehicle's paired MAC, compared case-insensitively.
			this.refreshPopupMenu_vehicles();

			if (BleService.BLE_DEVICE == null) {
				this.mVehicleName_listener
						.onMenuItemClick(this.mPopupMenu_vehicles.getMenu()
								.getItem(this.current_vehicle_index));
			} else if (!BleService.BLE_DEVICE.getAddress().equalsIgnoreCase(
					App.gCurrent_vehicle_info.getPaired_device_mac())) {
				this.mVehicleName_listener
						.onMenuItemClick(this.mPopupMenu_vehicles.getMenu()
								.getItem(this.current_vehicle_index));
			}
		} else if (requestCode == 10012
				&& resultCode == 10024) {

			// After 10024 it reconnects only when no device is recorded; the menu is not rebuilt.
			if (BleService.BLE_DEVICE == null) {
				this.mVehicleName_listener
						.onMenuItemClick(this.mPopupMenu_vehicles.getMenu()
								.getItem(this.current_vehicle_index));
			}
		} else if (requestCode == 10012
				&& resultCode == 10025) {

			this.refreshPopupMenu_vehicles();

			// After 10025 with an empty list, the selection, device and current vehicle are
			// cleared and the BLE link is closed. With vehicles left, the first one becomes
			// current and is connected.
			if (App.gArraylist_vehicle_info.size() == 0) {
				this.current_vehicle_index = -1;

				BleService.BLE_DEVICE = null;
				App.gCurrent_vehicle_info = null;

				App.gBleService.disconnect();
				App.gBleService.close();
			} else {
				App.gCurrent_vehicle_info = App.gArraylist_vehicle_info.get(0);

				this.current_vehicle_index = 0;

				this.mVehicleName_listener
						.onMenuItemClick(this.mPopupMenu_vehicles.getMenu()
								.getItem(this.current_vehicle_index));
			}
		} else if (requestCode == BleService.REQUEST_CODE_ENABLE_BLUETOOTH
				&& resultCode == Activity.RESULT_CANCELED) {
			// A refusal to turn on Bluetooth that comes back under
			// BleService.REQUEST_CODE_ENABLE_BLUETOOTH shows a toast and closes the activity.
			Toast.makeText(this,
					getResources().getString(R.string.toast_pls_enable_bt),
					Toast.LENGTH_LONG).show();

			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Publishes the service in App.gBleService and installs mDCServiceCb before calling
	 * initializeBT. If BLE is supported, Bluetooth is on and a vehicle is selected, it reconnects
	 * through the same path as a menu pick.
	 */
	private ServiceConnection mConnection_ble = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BleService.LocalBinder binder = (BleService.LocalBinder) service;

			App.gBleService = binder.getService();
			App.gBleService.setBleServiceCallback(mDCServiceCb);

			// init Bluetooth
			App.gBleService.initializeBT();

			if (App.gBleService.isBleSupported()) {
				if (App.gBleService.isBtEnabled()) {
					if (current_vehicle_index > -1) {
						mVehicleName_listener
								.onMenuItemClick(mPopupMenu_vehicles.getMenu()
										.getItem(current_vehicle_index));
					}
				} else {
					// Bluetooth is off, so it asks the service to enable it from this activity;
					// the outcome is handled in onActivityResult.
					App.gBleService.enableBt(MainUI_BatteryMonitor.this);
				}
			} else {
				Toast.makeText(
						App.getApplication(),
						App.getApplication().getResources()
								.getString(R.string.toast_not_support_ble),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			App.gBleService = null;
		}
	};

	private DCServiceCb mDCServiceCb = new DCServiceCb();

	/**
	 * Only setConnectionStatue acts here: it moves the status change onto the UI thread with
	 * runOnUiThread, because setBtStatus touches views. The other callbacks are left empty.
	 */
	private class DCServiceCb implements BleService.BleServiceCallback {

		@Override
		public void setBtIcon(boolean connected) {
		}

		@Override
		public void flashBtIcon(boolean enable) {
		}

		@Override
		public void notifyConnectedGATT() {
		}

		@Override
		public void notifyDisconnectedGATT() {
		}

		@Override
		public void displayGATTServices() {
		}

		@Override
		public void displayData(String data) {
		}

		@Override
		public void displayRssi(int rssi) {
		}

		@Override
		public void setConnectionStatue(final boolean isConnected) {
			MainUI_BatteryMonitor.this.runOnUiThread(new Runnable() {
				public void run() {
					setBtStatus(isConnected);
				}
			});
		}
	}

	/**
	 * Handles both real picks and the simulated ones from onActivityResult and onServiceConnected.
	 * The item id is the list position and must be in range for App.gArraylist_vehicle_info.
	 */
	private class VehicleName_onMenuItemClickListener implements
			PopupMenu.OnMenuItemClickListener {
		public VehicleName_onMenuItemClickListener() {
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int itemID = item.getItemId();

			MainUI_BatteryMonitor.this.current_vehicle_index = itemID;

			App.gCurrent_vehicle_info = App.gArraylist_vehicle_info
					.get(itemID);

			mTextView_app_title.setText(App.gCurrent_vehicle_info
					.getVehicle_name());

			// Saves the vehicle id so init can restore this vehicle on the next launch.
			if (App.gCurrent_vehicle_info != null) {
				// last connected device
				App.gSharedPreferences
						.edit()
						.putInt(App.KEY_LAST_VEHICLE_ID,
								App.gCurrent_vehicle_info.getId()).apply();
			}

			// Clearing the recorded device and name before connectBatteryMonitor keeps a later
			// scan from taking the previous vehicle's device as the current one.
			BleService.BLE_DEVICE = null;
			BleService.CURRENT_DEVICE_NAME = "";

			connectBatteryMonitor();

			return true;
		}
	}

}
