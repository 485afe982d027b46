/*
 * Loads every warning field of App.gCurrent_vehicle_info into the views when the view is created
 * and copies them back only when SettingActivity calls writeSetting; nothing is saved while the
 * user types. The on/off switch is an image button whose state lives in warning_enable, not in the
 * view. Tapping a temperature or days field opens a DialogPicker. The chosen value comes back
 * through SettingActivity into setLowTempLimit, setHighTempLimit or setBatteryLifeRemaining, which
 * change only the shown text. writeSetting reads the views, so it needs onCreateView to have run
 * first.
 */
package com.galmetix.batterymonitor52rex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galmetix.batterymonitor52rex.R;
import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;

/**
 * Shows and edits the current vehicle's warning settings. The temperature limits and the battery
 * life remaining are picked with DialogPicker, whose results come back through SettingActivity.
 */
public class WarningMsgSettingFragment extends Fragment implements View.OnClickListener {
	private ImageButton mImgBtn_warning_enable_switch;
	private EditText mEditText_low_voltage_limit;
	private EditText mEditText_critical_voltage_limit;
	private TextView mTextView_low_temp_limit;
	private TextView mTextView_high_temp_limit;
	private TextView mTextView_battery_life_remaining;
	private EditText mEditText_send_to_num1;
	private EditText mEditText_send_to_num2;
	private EditText mEditText_send_email_account;
	private EditText mEditText_send_email_pwd;
	private EditText mEditText_mail_reception1;
	private EditText mEditText_mail_reception2;

	/**
	 * Mirrors the switch image: 1 is on and anything else is off. writeSetting saves this field,
	 * not the image.
	 */
	private int warning_enable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_warning_msg_setting, container, false);

		mImgBtn_warning_enable_switch = (ImageButton) view
				.findViewById(R.id.imgBtn_warning_enable_switch);
		mEditText_low_voltage_limit = (EditText) view
				.findViewById(R.id.editText_warning_setting_low_voltage_limit);
		mEditText_critical_voltage_limit = (EditText) view
				.findViewById(R.id.editText_warning_setting_critical_voltage_limit);
		mTextView_low_temp_limit = (TextView) view
				.findViewById(R.id.textView_warning_setting_low_temp_limit);
		mTextView_high_temp_limit = (TextView) view
				.findViewById(R.id.textView_warning_setting_high_temp_limit);
		mTextView_battery_life_remaining = (TextView) view
				.findViewById(R.id.textView_warning_setting_battery_life_remaining);
		mEditText_send_to_num1 = (EditText) view.findViewById(R.id.editText_warning_setting_send_to_num1);
		mEditText_send_to_num2 = (EditText) view.findViewById(R.id.editText_warning_setting_send_to_num2);
		mEditText_send_email_account = (EditText) view
				.findViewById(R.id.editText_warning_setting_send_email_account);
		mEditText_send_email_pwd = (EditText) view
				.findViewById(R.id.editText_warning_setting_send_email_pwd);
		mEditText_mail_reception1 = (EditText) view
				.findViewById(R.id.editText_warning_setting_mail_reception1);
		mEditText_mail_reception2 = (EditText) view
				.findViewById(R.id.editText_warning_setting_mail_reception2);

		mImgBtn_warning_enable_switch.setOnClickListener(this);
		mTextView_low_temp_limit.setOnClickListener(this);
		mTextView_high_temp_limit.setOnClickListener(this);
		mTextView_battery_life_remaining.setOnClickListener(this);

		// Reads the shared current vehicle directly, so it must be set before this page is
		// created; a null field shows as empty text.
		VehicleInfo vehicle = App.gCurrent_vehicle_info;
		// Goes through setWarningEnable so the field and the image start in step.
		setWarningEnable(vehicle.getWarning_enable());
		mEditText_low_voltage_limit.setText(vehicle.getLow_voltage_limit());
		mEditText_critical_voltage_limit.setText(vehicle.getCritical_voltage_limit());
		mTextView_low_temp_limit.setText(vehicle.getLow_temperature_limit());
		mTextView_high_temp_limit.setText(vehicle.getHigh_temperature_limit());
		mTextView_battery_life_remaining.setText(vehicle.getBattery_life_remaining());
		mEditText_send_to_num1.setText(vehicle.getMobile_number_1());
		mEditText_send_to_num2.setText(vehicle.getMobile_number_2());
		mEditText_send_email_account.setText(vehicle.getMailbox_account());
		mEditText_send_email_pwd.setText(vehicle.getMailbox_pwd());
		mEditText_mail_reception1.setText(vehicle.getMailbox_addr_1());
		mEditText_mail_reception2.setText(vehicle.getMailbox_addr_2());

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtn_warning_enable_switch:
			// Toggle: 1 becomes 0, and any other value, including 0, becomes 1.
			setWarningEnable(warning_enable == 1 ? 0 : 1);
			break;
		case R.id.textView_warning_setting_low_temp_limit:
			showDialogPicker(DialogPicker.DIALOG_TYPE_WARNING_LOW_TEMPERATURE_LIMIT);
			break;
		case R.id.textView_warning_setting_high_temp_limit:
			showDialogPicker(DialogPicker.DIALOG_TYPE_WARNING_HIGH_TEMPERATURE_LIMIT);
			break;
		case R.id.textView_warning_setting_battery_life_remaining:
			showDialogPicker(DialogPicker.DIALOG_TYPE_WARNING_BATTERY_LIFE_REMAINING);
			break;
		}
	}

	private void setWarningEnable(int enable) {
		warning_enable = enable;
		mImgBtn_warning_enable_switch.setImageResource(enable == 1 ? R.drawable.switch_on
				: R.drawable.switch_off);
	}

	private void showDialogPicker(int dialogType) {
		Bundle args = new Bundle();
		args.putInt(DialogPicker.KEY_DIALOG_TYPE, dialogType);

		DialogPicker picker = new DialogPicker();
		picker.setArguments(args);
		// getFragmentManager is the framework manager, separate from the support manager that
		// holds this page. The tag is the picker's class name.
		picker.show(getActivity().getFragmentManager(), DialogPicker.class.getSimpleName());
	}

	public void setLowTempLimit(boolean isCentigrade, int value) {
		// Builds the stored text form: true and 45 give 45 followed by C_TEMP_UNIT. writeSetting
		// later saves this text exactly as shown.
		mTextView_low_temp_limit.setText(value + (isCentigrade ? App.C_TEMP_UNIT : App.F_TEMP_UNIT));
	}

	public void setHighTempLimit(boolean isCentigrade, int value) {
		mTextView_high_temp_limit.setText(value + (isCentigrade ? App.C_TEMP_UNIT : App.F_TEMP_UNIT));
	}

	public void setBatteryLifeRemaining(int day) {
		// A bare number with no unit: 30 gives "30".
		mTextView_battery_life_remaining.setText(String.valueOf(day));
	}

	/**
	 * Writes what the page shows into the vehicle.
	 */
	public void writeSetting(VehicleInfo vehicle) {
		vehicle.setWarning_enable(warning_enable);
		// Typed number and address fields are trimmed before saving, so stray spaces around them
		// are dropped.
		vehicle.setLow_voltage_limit(mEditText_low_voltage_limit.getText().toString().trim());
		vehicle.setCritical_voltage_limit(mEditText_critical_voltage_limit.getText().toString().trim());
		// Picker-set texts are saved as shown, unit included, without trimming.
		vehicle.setLow_temperature_limit(mTextView_low_temp_limit.getText().toString());
		vehicle.setHigh_temperature_limit(mTextView_high_temp_limit.getText().toString());
		vehicle.setBattery_life_remaining(mTextView_battery_life_remaining.getText().toString());
		vehicle.setMobile_number_1(mEditText_send_to_num1.getText().toString().trim());
		vehicle.setMobile_number_2(mEditText_send_to_num2.getText().toString().trim());
		vehicle.setMailbox_account(mEditText_send_email_account.getText().toString().trim());
		// Not trimmed, so leading or trailing spaces stay part of the saved password.
		vehicle.setMailbox_pwd(mEditText_send_email_pwd.getText().toString());
		vehicle.setMailbox_addr_1(mEditText_mail_reception1.getText().toString().trim());
		vehicle.setMailbox_addr_2(mEditText_mail_reception2.getText().toString().trim());
	}
}
