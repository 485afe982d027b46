/*
 * Runs the app's Bluetooth LE link to a battery monitor as a bound Android service, covering
 * adapter setup, scanning, connecting, subscribing and data handling. initializeBT must run first,
 * because it sets the adapter and builds the scan callbacks that startBleScan uses. A scan either
 * lists matching devices for the UI or, in connect mode, calls connect for the first result whose
 * address equals the paired MAC. The GATT callback then records the connection, starts service
 * discovery, queues notification subscriptions and a battery-level read, and passes notified bytes
 * as hex text to DataOperator_BatteryMonitor. Descriptor writes and characteristic reads share two
 * queues whose heads are the operations in flight, and much state, such as BLE_DEVICE and the
 * scanning and connection flags, is static and shared with other classes.
 */
package com.galmetix.batterymonitor52rex.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.galmetix.batterymonitor52rex.R;
import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.ui.MainHandler;
import com.galmetix.batterymonitor52rex.ui.MainUI_BatteryMonitor;
import com.galmetix.batterymonitor52rex.util.DataOperator_BatteryMonitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Clients reach the instance through LocalBinder.getService after binding. Instance fields hold
 * the adapter, scanner and GATT objects, while static fields hold state that other classes read
 * directly.
 */
public class BleService extends Service {

    public static final int REQUEST_CODE_ENABLE_BLUETOOTH = 10010;

    /**
     * 300000 ms is five minutes; onCharacteristicChanged uses it to throttle battery-level reads.
     */
    public static final int INTERVAL_READ_BATTERY_LEVEL = 300000; // interval between battery level reads
    private static final int INTERVAL_WRITE_TO_CLEAR_COUNT = 60000*2; // interval for writing count clear to Batt Mon

    public static final String DEVICE_NAME = "BATTERY_MONITOR_60V"; // device name is passed in scan result (into onLeScan), not gatt
    /**
     * Both names are accepted, compared ignoring case in every scan callback and matched by the
     * two Lollipop scan filters.
     */
    public static final String DEVICE_NAME_1 = "BATTERY_MONITOR";

    private final static String LOGTAG = BleService.class.getSimpleName();

    // Stops scanning after 5 seconds.
    public static final long SCAN_PERIOD_5s = 5000;

    /**
     * 188 ms, the length of the scan that forces a data update on a Note 4.
     */
    private static final long SCAN_PERIOD_FOR_NOTE4_UPDATE = 188;

    /**
     * Set when any scan starts, including the short Note 4 scan. BtScanningFinishedRunnable clears
     * it 100 ms after stopping a normal scan.
     */
    private static boolean isBleScanning = false;
    /**
     * Epoch milliseconds of the last scan start on Android N and above and below Lollipop; the API
     * 21 to 23 branch leaves it unchanged.
     */
    public static long LAST_SCAN_TIME_IN_MILLISECONDS;
    /**
     * Minimum gap in milliseconds between two scan starts on Android N and above.
     */
    public static final int DELAY_TIME_FOR_ANDROID_N_OR_ABOVE = 6500;


    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter; // adapter for the device's Bluetooth radio
    private BluetoothGatt mBluetoothGatt; // GATT client to connect to Bluetooth devices
    /**
     * First scan result matching the paired MAC in connect mode. While it stays non-null, later
     * matches are ignored, and both disconnects and status-133 connection reports reconnect to its
     * address.
     */
    public static BluetoothDevice BLE_DEVICE = null;
    /**
     * Name of BLE_DEVICE as the scan reported it, which is one of the two accepted names in any
     * letter case.
     */
    public static String CURRENT_DEVICE_NAME ="";

 // for > = 21(5.0)
    private ScanSettings mScanSetting;
    /**
     * Two filters, one per accepted name, each also requiring the monitor's service UUID; a result
     * passing either filter is delivered.
     */
    private ArrayList<ScanFilter> mList_scanFilter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback_21;
 // for < 21
    private BluetoothAdapter.LeScanCallback mLeScanCallback_18;


 // Descriptor Read/Write Queue
    private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
    /**
     * The head is the read in flight. readCharacteristic appends, and onCharacteristicRead removes
     * the head and starts the next operation.
     */
    private Queue<BluetoothGattCharacteristic> characteristicReadQueue = new LinkedList<BluetoothGattCharacteristic>();
    private Queue<BluetoothGattCharacteristic> characteristicWriteQueue = new LinkedList<BluetoothGattCharacteristic>();

 // Batt Monitor GATT
    private BluetoothGattService mBluetoothGattService;
    /**
     * Holds the standard Battery Service found during discovery; its Battery Level characteristic
     * feeds MainUI_BatteryMonitor.gBatteryLevelValue.
     */
    private BluetoothGattService mBluetoothGattService_battery;

 // Batt Mon
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_notify_voltage_and_count;
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_notify_temp;
    /**
     * Target of writeCharacteristic2ClearCount. onServicesDiscovered or
     * setmBluetoothGattCharacteristic_write fills it in, and it is null before either runs.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_write;

 // Batt Lv
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_battery_level_notify;


 // UUID
    public static final  UUID UUID_BATTERY_MONITOR_Services = UUID.fromString("0051aaaa-4242-1ef7-2901-7ab0ca2d2184");
    public static final  UUID UUID_BATTERY_MONITOR_Notify_Voltage = UUID.fromString("00510004-4242-1ef7-2901-7ab0ca2d2184");
    public static final  UUID UUID_BATTERY_MONITORY_Notify_Temperature = UUID.fromString("00510006-4242-1ef7-2901-7ab0ca2d2184");
    public static final  UUID UUID_BATTERY_MONITOR_Write = UUID.fromString("00510002-4242-1ef7-2901-7ab0ca2d2184");

    /**
     * 0x180F and 0x2A19 on the Bluetooth base UUID are the standard Battery Service and Battery
     * Level characteristic.
     */
    public static final  UUID UUID_BATTERY_Services = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final  UUID UUID_BATTERY_LEVEL_Notify = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * The values 0, 1 and 2 match the platform's disconnected, connecting and connected states, so
     * onConnectionStateChange compares the callback's newState with them directly.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Static, so other classes can read it. connect sets CONNECTING, and the GATT callback sets
     * CONNECTED or DISCONNECTED.
     */
    public static int mConnectionState = STATE_DISCONNECTED;

    private MyBluetoothGattCallback mMyBtGattCb;
    /**
     * Set only through setBleServiceCallback. While it is null, connection events skip the UI
     * updates, service discovery and the close and reconnect steps in onConnectionStateChange.
     */
    private BleServiceCallback mBleServiceCallback = null;

    /**
     * Stored by setScanType and read by the scan callbacks and BtScanningFinishedRunnable to
     * choose which device list and which finish message the UI gets.
     */
    public static final int SCAN_TYPE_FOR_REGISTER = 1;
    public static final int SCAN_TYPE_FOR_CONNECT = 2;

    /**
     * Copied from startBleScan's need2Connect when a scan actually starts. True sends a paired
     * match to connect; false sends every match to the UI list.
     */
    private boolean need2ConnectAfterScan = false;

    /**
     * Stays 0 until setScanType is called. With 0, neither a found device nor a scan finish is
     * reported to the UI.
     */
    private int current_scan_type = 0;
    /**
     * Call before startBleScan; the type applies to every later scan until it is changed.
     */
    public void setScanType(int type){
        this.current_scan_type=type;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Returns the live queue, not a copy. Changing it outside the enqueue methods and GATT
     * callbacks breaks the rule that its head is the operation in flight.
     */
    public Queue<BluetoothGattDescriptor> getDescriptorWriteQueue() {
        return descriptorWriteQueue;
    }

    public Queue<BluetoothGattCharacteristic> getCharacteristicReadQueue() {
        return characteristicReadQueue;
    }

    public Queue<BluetoothGattCharacteristic> getCharacteristicWriteQueue() {
        return characteristicWriteQueue;
    }


    /**
     * Reads the static scan flag, so it reflects whichever scan this class last started, including
     * the short Note 4 scan.
     */
    public static boolean isBleScanning() {
        return isBleScanning;
    }

    /**
     * Replaces the characteristic that writeCharacteristic2ClearCount writes the clear command to.
     */
    public void setmBluetoothGattCharacteristic_write(BluetoothGattCharacteristic mBluetoothGattCharacteristic_write) {
        this.mBluetoothGattCharacteristic_write = mBluetoothGattCharacteristic_write;
    }

    public BluetoothGattCharacteristic getmBluetoothGattCharacteristic_battery_level_notify() {
        return mBluetoothGattCharacteristic_battery_level_notify;
    }

    /**
     * Replaces the characteristic that onCharacteristicChanged reads once per interval while the
     * voltage is out of range.
     */
    public void setmBluetoothGattCharacteristic_battery_level_notify(BluetoothGattCharacteristic mBluetoothGattCharacteristic_battery_level_notify) {
        this.mBluetoothGattCharacteristic_battery_level_notify = mBluetoothGattCharacteristic_battery_level_notify;
    }

    /**
     * Epoch milliseconds of the last battery-level read trigger. 0 means none yet, so the next
     * out-of-range voltage notification reads at once.
     */
    private static long current_trigger=0;

    /**
     * These static accessors let other classes see or reset the throttle used by
     * onCharacteristicChanged; setting 0 forces a read on the next qualifying notification.
     */
    public static long getCurrent_trigger() {
        return current_trigger;
    }

    public static void setCurrent_trigger(long current_trigger) {
        BleService.current_trigger = current_trigger;
    }

    /**
     * enable=true starts a scan that is stopped after SCAN_PERIOD_5s. need2Connect makes a match
     * with the paired MAC connect instead of being reported to the UI; enable=false stops the
     * scan.
     */
    public void startBleScan(MainHandler mainHandler, boolean enable , boolean need2Connect) {

        // Starting branches on API level: Android N and above spaces starts apart, API 21 to 23
        // starts at once, and older devices use the legacy startLeScan.
        if (enable) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The scanner is fetched lazily because getBluetoothLeScanner returns null while
                // Bluetooth is off, which may have been the case when initScanCallback_21 ran.
                if (mBluetoothLeScanner == null) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                // With Bluetooth off on API 21 and above, no scan starts, but the stop runnable
                // below is still posted.
                if (App.gBleService.isBtEnabled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        long currentTime = System.currentTimeMillis();
                        long current_interval = currentTime- LAST_SCAN_TIME_IN_MILLISECONDS;
                        // On Android N and above, scan starts are spaced at least
                        // DELAY_TIME_FOR_ANDROID_N_OR_ABOVE from LAST_SCAN_TIME_IN_MILLISECONDS,
                        // which each start sets.
                        // While that time is still 0, the gap equals the current epoch time and
                        // the scan starts at once.
                        if(current_interval>=DELAY_TIME_FOR_ANDROID_N_OR_ABOVE){
                            LAST_SCAN_TIME_IN_MILLISECONDS = currentTime;
                            mBluetoothLeScanner.startScan(mList_scanFilter, mScanSetting, mScanCallback_21);

                            isBleScanning = true;

                            need2ConnectAfterScan = need2Connect;

                            App.sendMsg2UI(mainHandler, MainHandler.MSG_BT_START_SCANNING, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
                        }else{
                            // Final copies let the anonymous Runnable capture the method
                            // arguments.
                            final boolean need2Connect_temp = need2Connect;
                            final MainHandler mainHandler_temp= mainHandler;
                            // The deferred start runs on App.gMainHandler, not on the caller's
                            // handler, and sets need2ConnectAfterScan only when it fires.
                            App.gMainHandler.postDelayed(new Runnable() {
                                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                @Override
                                public void run(){
                                    LAST_SCAN_TIME_IN_MILLISECONDS = System.currentTimeMillis();
                                    mBluetoothLeScanner.startScan(mList_scanFilter, mScanSetting, mScanCallback_21);

                                    isBleScanning = true;
                                    need2ConnectAfterScan = need2Connect_temp;
                                    App.sendMsg2UI(mainHandler_temp, MainHandler.MSG_BT_START_SCANNING, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
                                }
                            }, ((DELAY_TIME_FOR_ANDROID_N_OR_ABOVE-current_interval)+100));
                        }
                    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N){

                        // API 21 to 23 starts without spacing and does not update
                        // LAST_SCAN_TIME_IN_MILLISECONDS.
                        mBluetoothLeScanner.startScan(mList_scanFilter, mScanSetting, mScanCallback_21);

                        isBleScanning = true;

                        need2ConnectAfterScan = need2Connect;
                        App.sendMsg2UI(mainHandler, MainHandler.MSG_BT_START_SCANNING, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
                    }
                }
            } else {
                // Below Lollipop, the legacy scan uses mLeScanCallback_18, which
                // initScanCallBack_18 builds.
                LAST_SCAN_TIME_IN_MILLISECONDS = System.currentTimeMillis();
                mBluetoothAdapter.startLeScan(mLeScanCallback_18);

                isBleScanning = true;
                need2ConnectAfterScan = need2Connect;
                App.sendMsg2UI(mainHandler, MainHandler.MSG_BT_START_SCANNING, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
            }
            // The 5 s stop timer counts from this call whether the start ran now or was deferred.
            // With the 4,600 ms example, the deferred scan runs about 400 ms before the stop.
            mainHandler.postDelayed(BtScanningFinishedRunnable, SCAN_PERIOD_5s);

        } else {
            // Stops scanning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothLeScanner == null) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                if (App.gBleService.isBtEnabled()) {
                    // Stopping needs the same callback object that started the scan. With
                    // Bluetooth off on API 21 and above, isBleScanning keeps its value. A stop
                    // here does not cancel a pending BtScanningFinishedRunnable, which still runs
                    // and reports the finish.
                    mBluetoothLeScanner.stopScan(mScanCallback_21);
                    isBleScanning = false;
                }
            } else {
                isBleScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback_18);
            }
        }
    }

    /**
     * Builds the pre-Lollipop callback. This path has no scan filters, so every advertisement
     * arrives here and is matched by name.
     */
    private void initScanCallBack_18(){
        mLeScanCallback_18 = new BluetoothAdapter.LeScanCallback(){
            @Override
            public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                String device_name = device.getName();

                if(device_name==null){

                    // A device without a known name falls back to the name parsed from the
                    // advertisement bytes.
                    BleAdvertisedData badata= BleUtil.parseAdertisedData(scanRecord);
                    device_name= badata.getName();
                }

                if(device_name!=null){
                    if(device_name.equalsIgnoreCase(DEVICE_NAME)|| device_name.equalsIgnoreCase(DEVICE_NAME_1)){

                        // When not connecting, the address goes to the register list or the
                        // connect list according to current_scan_type, and any other type drops
                        // it.
                        if(!need2ConnectAfterScan){
                            if(current_scan_type==SCAN_TYPE_FOR_REGISTER){
                                App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_ADD_DEVICE_TO_LIST_FOR_REGISTER, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, device.getAddress());
                            }
                            else if(current_scan_type==SCAN_TYPE_FOR_CONNECT) {
                                App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_ADD_DEVICE_TO_LIST_FOR_CONNECT, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, device.getAddress());
                            }

                        }else{

                            if(App.gCurrent_vehicle_info !=null){
                                // The address is compared ignoring case with the current vehicle's
                                // paired MAC; without a current vehicle, no connection is made.
                                if(device.getAddress().equalsIgnoreCase(App.gCurrent_vehicle_info.getPaired_device_mac())){

                                        // Only the first match is taken. BLE_DEVICE is set before
                                        // the post, so further results during the same scan skip
                                        // this branch.
                                        if(BLE_DEVICE==null) {
                                            BLE_DEVICE = device;
                                            CURRENT_DEVICE_NAME = device_name;

                                            // connect runs later on the main handler's thread, not
                                            // inside the scan callback.
                                            App.gMainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    connect(BLE_DEVICE.getAddress());
                                                }
                                            });
                                        }

                                }
                            }

                        }
                    }

                }

            }

        };
    }

    /**
     * Builds the Lollipop callback together with the scanner, balanced-mode settings and filters
     * that startBleScan passes to startScan.
     */
    @TargetApi(21)
    private void initScanCallback_21(){
      //Scan using Scan API added in Android 5.0 (API level 21)
      mScanCallback_21= new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                String device_name = result.getDevice().getName();

                // Only the device's own name is checked here; unlike the legacy callback, there is
                // no scan-record fallback.
                if(device_name!=null){
                    if(device_name.equalsIgnoreCase(DEVICE_NAME) || device_name.equalsIgnoreCase(DEVICE_NAME_1)){

                        if(!need2ConnectAfterScan){//scan 2 register

                            if(current_scan_type==SCAN_TYPE_FOR_REGISTER){
                                App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_ADD_DEVICE_TO_LIST_FOR_REGISTER, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, result.getDevice().getAddress());
                            }
                            else if(current_scan_type==SCAN_TYPE_FOR_CONNECT){
                                App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_ADD_DEVICE_TO_LIST_FOR_CONNECT, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, result.getDevice().getAddress());
                            }
                        }else{//scan 2 connect

                            if(App.gCurrent_vehicle_info !=null) {
                                if(result.getDevice().getAddress().equalsIgnoreCase(App.gCurrent_vehicle_info.getPaired_device_mac())) {
                                    // Same first-match rule as the legacy callback: BLE_DEVICE is
                                    // set first, then connect is posted to the main handler.
                                    if(BLE_DEVICE==null){
                                        BLE_DEVICE = result.getDevice();
                                        CURRENT_DEVICE_NAME = device_name;
                                        App.gMainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                connect(BLE_DEVICE.getAddress());
                                            }
                                        });
                                    }

                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // A failed start only shows a toast. isBleScanning stays true until the finish
                // runnable clears it.
                Toast.makeText(App.getApplication().getApplicationContext(), App.getApplication().getResources().getString(R.string.toast_on_scan_failed), Toast.LENGTH_LONG).show();

            }
        };

        // If Bluetooth is off, the scanner comes back null here; startBleScan and the finish
        // runnable fetch it again.
        mBluetoothLeScanner=mBluetoothAdapter.getBluetoothLeScanner();
        mScanSetting= new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

        mList_scanFilter = new ArrayList<ScanFilter>();

        mList_scanFilter.add(new ScanFilter.Builder().setDeviceName(DEVICE_NAME).setServiceUuid(new ParcelUuid(UUID_BATTERY_MONITOR_Services)).build());
        //set device name 2 scan
        mList_scanFilter.add(new ScanFilter.Builder().setDeviceName(DEVICE_NAME_1).setServiceUuid(new ParcelUuid(UUID_BATTERY_MONITOR_Services)).build());
    }

    /**
     * startBleScan posts this SCAN_PERIOD_5s after the start request. It stops the scan and, 100
     * ms later, clears the flag and tells the UI which kind of scan ended.
     */
    private Runnable BtScanningFinishedRunnable = new Runnable() {
        public void run() {

            // Stays false only when Bluetooth is off on API 21 and above; then neither the flag
            // nor the UI is updated.
            boolean sendOrNot = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothLeScanner == null) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                if (App.gBleService.isBtEnabled()) {
                    mBluetoothLeScanner.stopScan(mScanCallback_21);
                    sendOrNot = true;
                }
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback_18);
                sendOrNot = true;
            }

            if (sendOrNot) {
                // isBleScanning stays true for these 100 ms after the stop call.
                App.gMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isBleScanning = false;// set status stop scan here

                        // A scan type of 0 sends no finish message.
                        if (current_scan_type == SCAN_TYPE_FOR_REGISTER) {
                            App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_BT_SCAN_FINISHED_FOR_REGISTER, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
                        }
                        if (current_scan_type == SCAN_TYPE_FOR_CONNECT) {
                            App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_BT_SCAN_FINISHED_FOR_CONNECT, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
                        }
                    }
                },100);
            }
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            BleAdvertisedData badata= BleUtil.parseAdertisedData(scanRecord);
            // Same matching rules as mLeScanCallback_18, except that the advertisement is parsed
            // before the cached name is checked.
            String device_name= device.getName();

            if(device_name==null){
                device_name= badata.getName();
            }

            if(device_name!=null){

                if(device_name.equalsIgnoreCase(DEVICE_NAME)|| device_name.equalsIgnoreCase(DEVICE_NAME_1)){

                    if(need2ConnectAfterScan){
                        if(App.gCurrent_vehicle_info !=null){
                            if(device.getAddress().equalsIgnoreCase(App.gCurrent_vehicle_info.getPaired_device_mac())){

                                if(BLE_DEVICE==null) {
                                    BLE_DEVICE = device;
                                    CURRENT_DEVICE_NAME = device_name;

                                    App.gMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The captured device's address is used directly
                                            // instead of BLE_DEVICE's.
                                            connect(device.getAddress());
                                        }
                                    });
                                }

                            }
                        }

                    }else{

                        if(current_scan_type==SCAN_TYPE_FOR_REGISTER){
                            App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_ADD_DEVICE_TO_LIST_FOR_REGISTER, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, device.getAddress());
                        }
                        else if(current_scan_type==SCAN_TYPE_FOR_CONNECT){
                            App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_ADD_DEVICE_TO_LIST_FOR_CONNECT, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, device.getAddress());
                        }
                    }

                }
            }

        }
    };

/**
 * Ends the Note 4 update scan after SCAN_PERIOD_FOR_NOTE4_UPDATE and clears the scan flag.
 */
private Runnable BtScanningFinishedRunnable4Update= new Runnable() {
    public void run() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback4Update);
        isBleScanning = false;
    }
};
    /**
     * Ignores every result; this scan's results are not used.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback4Update = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    };

    public void startBleScan2ForceNote4Update(MainHandler mainHandler) {

        // This scan always uses the legacy startLeScan with a no-op callback, whatever the API
        // level. It is stopped after SCAN_PERIOD_FOR_NOTE4_UPDATE (188 ms).
        isBleScanning = true;

        mBluetoothAdapter.startLeScan(mLeScanCallback4Update);
        // The stop is posted on the caller's handler, and each call posts its own stop.
        mainHandler.postDelayed(BtScanningFinishedRunnable4Update, SCAN_PERIOD_FOR_NOTE4_UPDATE);
    }

    // implements callback methods for GATT events that the app cares about. For example,connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new MyBluetoothGattCallback();

    /**
     * Receives every GATT event for the connection made by connect. Steps that touch the UI or
     * start a new connect are posted to App.gMainHandler, not run on the callback's thread.
     */
    private class MyBluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                // A connected report with status 133 is treated as failed: the gatt is closed and,
                // if BLE_DEVICE is set, connect is retried through the main handler.
                // mConnectionState was already set to CONNECTED before this check.
                if(status==133){

                    if(gatt!=null){
                        gatt.close();
                        App.waitIdle();
                    }
                    if(BLE_DEVICE!=null){
                        App.gMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connect(BLE_DEVICE.getAddress());
                            }
                        });
                    }

                }else{

                    // Which global gets the address depends on App.gLatestVehicleName. A monitor
                    // name fills gLatestConnectedMacForDefaultVehicle and clears
                    // gLatestVehicleMac; any other name does the reverse.
                    if(App.gLatestVehicleName.equalsIgnoreCase(DEVICE_NAME) || App.gLatestVehicleName.equalsIgnoreCase(DEVICE_NAME_1)){
                        App.gLatestConnectedMacForDefaultVehicle = gatt.getDevice().getAddress();
                        App.gLatestVehicleMac = "";
                    }else{
                        App.gLatestConnectedMacForDefaultVehicle="";
                        App.gLatestVehicleMac = gatt.getDevice().getAddress();
                    }

                    if (mBleServiceCallback != null) {

                        App.gMainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // The order is: notify the UI, set the global flag, then start
                                // discovery. Discovery uses the mBluetoothGatt field, which holds
                                // the gatt from the latest connect.
                                mBleServiceCallback.notifyConnectedGATT();
                                App.gIsDeviceConnected = true;
                                mBleServiceCallback.setConnectionStatue(true);

                                mBluetoothGatt.discoverServices();
                            }
                        });
                    }
                }

            } else if (newState == STATE_DISCONNECTED) {
                // A disconnect clears the default-vehicle MAC, the state and the latest update
                // time before the callback check.
                App.gLatestConnectedMacForDefaultVehicle = "";

                mConnectionState = STATE_DISCONNECTED;

                App.setLatestUpdateTime(0);
                if (mBleServiceCallback != null) {

                    mBleServiceCallback.notifyDisconnectedGATT();
                    App.gIsDeviceConnected = false;
                    mBleServiceCallback.setConnectionStatue(false);

                    // Closing the gatt and then posting connect means every disconnect while
                    // BLE_DEVICE is set starts a new connection attempt.
                    if(gatt!=null){
                        gatt.close();
                        App.waitIdle();
                    }
                    if(BLE_DEVICE!=null){
                        App.gMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connect(BLE_DEVICE.getAddress());
                            }
                        });

                    }
                }

            }
        }

        // subscribe to the Battery monitor notifications here
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Each notify subscription queues a descriptor write, and the battery-level read is
            // queued too; one of them is in flight at a time, in whichever order the services
            // come. See writeGattDescriptor and readCharacteristic for the ordering.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                final List<BluetoothGattService> gattServices = gatt.getServices();
                for(BluetoothGattService service : gattServices) {

                    if(service.getUuid().equals(UUID_BATTERY_MONITOR_Services)) {
                        mBluetoothGattService = gatt.getService(UUID_BATTERY_MONITOR_Services);

                        mBluetoothGattCharacteristic_notify_voltage_and_count = mBluetoothGattService.getCharacteristic(UUID_BATTERY_MONITOR_Notify_Voltage);
                        // Both subscriptions go through the descriptor queue, so the temperature
                        // write waits for the voltage write's onDescriptorWrite.
                        setCharacteristicNotification(mBluetoothGattCharacteristic_notify_voltage_and_count, true);

                        mBluetoothGattCharacteristic_notify_temp = mBluetoothGattService.getCharacteristic(UUID_BATTERY_MONITORY_Notify_Temperature);
                        setCharacteristicNotification(mBluetoothGattCharacteristic_notify_temp, true);

                        mBluetoothGattCharacteristic_write = mBluetoothGattService.getCharacteristic(UUID_BATTERY_MONITOR_Write);

                    }else if(service.getUuid().equals(UUID_BATTERY_Services)){
                        mBluetoothGattService_battery = gatt.getService(UUID_BATTERY_Services);
                        mBluetoothGattCharacteristic_battery_level_notify = mBluetoothGattService_battery.getCharacteristic(UUID_BATTERY_LEVEL_Notify);
                        // The battery level is read once on discovery; onCharacteristicChanged
                        // triggers later reads.
                        readCharacteristic(mBluetoothGattCharacteristic_battery_level_notify);
                    }

                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Queue.remove throws on an empty queue, so every read must be issued through
            // readCharacteristic to keep the queue in step.
            characteristicReadQueue.remove();

            // Pending descriptor writes go next, then any queued read, as in onDescriptorWrite.
            if (descriptorWriteQueue.size() > 0)
                mBluetoothGatt.writeDescriptor(descriptorWriteQueue.element());
            else if (characteristicReadQueue.size() > 0)
                mBluetoothGatt.readCharacteristic(characteristicReadQueue.element());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful Battery Level read updates the value and the throttle time. A
                // failed read of any characteristic sets the level to BATTERY_LEVEL_VALUE_NONE.
                if(characteristic.getUuid().equals(UUID_BATTERY_LEVEL_Notify)) {
                    current_trigger=System.currentTimeMillis();
                    // The first byte is the percentage; for example, 0x4B gives 75.
                    int batteryValue = characteristic.getValue()[0];
                    MainUI_BatteryMonitor.gBatteryLevelValue = batteryValue;
                }

            }else{
                MainUI_BatteryMonitor.gBatteryLevelValue = MainUI_BatteryMonitor.BATTERY_LEVEL_VALUE_NONE;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Runs for any successful characteristic write; a failed write changes nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Example: a stored count of 12 and CYCLES_NEED_TO_BE_ADDED of 3 store 15, reset
                // the pending count to 0 and ask the UI to redraw the chart.
                int cy = App.gSharedPreferences.getInt(App.KEY_CHARGE_DISCHARGE_CYCLES, 0);
                App.gSharedPreferences.edit().putInt(App.KEY_CHARGE_DISCHARGE_CYCLES, App.CYCLES_NEED_TO_BE_ADDED + cy).apply();
                App.CYCLES_NEED_TO_BE_ADDED=0;

                App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_UPDATE_CYCLES_CHART, MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null); // count cleared successfully

                DataOperator_BatteryMonitor.stopClearCount();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Decoding runs before the voltage check below, which reads App.CURRENT_VOLT.
            processCharacteristicData(characteristic);

            float volt_temp = 0;
            // Drops the last character before parsing; for example, "52.6V" gives 52.6.
            // Float.valueOf throws NumberFormatException if the rest is not a number.
            if (App.CURRENT_VOLT.length() > 1) {
                volt_temp = Float.valueOf(App.CURRENT_VOLT.substring(0, App.CURRENT_VOLT.length() - 1));
            }

            // A read is triggered only when the voltage is at least 0 and is either below the LOW
            // bound or at or above the HIGH bound; values in between never read.
            if ((volt_temp >=0 &&volt_temp<MainUI_BatteryMonitor.BATTERY_VOLT_NOT_CONNECTED_LOW) || (volt_temp >=0&&volt_temp>=MainUI_BatteryMonitor.BATTERY_VOLT_NOT_CONNECTED_HIGH)) {
                if (current_trigger == 0) {

                    readCharacteristic(mBluetoothGattCharacteristic_battery_level_notify);
                    current_trigger = System.currentTimeMillis();
                }else{
                    long temp = System.currentTimeMillis();
                    // Example: with a trigger at 1,000,000 ms, a notification at 1,200,000 skips
                    // the read, and one at 1,300,000 or later reads and moves the trigger.
                    if ((temp - current_trigger) >= INTERVAL_READ_BATTERY_LEVEL) {

                        readCharacteristic(mBluetoothGattCharacteristic_battery_level_notify);

                        current_trigger = temp;
                    }
                }

            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The signal strength reaches the UI only when a callback is registered.
            if (mBleServiceCallback != null) {
                mBleServiceCallback.displayRssi(rssi);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Same rule as in onCharacteristicRead: every descriptor write must come through
            // writeGattDescriptor, or remove throws on an empty queue.
            descriptorWriteQueue.remove();  //pop the item that we just finishing writing

            //if there is more to write
            if ( descriptorWriteQueue.size() > 0 )
                mBluetoothGatt.writeDescriptor(descriptorWriteQueue.element());

                //if there is more to read
            else if (characteristicReadQueue.size() >0 )
                mBluetoothGatt.readCharacteristic(characteristicReadQueue.element());
        }


    }

    private void startReadRssi() {
    }

    private void stopReadRssi(){
    }

    /**
     * Null is ignored, so this method cannot unregister a callback.
     */
    public void setBleServiceCallback(BleServiceCallback cb) {
        if (cb != null) {
            mBleServiceCallback = cb;
        }
    }

    // Callbacks for activities that use any BLE Service
    public interface BleServiceCallback {

        /**
         * Implemented by the UI. Of these methods, this class calls notifyConnectedGATT,
         * notifyDisconnectedGATT, setConnectionStatue, displayData and displayRssi.
         */
        void displayGATTServices();

        void setBtIcon(boolean isEnabled);

        void flashBtIcon(boolean isFlash);

        void notifyConnectedGATT();

        void notifyDisconnectedGATT();

        void setConnectionStatue(boolean connected);

        void displayData(String data);

        void displayRssi(int rssi);
    }

    // Characteristic handling
    private void processCharacteristicData(BluetoothGattCharacteristic characteristic) {
        // Each voltage or temperature notification is turned into hex text with a space after each
        // byte, for example bytes 0x01 0xFA give "01 FA ", and passed to
        // DataOperator_BatteryMonitor. msg pairs the raw bytes, decoded with the default charset,
        // with that hex line. For any other UUID, msg stays null and displayData receives null.
        String msg = null;
        if(characteristic.getUuid().equals(UUID_BATTERY_MONITOR_Notify_Voltage)){
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data){
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                msg = new String(data) + "\n" + stringBuilder.toString();

                DataOperator_BatteryMonitor.processBatteryMonitorCountAndVolt(stringBuilder.toString());
            }
        }

        if(characteristic.getUuid().equals(UUID_BATTERY_MONITORY_Notify_Temperature)){
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data){
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                msg = new String(data) + "\n" + stringBuilder.toString();
                DataOperator_BatteryMonitor.processBatteryMonitorTemp(stringBuilder.toString());
            }
        }

        if(characteristic.getUuid().equals(UUID_BATTERY_LEVEL_Notify)){
            int batteryValue = characteristic.getValue()[0];
        }

        if (mBleServiceCallback != null) {
            mBleServiceCallback.displayData(msg);
        }
    }

    /**
     * Same decoding as the private one-argument overload, callable from outside this class.
     */
    public void processCharacteristicData(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        String msg = null;
        if(characteristic.getUuid().equals(UUID_BATTERY_MONITOR_Notify_Voltage)){
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data){
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                msg = new String(data) + "\n" + stringBuilder.toString();

                DataOperator_BatteryMonitor.processBatteryMonitorCountAndVolt(stringBuilder.toString());
            }
        }

        if(characteristic.getUuid().equals(UUID_BATTERY_MONITORY_Notify_Temperature)){
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data){
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                msg = new String(data) + "\n" + stringBuilder.toString();
                DataOperator_BatteryMonitor.processBatteryMonitorTemp(stringBuilder.toString());
            }
        }

        if(characteristic.getUuid().equals(UUID_BATTERY_LEVEL_Notify)){
            int batteryValue = characteristic.getValue()[0];
        }

        if (mBleServiceCallback != null) {
            mBleServiceCallback.displayData(msg);
        }
    }

 // local binder to client
    public class LocalBinder extends Binder {

        /**
         * Returns the running instance. This works only for clients in the same process, since
         * LocalBinder is a plain Binder.
         */
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    public BleService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    /**
     * Unbinding closes the GATT connection, so a client that unbinds drops the link.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(final Intent intent){
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }



    /**
     * Shows a toast and returns false when the package manager reports no BLE feature.
     */
    public boolean isBleSupported() {
        boolean isSupported=true;

        if(!(App.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))){
            Toast.makeText(App.getApplication().getApplicationContext(), "Bluetooth LE is not supported on this device", Toast.LENGTH_LONG).show();
            isSupported=false;
        }

        return isSupported;
    }

    public boolean isBtEnabled(){

        // Needs initializeBT to have set mBluetoothAdapter first.
        return mBluetoothAdapter.isEnabled();
    }

    public void enableBt(Activity activity){
        // Ensures Bluetooth is enabled on the device.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's choice comes back to the activity's onActivityResult with
            // REQUEST_CODE_ENABLE_BLUETOOTH. Nothing is shown if Bluetooth is already on.
            activity.startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
        }
    }

    public void disableBt(){
        // Turns the radio off without asking the user, and ignores the returned boolean.
        mBluetoothAdapter.disable();
    }

    /**
     * Returns false when there is no BluetoothManager or adapter. On success, it builds the scan
     * callbacks for the device's API level; calling it again rebuilds them and the Lollipop
     * scanner.
     */
    public boolean initializeBT(){

        // Initializes Bluetooth adapter.
        if (mBluetoothManager == null) {

            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        //obtains BluetoothAdapter instance
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                initScanCallback_21();
            }else{
                initScanCallBack_18();
            }
            return true;
        }
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address. autoConnect is
     * false, so this is a direct attempt, and the new gatt replaces mBluetoothGatt.
     */
    public boolean connect(String address) {

        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            return false;
        }

        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mConnectionState = STATE_CONNECTING;

        return true;//this return does not means connect successfully.
    }

    public boolean connect2Device(){
        return true;
    }

    /**
     * The UI and the global flag go false before the disconnect request. The disconnected event
     * that follows closes the gatt and, when BLE_DEVICE is set and a callback is registered,
     * connects again.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        App.gIsDeviceConnected = false;

        if(mBleServiceCallback!=null) {
            mBleServiceCallback.setConnectionStatue(false);
        }

        mBluetoothGatt.disconnect();
        App.waitIdle();
    }

    /**
     * Nulling the field makes the read, write and disconnect methods return early until the next
     * connect.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            App.waitIdle();
        }
    }

    /**
     * Returns without queueing when there is no adapter or gatt, so nothing is left in the queue
     * to block later operations.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        characteristicReadQueue.add(characteristic);

        // A read is issued at once only when it is the sole queued read and no descriptor write is
        // pending. Otherwise onDescriptorWrite or onCharacteristicRead starts it after the last
        // descriptor write, so queued notification subscriptions go out before the next read.
        if ((characteristicReadQueue.size() == 1) && (descriptorWriteQueue.size() == 0))
            mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes directly without using the queues; completion arrives in onCharacteristicWrite.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Sends cmd as a write with response. On success, onCharacteristicWrite adds the pending
     * cycles to the stored count. Needs mBluetoothGattCharacteristic_write from discovery.
     */
    public void writeCharacteristic2ClearCount(byte[] cmd) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGattCharacteristic_write.setValue(cmd);
        mBluetoothGattCharacteristic_write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);//write with reply
        mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic_write);

        App.waitIdle();
    }

    /**
     * Handles only the voltage, temperature and Battery Level UUIDs and ignores any other. Each
     * one enables local delivery with setCharacteristicNotification and queues its client
     * configuration descriptor write.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        if(characteristic.getUuid().equals(UUID_BATTERY_MONITOR_Notify_Voltage)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            writeGattDescriptor(descriptor);
        }else if(characteristic.getUuid().equals(UUID_BATTERY_MONITORY_Notify_Temperature)){
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            writeGattDescriptor(descriptor);
        }else if(characteristic.getUuid().equals(UUID_BATTERY_LEVEL_Notify)){
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            writeGattDescriptor(descriptor);
        }


    }

    // Queue of Gatt Transactions

    private void writeGattDescriptor(BluetoothGattDescriptor d) {
        // The head of descriptorWriteQueue is the write in flight. Only the first queued
        // descriptor is written here, and only when no read is in flight; later ones wait until
        // onDescriptorWrite or onCharacteristicRead starts them, because Android's GATT client
        // takes one pending operation at a time.
        descriptorWriteQueue.add(d);
        if(descriptorWriteQueue.size() == 1 && characteristicReadQueue.size() == 0)
            mBluetoothGatt.writeDescriptor(d);

    }

    /**
     * Returns null before the first connect or after close.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

}
