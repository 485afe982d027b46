/*
 * A fragment inside SettingActivity for adding a new battery monitor or editing the current one: a
 * vehicle name, a battery model and a paired BLE MAC picked from a scan list. On entry it marks
 * App as being on this screen, and if a scan is running it calls startBleScan with false and locks
 * the scan button for a countdown. The scan button clears the list, seeds it with the connected
 * device's MAC, starts a register-type scan after a delay and shows a timed dialog. Through the
 * Listener_battery_setting interface, the activity feeds found MACs into addDevice2List and calls
 * finishScanning. It also validates input with chkInput or chkInput_mod, then writeSetting stores
 * the result in App's globals and shared preferences.
 */
package com.galmetix.batterymonitor52rex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.batterymonitor52rex.R;
import com.galmetix.batterymonitor52rex.adapter.DeviceListAdapter;
import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.ble.BleService;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;

import java.util.ArrayList;

public class BatterySettingFragment extends Fragment implements View.OnClickListener, SettingActivity.Listener_battery_setting, AdapterView.OnItemClickListener{
    private static final String LOGTAG = BatterySettingFragment.class.getSimpleName();
    /**
     * Length of the scan-button countdown in seconds; the two constants below are handler delays
     * in milliseconds.
     */
    private static final int DELAY_TIME_MAX = 5;
    private static final int DELAY_TIME_1S = 1000;
    private static final int DELAY_TIME_2S = 2000;
    private EditText mEditText_battery_model;
    private EditText mEditText_vehicle_name;
    private TextView mTextView_paired_mac;
    private Button mBtn_scan;
    private String paired_device_mac;
    private String vehicle_name;
    private String battery_model;

    private ListView mListView_scanned_macs;
    /**
     * Stays null until the first scan. The same list is shared with each DeviceListAdapter, and
     * addDevice2List writes into it.
     */
    private ArrayList<String> mArrayList_scanned_macs = null;
    /**
     * Built once on first use and reused for every scan.
     */
    private Dialog alertDialog_scan;
    private DeviceListAdapter mDeviceListAdapter;
    private ImageButton mImgBtn_delete;
    /**
     * Reused across error dialogs, so each call to showBackDialog_addVehicle sets the title,
     * message and buttons again.
     */
    private AlertDialog.Builder builder_add;
    /**
     * These codes pick the message in showBackDialog_addVehicle.
     */
    private final int DIALOG_TYPE_ERROR_INVALID_VEHICLE_NAME            = 10011;
    private final int DIALOG_TYPE_ERROR_VEHICLE_MAC_NOT_PAIRED          = 10012;



    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

    }

    public BatterySettingFragment() {
    }

    /**
     * Calls startBleScan with false flags, the same call scanAndRefreshDeviceList makes before
     * restarting a scan with true, and disables the scan button for DELAY_TIME_MAX seconds.
     */
    private void stopBleScanningWhenEnter() {
        App.setWhenBatterySettingFragment(true);
        if (BleService.isBleScanning()) {
            setmBtn_scan(DELAY_TIME_MAX);
            App.gBleService.startBleScan(App.gMainHandler, false, false);
        }
    }

    /**
     * A countdown that calls itself once a second. A positive sec shows the label with "(sec)",
     * disables the button and posts itself with sec - 1. Zero restores the plain label, the
     * selector background and the enabled state. For example, 5 shows "(5)" through "(1)" and then
     * re-enables the button about five seconds later. A negative sec does nothing.
     */
    private void setmBtn_scan(final int sec) {
        if (sec > 0) {
            int i = sec - 1;
            String temp = getResources().getString(R.string.fragment_battery_setting_btn_click_to_scan) + "(" + String.valueOf(sec) + ")";
            mBtn_scan.setText(temp);
            mBtn_scan.setBackgroundColor(getResources().getColor(R.color.btn_normal_bg_color));
            mBtn_scan.setEnabled(false);
            App.gMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setmBtn_scan(i);
                }
            }, DELAY_TIME_1S);
        } else if (sec == 0) {
            mBtn_scan.setText(getResources().getString(R.string.fragment_battery_setting_btn_click_to_scan));
            mBtn_scan.setBackground(getResources().getDrawable(R.drawable.btn_user_selection_bgcolor_selector));
            mBtn_scan.setEnabled(true);
        }
    }

    /**
     * Called only in edit mode, and it shows the delete button. The cursor goes to the end of the
     * name. The model field is overwritten only when the stored model is non-empty; otherwise it
     * keeps the preference value set in inflateAndSetupView.
     */
    private void fillBatterySetting() {
        mImgBtn_delete.setVisibility(View.VISIBLE);
        vehicle_name = App.gCurrent_vehicle_info.getVehicle_name();
        battery_model = App.gCurrent_vehicle_info.getBattery_model();
        paired_device_mac = App.gCurrent_vehicle_info.getPaired_device_mac();
        mEditText_vehicle_name.setText(vehicle_name);
        Selection.setSelection(mEditText_vehicle_name.getText(), mEditText_vehicle_name.getText().length());
        if ((battery_model != null) && (battery_model.length() > 0)) {
            mEditText_battery_model.setText(battery_model);
        }
        mTextView_paired_mac.setText(paired_device_mac);
    }

    private void showDialog_deleteVehicle(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.dialog_title_info));
        builder.setMessage(getResources().getString(R.string.dialog_msg_confirm_to_delete_battery));

        builder.setPositiveButton(getResources().getString(R.string.dialog_btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The activity finishes with result 10025 only when the database delete returns
                // true; on failure the dialog simply closes.
                if (App.gDbOperator.deleteVehicleInfo(App.gCurrent_vehicle_info.getId())) {
                    App.refresh_gArrayList_vehicle_info();
                    getActivity().setResult(10025);
                    getActivity().finish();
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.dialog_btn_no),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

        AlertDialog alert_dialog = builder.create();
        alert_dialog.show();
    }

    /**
     * The Yes button finishes the activity with result 10022, leaving without saving. The No
     * button only closes the dialog, so the user stays here to fix the input. An unknown type
     * keeps whatever message the reused builder last held.
     */
    private void showBackDialog_addVehicle(int dialog_type_error) {
        if (builder_add == null) {
            builder_add = new AlertDialog.Builder(getActivity());
        }
        builder_add.setTitle(getResources().getString(R.string.dialog_title_error));
        switch (dialog_type_error) {
            case DIALOG_TYPE_ERROR_INVALID_VEHICLE_NAME:
                builder_add.setMessage(getResources().getString(R.string.dialog_msg_battery_name_empty));
                break;
            case DIALOG_TYPE_ERROR_VEHICLE_MAC_NOT_PAIRED:
                builder_add.setMessage(getResources().getString(R.string.dialog_msg_battery_not_registered));
                break;
        }
        builder_add.setPositiveButton(getResources().getString(R.string.dialog_btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                getActivity().setResult(10022);
                getActivity().finish();
            }
        });

        builder_add.setNegativeButton(getResources().getString(R.string.dialog_btn_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        AlertDialog builder_dialog = builder_add.create();
        builder_dialog.show();
    }

    /**
     * When enable is true the dialog is shown, and a dismissal is scheduled 8 seconds later in
     * case nothing closes it first. When enable is false the dialog is dismissed at once if it is
     * showing.
     */
    private void showScanningDialog(boolean enable) {
        if (alertDialog_scan == null) {
            alertDialog_scan = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.dialog_title_info))
                    .setMessage(getResources().getString(R.string.dialog_msg_scanning_device))
                    .create();
            alertDialog_scan.setCancelable(false);
        }
        if (enable) {
            alertDialog_scan.show();
            App.gMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (alertDialog_scan.isShowing()) {
                        alertDialog_scan.dismiss();
                    }
                }
            }, 8000);
        } else {
            if (alertDialog_scan.isShowing()) {
                alertDialog_scan.dismiss();
            }
        }
    }

    private void scanAndRefreshDeviceList() {

        // From API 23 on, the activity is asked to check GPS before a BLE scan.
        if(App.getSDKVersion()>= 23) {
            ((SettingActivity) getActivity()).checkGpsEnabled();
        }

        // The list is cleared rather than replaced, and a new adapter is bound, so the view shows
        // an empty list until devices arrive.
        if (mArrayList_scanned_macs == null) {
            mArrayList_scanned_macs = new ArrayList<String>();
        } else {
            mArrayList_scanned_macs.clear();
        }
        mDeviceListAdapter = new DeviceListAdapter(getActivity(), mArrayList_scanned_macs);
        mListView_scanned_macs.setAdapter(mDeviceListAdapter);

        // The list was just cleared, so a seeded MAC lands at index 0, which finishScanning
        // preselects. A length above 5 is the test for a usable MAC, and the default-vehicle MAC
        // takes priority over the latest vehicle MAC.
        if (App.gIsDeviceConnected) {
            if (App.gLatestConnectedMacForDefaultVehicle.length() > 5) {
                addDevice2List(App.gLatestConnectedMacForDefaultVehicle);
            }
            else if (App.gLatestVehicleMac.length() > 5) {
                addDevice2List(App.gLatestVehicleMac);
            }

        }
        // If a scan is running, it is sent the false call first and the new scan waits 2 seconds;
        // otherwise it waits 1 second.
        int delay_time = 0;
        if (BleService.isBleScanning()) {
            App.gBleService.startBleScan(App.gMainHandler, false, false);
            delay_time = DELAY_TIME_2S;
        } else {
            delay_time = DELAY_TIME_1S;
        }
        // Without the handler or the service, no scan starts and no dialog shows, so the list
        // holds only the seeded MAC.
        if ((App.gMainHandler != null) && (App.gBleService != null)) {
            App.gMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The scan type is set before the delayed start, so the new scan runs as a
                    // register scan.
                    App.gBleService.setScanType(BleService.SCAN_TYPE_FOR_REGISTER);
                    App.gBleService.startBleScan(App.gMainHandler, true, false);
                }
            }, delay_time);
            showScanningDialog(true);
        }
    }

    /**
     * Empty bodies, so these calls have no effect in this fragment.
     */
    public void setStartDate(String date) {

    }

    public void setRegion(String region_map) {

    }

    /**
     * Binds the views and fills the model field from shared preferences, defaulting to "". It
     * registers this fragment as the click handler for the scan and delete buttons and as the item
     * handler for the device list.
     */
    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, final int layoutResourceId) {
        View layout_view = inflater.inflate(layoutResourceId, container, false);

        mEditText_battery_model = (EditText)layout_view.findViewById(R.id.editText_battery_setting_model);
        mEditText_battery_model.setText(App.gSharedPreferences.getString(App.KEY_BATTERY_MODEL, ""));

        mEditText_vehicle_name = (EditText)layout_view.findViewById(R.id.editText_battery_setting_vehicle_name);

        mTextView_paired_mac = (TextView)layout_view.findViewById(R.id.textView_battery_setting_paired_mac);

        mListView_scanned_macs = (ListView)layout_view.findViewById(R.id.listView_battery_setting_device);
        mListView_scanned_macs.setOnItemClickListener(this);

        mBtn_scan = (Button)layout_view.findViewById(R.id.btn_battery_setting_scan);
        mBtn_scan.setOnClickListener(this);

        mImgBtn_delete = (ImageButton)layout_view.findViewById(R.id.imgBtn_delete);
        mImgBtn_delete.setOnClickListener(this);

        return layout_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflateAndSetupView(inflater, container, savedInstanceState, R.layout.fragment_battery_setting);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 10012: modifying an existing battery
        if (SettingActivity.requestCode == 10012) {
            // onActivityCreated runs after onCreateView, so the fields filled here already exist.
            fillBatterySetting();
        }

        // Runs in both add and edit mode, after any fields are filled.
        stopBleScanningWhenEnter();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_battery_setting_scan:
                scanAndRefreshDeviceList();
                break;
            case R.id.imgBtn_delete:
                showDialog_deleteVehicle();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the selected row clears the label and the selection (-1), and tapping any other
        // row copies its MAC and selects it. For example, with row 2 selected, tapping row 2
        // clears the selection, while tapping row 3 shows that row's MAC and selects row 3.
        // notifyDataSetChanged redraws the highlight.
        int i_temp = mDeviceListAdapter.getSelectedItem();
        if ((i_temp != -1) && (position == i_temp)) {
            mTextView_paired_mac.setText(null);
            mDeviceListAdapter.setSelectedItem(-1);
        } else {
            mTextView_paired_mac.setText(mArrayList_scanned_macs.get(position));
            mDeviceListAdapter.setSelectedItem(position);
        }

        mDeviceListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean chkInput() {
        boolean ret = false;
        vehicle_name = mEditText_vehicle_name.getText().toString().trim();
        paired_device_mac = mTextView_paired_mac.getText().toString();
        if (vehicle_name.length() < 1) {
            showBackDialog_addVehicle(DIALOG_TYPE_ERROR_INVALID_VEHICLE_NAME);
            return false;
        }
        if (paired_device_mac.length() < 5) {
            showBackDialog_addVehicle(DIALOG_TYPE_ERROR_VEHICLE_MAC_NOT_PAIRED);
            return false;
        } else {
            battery_model = mEditText_battery_model.getText().toString().trim();
            SettingActivity.mVehicleInfo = new VehicleInfo();
            SettingActivity.mVehicleInfo.setVehicle_name(vehicle_name);
            SettingActivity.mVehicleInfo.setBattery_model(battery_model);
            SettingActivity.mVehicleInfo.setPaired_device_mac(paired_device_mac);
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean chkInput_mod() {
        boolean ret = false;
        vehicle_name = mEditText_vehicle_name.getText().toString().trim();
        paired_device_mac = mTextView_paired_mac.getText().toString();

        if (vehicle_name.length() < 1) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_battery_name_required), Toast.LENGTH_LONG).show();
            mEditText_vehicle_name.requestFocus();
        } else if (paired_device_mac.length() < 5) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_battery_mac_required), Toast.LENGTH_LONG).show();
        } else {
            battery_model = mEditText_battery_model.getText().toString().trim();
            App.gCurrent_vehicle_info.setVehicle_name(vehicle_name);
            App.gCurrent_vehicle_info.setBattery_model(battery_model);
            App.gCurrent_vehicle_info.setPaired_device_mac(paired_device_mac);
            ret = true;
        }
        return ret;
    }

    @Override
    public void writeSetting() {
        // The model is saved only when it is longer than one character, so a one-character model
        // keeps the earlier preference.
        if (mEditText_battery_model.length() > 1) {
            App.gSharedPreferences.edit().putString(App.KEY_BATTERY_MODEL, mEditText_battery_model.getText().toString()).apply();
        }

        String template_vehicle_name = "";
        String template_mac = "";

        // The raw field text is used here, not trimmed as in chkInput. Entries are appended with
        // no duplicate check.
        template_vehicle_name = mEditText_vehicle_name.getText().toString();
        template_mac = mTextView_paired_mac.getText().toString();
        App.gArrayList_vehicle_names.add(template_vehicle_name);
        App.gArrayList_battery_monitor_macs.add(template_mac);

        // Each entry is prefixed with App.SPLITTER_SEMICOLON before being appended. If S is the
        // splitter, gVehicleNames "X" plus name "Y" becomes "X" + S + "Y". Both joined strings are
        // then saved to preferences.
        template_vehicle_name = App.SPLITTER_SEMICOLON + template_vehicle_name;
        template_mac = App.SPLITTER_SEMICOLON + template_mac;
        App.gVehicleNames += template_vehicle_name;
        App.gBatteryMonitorMACs += template_mac;
        App.gSharedPreferences.edit().putString(App.KEY_VEHICLE_NAMES, App.gVehicleNames).apply();
        App.gSharedPreferences.edit().putString(App.KEY_BATTERY_MONITOR_MACs, App.gBatteryMonitorMACs).apply();
    }

    @Override
    public void addDevice2List(String device_mac) {
        for (String temp_str:mArrayList_scanned_macs) {
            if (temp_str.equalsIgnoreCase(device_mac)) {
                return;
            }
        }
        mArrayList_scanned_macs.add(device_mac);
    }

    @Override
    public void finishScanning() {
        // The adapter is rebuilt so the list shows every MAC collected during the scan. Row 0 is
        // the connected device added by scanAndRefreshDeviceList; it is picked as onItemClick does.
        mDeviceListAdapter = new DeviceListAdapter(getActivity(), mArrayList_scanned_macs);
        mListView_scanned_macs.setAdapter(mDeviceListAdapter);
        // When no device is connected or the list is empty, the label keeps its previous text and
        // no row is highlighted.
        if (App.gIsDeviceConnected && mArrayList_scanned_macs.size() > 0) {
            mTextView_paired_mac.setText(mArrayList_scanned_macs.get(0));
            mDeviceListAdapter.setSelectedItem(0);
        }
    }
}
