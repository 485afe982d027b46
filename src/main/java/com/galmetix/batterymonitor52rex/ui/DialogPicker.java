/*
 * Shows one of several picker dialogs chosen by an int argument under KEY_DIALOG_TYPE, then
 * reports the chosen value back to the hosting SettingActivity. onCreateView reads the type,
 * inflates that type's layout and sets up its NumberPicker or DatePicker. For the two temperature
 * types it also wires a Celsius/Fahrenheit radio group that resets the picker's range. The OK and
 * Cancel listeners switch on the same stored dialogType, read the picker and the unit and sign
 * flags that the other listeners keep current, and then dismiss the dialog.
 */
package com.galmetix.batterymonitor52rex.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galmetix.batterymonitor52rex.R;

import java.util.Date;

public class DialogPicker extends DialogFragment {

	public static final String KEY_DIALOG_TYPE = "dialogType";
	public static final int DIALOG_TYPE_BATTERY_START_DATE = 1;

	public static final int DIALOG_TYPE_WARNING_VOLTAGE = 3;
	public static final int DIALOG_TYPE_WARNING_LOW_TEMPERATURE_LIMIT = 4;
	public static final int DIALOG_TYPE_WARNING_HIGH_TEMPERATURE_LIMIT = 5;
	public static final int DIALOG_TYPE_WARNING_BATTERY_LIFE_REMAINING = 6;

	private static final String LOGTAG = DialogPicker.class.getSimpleName();
	/**
	 * Set from the arguments in onCreateView; 0, or any type without a case below (such as
	 * DIALOG_TYPE_WARNING_VOLTAGE), leaves the view null.
	 */
	private int dialogType = 0;
	private NumberPicker mNumberPicker;
	private RadioButton mRadioButton_C;
	private RadioButton mRadioButton_F;
	private TextView textView_dialog_low_temperature_limit_sign;
	/**
	 * Unit chosen in the radio group; starts as Celsius, matching the initial range set in each
	 * temperature case.
	 */
	private boolean isCentigradeUnit = true;
	/**
	 * The picker only holds non-negative numbers, so these flags record whether the low limit is
	 * below zero. There is one flag per unit because the two units encode the sign differently;
	 * the OK listener reads them to rebuild the signed value.
	 */
	private boolean isNegativeNumber_low_temp_C = false;
	private boolean isNegativeNumber_low_temp_F = false;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// The arguments bundle must be set before the dialog is shown; a missing key yields 0,
		// which falls to the default case.
		dialogType = getArguments().getInt(KEY_DIALOG_TYPE);

		View view = null;

		switch (dialogType) {
		case DIALOG_TYPE_BATTERY_START_DATE:
			view = inflater.inflate(R.layout.dialog_date_picker, container);
			getDialog().setTitle(getResources().getString(R.string.dialog_title_start_date));
			DatePicker mDatePicker = (DatePicker) view.findViewById(R.id.datePicker_battery_setting_dialog_start_date);
			mDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); // 防止被彈出鍵盤
			mDatePicker.setMaxDate(new Date().getTime());// 最大日期=今天;
			break;
		case DIALOG_TYPE_WARNING_LOW_TEMPERATURE_LIMIT:
			view = inflater.inflate(R.layout.dialog_low_temperature_limit_picker, container);
			getDialog().setTitle(
					getResources().getString(R.string.fragment_warning_msg_textview_low_temperature_limit));
			textView_dialog_low_temperature_limit_sign = (TextView) view
					.findViewById(R.id.textView_dialog_low_temperature_limit_sign);

			mNumberPicker = (NumberPicker) view.findViewById(R.id.numberPicker_dialog_temp_limit);
			mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // 防止被彈出鍵盤
			// In Celsius the low limit runs 0 to 20, and every nonzero value means that many
			// degrees below zero, so the span is -20 to 0 °C.
			mNumberPicker.setMaxValue(20);
			mNumberPicker.setMinValue(0);

			// 顯示顯示格式轉換
			mNumberPicker.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					String tmpStr;
					// In Fahrenheit the picker runs 0 to 36. Values up to 32 are shown as they
					// are, while 33 to 36 are shown as 1 to 4, with the minus-sign label making
					// them -1 to -4 °F; e.g. 35 displays as 3.
					if (!isCentigradeUnit) {
						if (value > 32) {
							int temp = value - 32;
							tmpStr = Integer.toString(temp);
						} else {
							tmpStr = Integer.toString(value);
						}
					} else {
						tmpStr = Integer.toString(value);
					}

					return tmpStr;
				}
			});

			// 按下鍵盤+/-按鍵的反應
			mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					if (isCentigradeUnit) {
						if (newVal == 0) {
							isNegativeNumber_low_temp_C = false;
							textView_dialog_low_temperature_limit_sign.setVisibility(TextView.INVISIBLE);
						} else {
							isNegativeNumber_low_temp_C = true;
							textView_dialog_low_temperature_limit_sign.setVisibility(TextView.VISIBLE);
						}
					} else {
						if (newVal > 32) {
							isNegativeNumber_low_temp_F = true;
							textView_dialog_low_temperature_limit_sign.setVisibility(TextView.VISIBLE);
						} else {
							isNegativeNumber_low_temp_F = false;
							textView_dialog_low_temperature_limit_sign.setVisibility(TextView.INVISIBLE);
						}
					}
				}
			});

			// for RadioButton
			mRadioButton_C = (RadioButton) view.findViewById(R.id.radioButton_centigrade);
			mRadioButton_F = (RadioButton) view.findViewById(R.id.radioButton_f);

			RadioGroup mRadioGroup_temp = (RadioGroup) view.findViewById(R.id.radioGroup);
			mRadioGroup_temp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Switching unit resets the range and sets the value to 0, so a value from the
					// old unit is not carried over. In Fahrenheit, 0 to 36 covers -4 to 32 °F, the
					// same span as -20 to 0 °C.
					if (checkedId == mRadioButton_C.getId()) {
						isCentigradeUnit = true;
						mNumberPicker.setMaxValue(20);
						mNumberPicker.setMinValue(0);
						mNumberPicker.setValue(0);
						textView_dialog_low_temperature_limit_sign.setVisibility(TextView.INVISIBLE);
					} else if (checkedId == mRadioButton_F.getId()) {
						isCentigradeUnit = false;
						mNumberPicker.setMaxValue(36);
						mNumberPicker.setMinValue(0);
						mNumberPicker.setValue(0);
						isNegativeNumber_low_temp_F = false;
						textView_dialog_low_temperature_limit_sign.setVisibility(TextView.INVISIBLE);
					}

				}
			});
			break;
		case DIALOG_TYPE_WARNING_HIGH_TEMPERATURE_LIMIT: {
			view = inflater.inflate(R.layout.dialog_high_temperature_limit_picker, container);
			getDialog().setTitle(
					getResources().getString(R.string.fragment_warning_msg_textview_high_temperature_limit));

			mNumberPicker = (NumberPicker) view.findViewById(R.id.numberPicker_dialog_temp_limit);
			mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // 防止被彈出鍵盤
			// The high limit runs 50 to 70 in Celsius; the Fahrenheit range of 122 to 158 below is
			// the same span converted (50 × 9/5 + 32 = 122, 70 × 9/5 + 32 = 158).
			mNumberPicker.setMaxValue(70);
			mNumberPicker.setMinValue(50);

			// for RadioButton
			mRadioButton_C = (RadioButton) view.findViewById(R.id.radioButton_centigrade);
			mRadioButton_F = (RadioButton) view.findViewById(R.id.radioButton_f);

			// Reuses the RadioGroup local declared in the low-temperature case; it is still in
			// scope within the switch body and is assigned here before use.
			mRadioGroup_temp = (RadioGroup) view.findViewById(R.id.radioGroup);
			mRadioGroup_temp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == mRadioButton_C.getId()) {
						isCentigradeUnit = true;
						mNumberPicker.setMaxValue(70);
						mNumberPicker.setMinValue(50);
						mNumberPicker.setValue(50);
					} else if (checkedId == mRadioButton_F.getId()) {
						isCentigradeUnit = false;
						mNumberPicker.setMaxValue(158);
						mNumberPicker.setMinValue(122);
						mNumberPicker.setValue(122);
					}

				}
			});
			break;
		}
		case DIALOG_TYPE_WARNING_BATTERY_LIFE_REMAINING:
			view = inflater.inflate(R.layout.dialog_battery_life_remaining_picker, container);
			getDialog().setTitle(
					getResources().getString(R.string.fragment_warning_msg_textview_battery_life_remaining));

			mNumberPicker = (NumberPicker) view.findViewById(R.id.numberPicker_dialog_temp_limit);
			mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // 防止被彈出鍵盤
			// Days from 1 to 30; this layout has no unit radio group, so this type never uses the
			// unit flag.
			mNumberPicker.setMaxValue(30);
			mNumberPicker.setMinValue(1);
			break;
		default:
			break;
		}// end switch

		Button mBtn_ok = null;
		Button mBtn_cancel = null;

		// Only the inflated types have buttons; for any other type view stays null, nothing is
		// wired and onCreateView returns null.
		if (view != null) {
			mBtn_ok = (Button) view.findViewById(R.id.btn_dialog_picker_ok);
			mBtn_cancel = (Button) view.findViewById(R.id.btn_dialog_picker_cancel);
		}

		if (mBtn_ok != null) {
			mBtn_ok.setOnClickListener(mOnClickListener_btn_ok);
		}

		if (mBtn_cancel != null) {
			mBtn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// For the three warning types, Cancel sends SettingActivity's cancel marker
					// value in place of a picked number; other types only dismiss. The host must
					// be a SettingActivity for the cast to succeed.
					switch (dialogType) {
					case DIALOG_TYPE_WARNING_LOW_TEMPERATURE_LIMIT:
						((SettingActivity) getActivity()).setLowTempLimit_FragmentWarningSetting(isCentigradeUnit, SettingActivity.PICKER_CANCELLED_TEMPERATURE);

						break;
					case DIALOG_TYPE_WARNING_HIGH_TEMPERATURE_LIMIT:
						((SettingActivity) getActivity()).setHighTempLimit_FragmentWarningSetting(isCentigradeUnit,
								SettingActivity.PICKER_CANCELLED_TEMPERATURE);
						break;
					case DIALOG_TYPE_WARNING_BATTERY_LIFE_REMAINING:
						((SettingActivity) getActivity()).setBatteryLifeRemaining_FragmentWarningSetting(SettingActivity.PICKER_CANCELLED_DAYS);
						break;
					}
					dismiss(); // Close this dialog
				}
			});
		}

		return view;
	}

	/**
	 * Created along with the fragment, but it reads dialogType and mNumberPicker only when
	 * clicked, after onCreateView has set them. Types with no case here only dismiss.
	 */
	private View.OnClickListener mOnClickListener_btn_ok = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (dialogType) {
			case DIALOG_TYPE_WARNING_LOW_TEMPERATURE_LIMIT:
				int temp_low = mNumberPicker.getValue();

				// Rebuilds the signed limit from the picker value and flag. Celsius value 5 with
				// the flag set gives -5, and Fahrenheit value 35 with the flag set gives -(35 -
				// 32) = -3; otherwise the raw value is sent.
				if (isCentigradeUnit) {
					if (isNegativeNumber_low_temp_C) {
						int final_temp = 0 - temp_low;
						((SettingActivity) getActivity()).setLowTempLimit_FragmentWarningSetting(isCentigradeUnit,
								final_temp);
					} else {
						((SettingActivity) getActivity()).setLowTempLimit_FragmentWarningSetting(isCentigradeUnit,
								temp_low);
					}
				} else {
					if (isNegativeNumber_low_temp_F) {
						int final_temp = 0 - (temp_low - 32);
						((SettingActivity) getActivity()).setLowTempLimit_FragmentWarningSetting(isCentigradeUnit,
								final_temp);
					} else {
						((SettingActivity) getActivity()).setLowTempLimit_FragmentWarningSetting(isCentigradeUnit,
								temp_low);
					}
				}
				break;

			case DIALOG_TYPE_WARNING_HIGH_TEMPERATURE_LIMIT:
				// The high limit and the day count are sent as picked, the temperature together
				// with its unit.
				int temp_high = mNumberPicker.getValue();
				((SettingActivity) getActivity()).setHighTempLimit_FragmentWarningSetting(isCentigradeUnit, temp_high);
				break;
			case DIALOG_TYPE_WARNING_BATTERY_LIFE_REMAINING:
				int day = mNumberPicker.getValue();
				((SettingActivity) getActivity()).setBatteryLifeRemaining_FragmentWarningSetting(day);
				break;
			}

			dismiss(); // 關閉dialog
		}
	};
}
