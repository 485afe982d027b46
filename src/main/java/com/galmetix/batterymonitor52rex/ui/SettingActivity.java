/*
 * Builds a pager of one or two fragments, chosen by request code, and registers itself with the
 * main handler while alive. Scan results from the handler reach the battery page through
 * Listener_battery_setting. Back saves. For 10011, a new row is inserted once the battery page's
 * input passes, and the current vehicle becomes the newest row. Otherwise, a yes/no dialog chooses
 * between updating the current vehicle (10023) and leaving without saving (10024). Nothing in this
 * class assigns mVehicleInfo, so for 10011 it must hold the new vehicle before back is pressed.
 */
package com.galmetix.batterymonitor52rex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.galmetix.batterymonitor52rex.R;
import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;

import java.util.ArrayList;

/**
 * Adds a battery (request 10011: the battery page alone) or edits the current one (10012: the
 * battery and warning pages). Leaving the screen saves, and the result tells MainUI what happened.
 */
public class SettingActivity extends FragmentActivity {

	/**
	 * Implemented by the battery page; the activity reaches that page only through this interface.
	 */
	public interface Listener_battery_setting {
		boolean chkInput();

		boolean chkInput_mod();

		void writeSetting();

		void addDevice2List(String mac);

		void finishScanning();
	}

	/**
	 * DialogPicker's values for a cancelled pick.
	 */
	static final int PICKER_CANCELLED_TEMPERATURE = 999;
	static final int PICKER_CANCELLED_DAYS = -1;

	/**
	 * Public and static, so it is read without a reference to this activity; each onCreate
	 * overwrites it.
	 */
	public static int requestCode;
	public static VehicleInfo mVehicleInfo;

	private Listener_battery_setting mListener_battery_setting;
	private WarningMsgSettingFragment mWarningMsgSettingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_setting);

		// 0 when the extra is missing. Any code but 10012 shows only the battery page, and any
		// code but 10011 takes the confirm dialog on back.
		requestCode = getIntent().getIntExtra("request_code", 0);

		final ArrayList<Fragment> pages = new ArrayList<Fragment>();
		BatterySettingFragment batterySettingFragment = new BatterySettingFragment();
		mListener_battery_setting = batterySettingFragment;
		pages.add(batterySettingFragment);

		if (requestCode == 10012) {
			mWarningMsgSettingFragment = new WarningMsgSettingFragment();
			pages.add(mWarningMsgSettingFragment);
		}

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		// The list holds the same fragment instances the activity keeps references to, so calls
		// through those references reach the pages on screen.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages.get(position);
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Position 0 is the battery page; the warning title appears only when 10012 adds
				// the second page.
				return getString(position == 0 ? R.string.tab_battery_setting
						: R.string.tab_warning_msg_setting);
			}
		});

		// Cleared in onDestroy, so the handler stops forwarding scan results once this activity is
		// gone.
		App.gMainHandler.setmSettingAct(this);
	}

	@Override
	protected void onDestroy() {
		App.gMainHandler.setmSettingAct(null);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (requestCode == 10011) {
			// chkInput shows its own dialog when the input is not complete.
			if (mListener_battery_setting.chkInput()) {
				// Order matters here: insert first, then writeSetting, then reload the shared list
				// so the new row appears there with its database id.
				App.gDbOperator.insertVehicleInfo(mVehicleInfo);
				mListener_battery_setting.writeSetting();
				App.refresh_gArrayList_vehicle_info();
				// The new vehicle is taken to be the last element, which holds only when the
				// reload lists rows in id order.
				App.gCurrent_vehicle_info = App.gArraylist_vehicle_info
						.get(App.gArraylist_vehicle_info.size() - 1);

				setResult(10021);
				finish();
			}
		} else {
			showDialog_updateSettings();
		}
	}

	private void showDialog_updateSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so back and outside taps cannot dismiss it; one of the two buttons must
		// be chosen.
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.dialog_title_info));
		builder.setMessage(getResources().getString(
				R.string.dialog_msg_confirm_to_update_settings));

		builder.setPositiveButton(getResources().getString(R.string.dialog_btn_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// chkInput_mod writes the battery page into the current vehicle, or
						// toasts what is missing and keeps the user here.
						if (mListener_battery_setting.chkInput_mod()) {
							// The warning page is written into the same object after the battery
							// page has passed its check, and then the whole row is saved.
							mWarningMsgSettingFragment.writeSetting(App.gCurrent_vehicle_info);
							App.gDbOperator.updateVehicleInfo(App.gCurrent_vehicle_info);
							App.refresh_gArrayList_vehicle_info();

							setResult(10023);
							finish();
						}
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.dialog_btn_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(10024);
						finish();
					}
				});

		builder.create().show();
	}

	public void checkGpsEnabled() {
		MainUI_BatteryMonitor.checkGpsEnabled(this);
	}

	public void addDevice2List(String mac) {
		mListener_battery_setting.addDevice2List(mac);
	}

	public void finishScanning() {
		mListener_battery_setting.finishScanning();
	}

	public void setLowTempLimit_FragmentWarningSetting(boolean isCentigrade, int value) {
		// A cancelled pick arrives as PICKER_CANCELLED_TEMPERATURE and leaves the shown limit
		// unchanged.
		if (value != PICKER_CANCELLED_TEMPERATURE) {
			mWarningMsgSettingFragment.setLowTempLimit(isCentigrade, value);
		}
	}

	public void setHighTempLimit_FragmentWarningSetting(boolean isCentigrade, int value) {
		if (value != PICKER_CANCELLED_TEMPERATURE) {
			mWarningMsgSettingFragment.setHighTempLimit(isCentigrade, value);
		}
	}

	public void setBatteryLifeRemaining_FragmentWarningSetting(int day) {
		// A cancelled pick arrives as PICKER_CANCELLED_DAYS and leaves the shown days unchanged.
		if (day != PICKER_CANCELLED_DAYS) {
			mWarningMsgSettingFragment.setBatteryLifeRemaining(day);
		}
	}
}
