/*
 * Holds the process-wide state of the battery monitor and starts it up. onCreate sets singleton,
 * then init starts the BLE service, registers a Bluetooth broadcast receiver, configures the image
 * loader, loads preferences and the vehicle list, and starts a polling timer on models matching
 * NOTE4_MODELS_PREFIX. Other classes read and write the public static fields directly: the current
 * vehicle, the latest voltage and temperature text, and the parsed preference lists.
 * sendWarningNew turns a warning type into email and SMS alerts from the current vehicle's
 * contacts, at most once per day per type after a send has started. Every static helper reaches
 * Android through singleton, so it must run after onCreate; quitApp stops the timer, the service
 * and the receiver, then kills the process.
 */
package com.galmetix.batterymonitor52rex.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.galmetix.batterymonitor52rex.R;
import com.galmetix.batterymonitor52rex.ble.BleService;
import com.galmetix.batterymonitor52rex.ble.BtReceiver;
import com.galmetix.batterymonitor52rex.entity.DatabaseOperator;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;
import com.galmetix.batterymonitor52rex.ui.MainHandler;
import com.galmetix.batterymonitor52rex.util.DataOperator_BatteryMonitor;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class App extends Application
{
	private static final String LOGTAG = App.class.getSimpleName();

	/**
	 * Compile-time switches for verbose logging; both are false, so any code guarded by them is
	 * skipped until they are set to true.
	 */
	public static final boolean LOGV_ENABLED = false;
	public static final boolean LOGV_ENABLED_DATA = false;

	/**
	 * Created by initDatabaseOperator during onCreate and null before that, so helpers that load
	 * vehicles must run after the Application is created.
	 */
	public static DatabaseOperator gDbOperator;
    /**
     * The vehicle whose contacts and warning sent-dates sendWarningNew, updateDateSentWarning and
     * getSMS_CONTENT read; all three dereference it without a null check, so it must be set before
     * any of them is called.
     */
    public static VehicleInfo gCurrent_vehicle_info;

	/**
	 * Created in init and handed by the forcing timer to the BLE service's forced scan; it is also
	 * a typical target for sendMsg2UI.
	 */
	public static MainHandler gMainHandler;
	/**
	 * Assigned in onCreate before init runs; every static helper that needs a Context, resources
	 * or a system service goes through it.
	 */
	private static App singleton;

	private static BtReceiver gBtReceiver;
	/**
	 * Not assigned in this class; quitApp closes it only when it is non-null.
	 */
	public static BleService gBleService;
	/**
	 * Kept so that stopBleService stops the same service component that startBleService started.
	 */
	public static Intent gIntent_ble;

	public static boolean gIsDeviceConnected = false;

	//for SharedPreferences
	public static SharedPreferences gSharedPreferences = null;

	/**
	 * String limits loaded by getWarningOptions; each falls back to VALUE_NONE when its key has
	 * never been stored.
	 */
	public static String gLow_voltage_limit_value;
	public static String gCritical_voltage_limit_value;
	public static String gCoin_cell_low_voltage_limit_value;
	public static String gLow_temperature_limit;
	public static String gHigh_temperature_limit;
	public static String gBattery_life_remaining;

	public static String gMobile_number_1;
	public static String gMobile_number_2;
	public static String gMobile_number_3;

	public static String gSendingMailboxAddr;
	public static String gSendingMailboxPwd;
	public static String gReceivingMailboxAddr_1;
	public static String gReceivingMailboxAddr_2;
	public static String gReceivingMailboxAddr_3;


	public static boolean gIsSendSmsEnable = false;
	public static boolean gIsSendEmailEnable = false;

	/**
	 * Default that getWarningOptions returns for every missing string preference, so callers
	 * compare against this value rather than null.
	 */
	public static final String VALUE_NONE = "none";

	public static int CYCLES_NEED_TO_BE_ADDED = 0;
	public static boolean NEED_TO_SEND_WARNING = false;

	public static final String KEY_NEED_TO_SEND_WARNING = "need_to_send_warning";

	/**
	 * Preference keys whose string values are what is stored on disk; renaming one would leave
	 * settings saved under the old key unread.
	 */
	public static final String KEY_RATED_BATTERY_LIFE_IN_YEARS = "rated_battery_life";
	public static final String KEY_CHARGE_DISCHARGE_CYCLES = "charge_discharge_cycles";
	public static final String KEY_START_DATE = "start_date";

	public static final String KEY_FIRST_TIME_LAUNCH_DATE = "first_time_launch_time";

    public static final String KEY_WARNED_DATE = "warned_date";
    public static final String KEY_BATTERY_MODEL = "battery_model";

	public static final String KEY_LOW_VOLTAGE_LIMIT_VALUE = "low_voltage_limit_value";
	public static final String KEY_CRITICAL_VOLTAGE_LIMIT_VALUE = "critical_voltage_limit_value";
	public static final String KEY_COIN_CELL_LOW_VOLTAGE_LIMIT_VALUE = "coin_cell_low_voltage_limit_value";
	public static final String KEY_LOW_TEMPERATURE_LIMIT = "low_temperature_limit";
	public static final String KEY_HIGH_TEMPERATURE_LIMIT = "high_temperature_limit";
	public static final String KEY_BATTERY_LIFE_REMAINING = "battery_life_remaining";

	public static final String KEY_MOBILE_NUMBER_1 = "mobile_number_1";
	public static final String KEY_MOBILE_NUMBER_2 = "mobile_number_2";
	public static final String KEY_MOBILE_NUMBER_3 = "mobile_number_3";

	public static final String KEY_SENDING_MAILBOX_ADDR = "sending_mailbox_addr";
	public static final String KEY_SENDING_MAILBOX_PWD = "sending_mailbox_pwd";
	public static final String KEY_RECEIVING_MAILBOX_ADDR = "receiving_mailbox_addr";
	public static final String KEY_RECEIVING_MAILBOX_ADDR_1 = "receiving_mailbox_addr_1";
	public static final String KEY_RECEIVING_MAILBOX_ADDR_2 = "receiving_mailbox_addr_2";
	public static final String KEY_RECEIVING_MAILBOX_ADDR_3 = "receiving_mailbox_addr_3";

	public static final String KEY_LATEST_VEHICLE_NAME = "latest_vehicle_name";
	public static final String KEY_LATEST_VEHICLE_MAC = "latest_vehicle_mac";

	public static final String KEY_LAST_VEHICLE_ID = "last_vehicle_id";

	/**
	 * Warning type codes accepted by sendWarningNew and updateDateSentWarning. Each selects its
	 * own sent-date field on the current vehicle, and a number outside 1 to 7 matches no case, so
	 * nothing is sent or recorded.
	 */
	public static final int TYPE_WARNING_LOW_VOLTAGE = 1;
	public static final int TYPE_WARNING_CRITICAL_VOLTAGE = 2;
	public static final int TYPE_WARNING_HIGH_TEMPERAUTRE = 3;
	public static final int TYPE_WARNING_LOW_TEMPERAUTRE = 4;
	public static final int TYPE_WARNING_BATTERY_LIFE_REMAINING = 5;

	public static final int TYPE_WARNING_TEMPERATURE_OVERHEAT = 6;
	public static final int TYPE_WARNING_TEMPERATURE_UNDERCOOL = 7;

    public static final String KEY_IS_WARNING_ENABLE = "isWarningEnable";

	public static final String KEY_VEHICLE_NAMES = "vehicle_names";
	public static final String KEY_BATTERY_MONITOR_MACs = "battery_monitor_macs";

	/**
	 * Reloaded from gDbOperator by initDatabaseOperator and refresh_gArrayList_vehicle_info.
	 */
	public static ArrayList<VehicleInfo> gArraylist_vehicle_info;
	/**
	 * Built in init by split2List from the joined strings below; as built there, they hold no
	 * empty entries.
	 */
	public static ArrayList<String> gArrayList_vehicle_names = null;
	public static ArrayList<String> gArrayList_battery_monitor_macs = null;

	/**
	 * Raw ';'-joined preference values that the two lists above are parsed from.
	 */
	public static String gVehicleNames = "";
	public static String gBatteryMonitorMACs = "";

	public static String gLatestVehicleName = "";
	public static String gLatestVehicleMac = "";

	public static String gLatestConnectedMacForDefaultVehicle = "";

	/**
	 * Latest readings as text for the warning SMS. The voltage starts as "0" and the temperatures
	 * start as null, which the concatenation in getSMS_CONTENT renders as the text null.
	 */
	public static String CURRENT_VOLT = "0";
	public static String CURRENT_TEMP_C;
	public static String CURRENT_TEMP_F;

	public static final String KEY_REGION = "region";

	public static final String C_TEMP_UNIT = "℃";
	public static final String F_TEMP_UNIT = "℉";

	public static final String KEY_LOW_TEMPERATURE_UNIT_IS_CENTIGRADE =
		"low_temperature_unit_is_centigrade";
	public static final String KEY_HIGH_TEMPERATURE_UNIT_IS_CENTIGRADE =
		"high_temperature_unit_is_centigrade";

	/**
	 * Separator that split2List uses for the vehicle-name and MAC lists.
	 */
	public static final String SPLITTER_SEMICOLON = ";";
	private static final String STRING_SPACE = " ";
	
	//RUNTIME PERMISSIONS
	public static final int REQUEST_RUNTIME_PERMISSIONS = 101;

	/**
	 * Set once in init from Build.MODEL; it decides whether init starts the forcing timer and
	 * whether quitApp cancels it.
	 */
	private static boolean isNote4Model = false;

	/**
	 * Compares only the start of the trimmed Build.MODEL, so any model string that begins with
	 * NOTE4_MODELS_PREFIX matches, whatever follows it.
	 */
	private static boolean isNote4OrNot()
	{
		boolean result = false;
		String model = Build.MODEL;

		if (model.trim().startsWith(NOTE4_MODELS_PREFIX))
		{
			result = true;
		}

		return result;
	}

	/**
	 * Timer that forces data updates on Note 4 models
	 */
	private static Timer gForcingUpdateTimerTask = new Timer();
	/**
	 * A reading counts as stale once LATEST_UPDATE_TIME is at least this many milliseconds old.
	 */
	private static final int UPDATE_TIME_OUT = 5000;
    /**
     * Timer period in milliseconds. With the 5000 ms timeout, a stalled data stream is noticed 5
     * to 12 seconds after its last update, depending on where the tick falls.
     */
    private static final int repeatInterval = 7000;
    private static final String NOTE4_MODELS_PREFIX = "SM-N910";

	/**
	 * For NOTE 4 model
	 */
	private static void startForcingUpdateTimerTask()
	{
		// Runs on the Timer's own background thread, not the main thread: first with no delay,
		// then every repeatInterval ms.
		gForcingUpdateTimerTask.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Zero means no update has been recorded yet, so the task idles until the first
				// setLatestUpdateTime call. Example: last update at 100000 and tick at 106000
				// gives 6000 >= 5000, so a scan is considered.
				if (LATEST_UPDATE_TIME != 0 &&
					System.currentTimeMillis() - LATEST_UPDATE_TIME >= UPDATE_TIME_OUT)
				{
					// A scan starts only while connected and not already scanning, so later ticks
					// during a running scan do not start a second one.
					if (BleService.mConnectionState == BleService.STATE_CONNECTED)
					{
						if (!BleService.isBleScanning())
						{
							gBleService.startBleScan2ForceNote4Update(gMainHandler);
						}
					}
				}
			}
		}, /*delay=*/0, /*period=*/repeatInterval);
	}

	/**
	 * When APP quits
	 */
	private static void endForcingUpdateTimerTask()
	{
		//cancel the timer
		if (gForcingUpdateTimerTask != null)
		{
			// A cancelled java.util.Timer cannot schedule new tasks, so the forcing task cannot be
			// restarted in this process; quitApp kills the process right after.
			gForcingUpdateTimerTask.cancel();
		}
	}
	
	/**
	 * Epoch milliseconds of the most recent data update, written through setLatestUpdateTime and
	 * read by the timer thread.
	 */
	private static long LATEST_UPDATE_TIME = 0;
	
	/**
	 * Pass System.currentTimeMillis() values, because the timer task measures staleness against
	 * that clock.
	 */
	public static void setLatestUpdateTime(long updateTime)
	{
		LATEST_UPDATE_TIME = updateTime;
	}

	/**
	 * Whether the battery setting fragment is showing
	 */
	private static boolean whenBatterySettingFragment = false;

	public static boolean isWhenBatterySettingFragment()
	{
		return whenBatterySettingFragment;
	}

	public static void setWhenBatterySettingFragment(
		boolean whenBatterySettingFragment)
	{
		App.whenBatterySettingFragment = whenBatterySettingFragment;
	}

	/**
	 * Builds the SMS body from the app name, localized fragments, the vehicle name in parentheses,
	 * the voltage and the Celsius/Fahrenheit temperatures. Example: a vehicle named Van 1 gives
	 * "(Van 1)", and a null name gives "()".
	 */
	static String getSMS_CONTENT()
	{
		String current_vehicle_name = gCurrent_vehicle_info.getVehicle_name();
		String vehicle_name;

		if (current_vehicle_name == null)
		{
			vehicle_name = "()";
		}
		else
		{
			vehicle_name = "(" + current_vehicle_name + ")";
		}

		// Only STRING_SPACE is inserted between the parts, so any other spacing or punctuation
		// must come from the string resources themselves.
		return singleton.getResources().getString(R.string.app_name) + STRING_SPACE
			+ singleton.getResources().getString(R.string.warning_sms_content_1)
			+ vehicle_name
			+ singleton.getResources().getString(R.string.warning_sms_content_volt_is)
			+ STRING_SPACE + CURRENT_VOLT
			+ singleton.getResources().getString(R.string.warning_sms_content_temperature_is)
			+ STRING_SPACE + CURRENT_TEMP_C + "/" + CURRENT_TEMP_F;
	}

	/**
	 * Checks only the active network; when there is none, getActiveNetworkInfo returns null and
	 * this returns false instead of throwing.
	 */
	public static boolean isNetworkConnected()
	{
		ConnectivityManager connectivityManager =
			(ConnectivityManager) singleton.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		if (netInfo == null)
		{
			return false;
		}

		return netInfo.isConnected();
	}
	
    public static int getSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }

	/**
	 * @param activity
	 * @return
	 */
	public static boolean checkAndRequestRuntimePermissions(Activity activity)
	{
		// Returns true only when SEND_SMS and ACCESS_FINE_LOCATION are both already granted.
		// Otherwise it requests the missing ones under REQUEST_RUNTIME_PERMISSIONS and returns
		// false at once; the user's answer arrives later in the activity's
		// onRequestPermissionsResult.
		boolean result = true;

		int permissionSendMessage = ContextCompat.checkSelfPermission(activity,
			Manifest.permission.SEND_SMS);
		int permissionLocation = ContextCompat.checkSelfPermission(activity,
			Manifest.permission.ACCESS_FINE_LOCATION);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if (permissionSendMessage != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
		}

		if (permissionLocation != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		// Only the missing permissions are requested, so a user who granted SMS but not location
		// is asked for location alone.
		if (!listPermissionsNeeded.isEmpty())
		{
			result = false;

			ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(
				new String[listPermissionsNeeded.size()]),
				REQUEST_RUNTIME_PERMISSIONS);
		}

		return result;
	}

	/**
	 * for Build.VERSION >= 23
	 * @param fragment
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean checkAndRequestRuntimePermissions(Fragment fragment)
	{
		// Fragment variant: it uses the framework Activity.checkSelfPermission, available from API
		// 23, and requests through the fragment so the result reaches the fragment's
		// onRequestPermissionsResult. The fragment must be attached, since getActivity() is
		// dereferenced.
		boolean result = true;

		int permissionSendMessage =
			fragment.getActivity().checkSelfPermission(Manifest.permission.SEND_SMS);
		int permissionLocation = fragment.getActivity().checkSelfPermission(
			Manifest.permission.ACCESS_FINE_LOCATION);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if (permissionSendMessage != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
		}

		if (permissionLocation != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if (!listPermissionsNeeded.isEmpty())
		{
			result = false;
			fragment.requestPermissions(listPermissionsNeeded.toArray(
				new String[listPermissionsNeeded.size()]), REQUEST_RUNTIME_PERMISSIONS);
		}

		return result;
	}
	
	//check whether there is a sim card or not
	private static boolean hasSimCard()
	{
		// Only SIM_STATE_ABSENT and SIM_STATE_UNKNOWN count as no SIM; every other state, such as
		// PIN required or network locked, counts as present and leads to an SMS attempt.
		boolean result = true;
		
		TelephonyManager telMgr = (TelephonyManager)
				singleton.getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing telephony service is treated the same as having no SIM.
		if (null == telMgr)
		{
			return false;
		}
		
		int simState = telMgr.getSimState();
		
		switch (simState)
		{
			case TelephonyManager.SIM_STATE_ABSENT:
				result = false;//no SIM card
				break;
			case TelephonyManager.SIM_STATE_UNKNOWN:
				result = false;
				break;
		}
		
		return result;
	}

	
	/**
	 * Replaces the shared list with a fresh read from the database; call it after vehicle rows
	 * change so readers of gArraylist_vehicle_info see them.
	 */
	public static void refresh_gArrayList_vehicle_info()
	{
		gArraylist_vehicle_info = gDbOperator.getAllVehicleInfoFromDb();
	}

	private static void initDatabaseOperator()
	{
		// Opens batterymonitor.db at schema version 1 and loads all vehicles; it needs singleton
		// as its Context, so it runs from init inside onCreate.
		gDbOperator = new DatabaseOperator(singleton, "batterymonitor.db", null, 1);
		gDbOperator.connect2Db();
		gArraylist_vehicle_info = gDbOperator.getAllVehicleInfoFromDb();
	}

	public static boolean waitIdle()
	{
		// 300 / 10 gives 30, and the pre-decrement loop sleeps at counts 29 down to 1, so the call
		// blocks the calling thread for about 290 ms; interruptions are printed and ignored.
		int waitCnt = 300;
		waitCnt /= 10;

		while (--waitCnt > 0)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (waitCnt > 0)
			return true;
		else
		{
			return false;
		}
	}

	public static void initImageLoader(Context context)
	{
		// NORM_PRIORITY - 2 is 3, so loading threads run below normal priority. LIFO loads the
		// most recently requested image first, disk cache files are named by an MD5 of the image
		// URI, and debug logging is on.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 
	 * @param type_warning
	 * @param date
	 */
	private static void updateDateSentWarning(int type_warning, String date)
	{
		// Calls the matching setter on gCurrent_vehicle_info only and never touches gDbOperator;
		// an unknown type changes nothing.
		switch (type_warning)
		{
			case TYPE_WARNING_LOW_VOLTAGE:
				gCurrent_vehicle_info.setDate_warning_sent_low_voltage(date);
				break;
			case TYPE_WARNING_CRITICAL_VOLTAGE:
				gCurrent_vehicle_info.setDate_warning_sent_critical_voltage(date);
				break;
			case TYPE_WARNING_HIGH_TEMPERAUTRE:
				gCurrent_vehicle_info.setDate_warning_sent_high_temperature(date);
				break;
			case TYPE_WARNING_LOW_TEMPERAUTRE:
				gCurrent_vehicle_info.setDate_warning_sent_low_temperature(date);
				break;
			case TYPE_WARNING_BATTERY_LIFE_REMAINING:
				gCurrent_vehicle_info.setDate_warning_sent_battery_life_remaining(date);
				break;
			case TYPE_WARNING_TEMPERATURE_OVERHEAT:
				gCurrent_vehicle_info.setDate_warning_sent_overheat_temperature(date);
				break;
			case TYPE_WARNING_TEMPERATURE_UNDERCOOL:
				gCurrent_vehicle_info.setDate_warning_sent_undercool_temperature(date);
				break;
		}
	}
	
    /**
     * 
     * @param type_warning
     */
    public static void sendWarningNew(int type_warning)
    {
		// Today's date string is compared with the stored sent-date for the chosen type. A value
		// that is null or shorter than two characters counts as never sent, and any other value
		// not equal to today (ignoring case) means not yet sent today. Example: a stored value
		// equal to today leaves need2Send false, and the method does nothing.
		String date_today = DataOperator_BatteryMonitor.getCurrentDate();
		String date_sent = null;
		boolean need2Send = false;

		//check whether previous warning should be sent or not
		switch (type_warning)
		{
			case TYPE_WARNING_LOW_VOLTAGE:
				date_sent = gCurrent_vehicle_info.getDate_warning_sent_low_voltage();
				if (date_sent == null || date_sent.length() < 2)
				{
					need2Send = true;//first time, send
				}
				else
				{
					//check whether sent today or not
					if (!date_sent.equalsIgnoreCase(date_today))
					{
						need2Send = true;//not yet sent today
					}
				}
				break;
			case TYPE_WARNING_CRITICAL_VOLTAGE:
				date_sent = gCurrent_vehicle_info.getDate_warning_sent_critical_voltage();

				if (date_sent == null || date_sent.length() < 2)
				{
					need2Send = true;//first time, send
				}
				else
				{
					//check whether sent today or not
					if (!date_sent.equalsIgnoreCase(date_today))
					{
						need2Send = true;//not yet sent today
					}
				}
				break;
			case TYPE_WARNING_HIGH_TEMPERAUTRE:
				date_sent = gCurrent_vehicle_info.getDate_warning_sent_high_temperature();

				if (date_sent == null || date_sent.length() < 2)
				{
					need2Send = true;//first time, send
				}
				else
				{
					//check whether sent today or not
					if (!date_sent.equalsIgnoreCase(date_today))
					{
						need2Send = true;//not yet sent today
					}
				}
				break;
			case TYPE_WARNING_LOW_TEMPERAUTRE:
				date_sent = gCurrent_vehicle_info.getDate_warning_sent_low_temperature();

				if (date_sent == null || date_sent.length() < 2)
				{
					need2Send = true;//first time, send
				}
				else
				{
					//check whether sent today or not
					if (!date_sent.equalsIgnoreCase(date_today))
					{
						need2Send = true;//not yet sent today
					}
				}
				break;
			case TYPE_WARNING_BATTERY_LIFE_REMAINING:
				date_sent = gCurrent_vehicle_info.getDate_warning_sent_battery_life_remaining();

				if (date_sent == null || date_sent.length() < 2)
				{
					need2Send = true;//first time, send
				}
				else
				{
					//check whether sent today or not
					if (!date_sent.equalsIgnoreCase(date_today))
					{
						need2Send = true;//not yet sent today
					}
				}
				break;
			case TYPE_WARNING_TEMPERATURE_OVERHEAT:
				date_sent = gCurrent_vehicle_info.getDate_warning_sent_overheat_temperature();

				if (date_sent == null || date_sent.length() < 2)
				{
					need2Send = true;//first time, send
				}
				else
				{
					//check whether sent today or not
					if (!date_sent.equalsIgnoreCase(date_today))
					{
						need2Send = true;//not yet sent today
					}
				}
				break;
			case TYPE_WARNING_TEMPERATURE_UNDERCOOL:
				date_sent = gCurrent_vehicle_info.getDate_warning_sent_undercool_temperature();

				if (date_sent == null || date_sent.length() < 2)
				{
					need2Send = true;//first time, send
				}
				else
				{
					//check whether sent today or not
					if (!date_sent.equalsIgnoreCase(date_today))
					{
						need2Send = true;//not yet sent today
					}
				}
				break;
		}

		//send warning
		if (need2Send)
		{
			//check whether network is connected or not
			if (isNetworkConnected())
			{
				// Email needs a sender account and password longer than 3 characters each, and
				// only recipients longer than 3 characters are used; a 3-character recipient is
				// skipped.
				String sending_account = gCurrent_vehicle_info.getMailbox_account();
				String sending_pwd = gCurrent_vehicle_info.getMailbox_pwd();

				//send warning by email
				if (sending_account != null && sending_account.length() > 3
					&& sending_pwd != null && sending_pwd.length() > 3)
				{
					String email_1 = gCurrent_vehicle_info.getMailbox_addr_1();
					String email_2 = gCurrent_vehicle_info.getMailbox_addr_2();

					if (email_1 != null && email_1.length() > 3)
					{
						// Each recipient gets its own EmailSenderService start with the sender
						// credentials and one address under KEY_RECEIVING_MAILBOX_ADDR. Sending
						// happens in that service, so the sent-date is recorded when the start is
						// requested, not when mail is delivered.
						Intent sendIntent = new Intent();
						sendIntent.putExtra(App.KEY_SENDING_MAILBOX_ADDR, sending_account);
						sendIntent.putExtra(App.KEY_SENDING_MAILBOX_PWD, sending_pwd);
						sendIntent.putExtra(App.KEY_RECEIVING_MAILBOX_ADDR, email_1);
						sendIntent.setClass(singleton, EmailSenderService.class);
						singleton.startService(sendIntent);

						//update warning sent date for current vehicle
						updateDateSentWarning(type_warning, date_today);
					}

					if (email_2 != null && email_2.length() > 3)
					{
						Intent sendIntent = new Intent();
						sendIntent.putExtra(App.KEY_SENDING_MAILBOX_ADDR, sending_account);
						sendIntent.putExtra(App.KEY_SENDING_MAILBOX_PWD, sending_pwd);
						sendIntent.putExtra(App.KEY_RECEIVING_MAILBOX_ADDR, email_2);
						sendIntent.setClass(singleton, EmailSenderService.class);
						singleton.startService(sendIntent);

						//update warning sent date for current vehicle
						updateDateSentWarning(type_warning, date_today);
					}
				}
			}
			else
			{
				// No network skips only the email part; the SMS part below still runs whenever a
				// SIM is present.
				Toast.makeText(singleton,
					singleton.getResources().getString(R.string.toast_no_internet_connection),
					Toast.LENGTH_SHORT).show();
			}
			
			// SMS goes out whatever the email outcome; each number longer than 3 characters gets
			// one text through SmsManager.
			if (hasSimCard())//check whether there has sim card or not
	    	{
				String num1 = gCurrent_vehicle_info.getMobile_number_1();
				String num2 = gCurrent_vehicle_info.getMobile_number_2();
				
	        	if (num1 != null && num1.length() > 3)
	        	{
	        		// The action includes the number, so the two recipients get distinct
	        		// PendingIntents even though both use request code 0.
	        		Intent sentIntent = new Intent("SMS_SENT_To_" + num1);
	                PendingIntent sentPI = 
	                		PendingIntent.getBroadcast(singleton, 0, sentIntent, 0);
	            	try
	            	{
	            		// The sent-date is updated only if sendTextMessage returns without
	            		// throwing, so a missing SEND_SMS permission (SecurityException) leaves
	            		// this warning eligible to be sent again later.
	            		SmsManager.getDefault().sendTextMessage(num1, null,
	            					getSMS_CONTENT(), sentPI, null);
	            		Toast.makeText(singleton, "Sending warning message",
	            				Toast.LENGTH_SHORT).show();

						updateDateSentWarning(type_warning, date_today);
	            	}
	            	catch (SecurityException se)
	            	{
	            		Toast.makeText(singleton,
	            			singleton.getResources().getString(R.string.permission_dialog_content),
	            			Toast.LENGTH_SHORT).show();
	            	}
	            	catch (IllegalArgumentException iae)
	            	{
	            		
	            	}
	        	}

				// The second number follows the same rules, and a failure on the first number does
				// not stop this one.
				if (num2 != null && num2.length() > 3)
				{
					Intent sentIntent = new Intent("SMS_SENT_To_" + num2);
	                PendingIntent sentPI = 
	                		PendingIntent.getBroadcast(singleton, 0, sentIntent, 0);
					try
					{
						SmsManager.getDefault().sendTextMessage(num2, null,
						getSMS_CONTENT(), sentPI, null);
						Toast.makeText(singleton, "Sending warning message",
						Toast.LENGTH_SHORT).show();

						updateDateSentWarning(type_warning, date_today);
					}
					catch (SecurityException se)
					{
						Toast.makeText(singleton,
							singleton.getResources().getString(R.string.permission_dialog_content),
							Toast.LENGTH_SHORT).show();
					}
					catch (IllegalArgumentException iae)
					{

					}
				}
	    	}	//END of "if (hasSimCard())"
	    	else
	    	{
	    		Toast.makeText(singleton,
	    			singleton.getResources().getString(R.string.toast_pls_insert_simcard),
	    			Toast.LENGTH_SHORT).show();
	    	}
		}
    }
    
	/**
	 * Get the warning options from shared preferences
	 */
	private static void getWarningOptions()
	{
		// Requires gSharedPreferences, which init sets; string keys default to VALUE_NONE and
		// NEED_TO_SEND_WARNING defaults to false.
		gLow_voltage_limit_value = gSharedPreferences.getString(
			KEY_LOW_VOLTAGE_LIMIT_VALUE, VALUE_NONE);
		gCritical_voltage_limit_value = gSharedPreferences.getString(
			KEY_CRITICAL_VOLTAGE_LIMIT_VALUE, VALUE_NONE);
		gCoin_cell_low_voltage_limit_value = gSharedPreferences.getString(
			KEY_COIN_CELL_LOW_VOLTAGE_LIMIT_VALUE, VALUE_NONE);
		gLow_temperature_limit = gSharedPreferences.getString(
			KEY_LOW_TEMPERATURE_LIMIT, VALUE_NONE);
		gHigh_temperature_limit = gSharedPreferences.getString(
			KEY_HIGH_TEMPERATURE_LIMIT, VALUE_NONE);
		gBattery_life_remaining = gSharedPreferences.getString(
			KEY_BATTERY_LIFE_REMAINING, VALUE_NONE);

		gMobile_number_1 = gSharedPreferences.getString(KEY_MOBILE_NUMBER_1, VALUE_NONE);
		gMobile_number_2 = gSharedPreferences.getString(KEY_MOBILE_NUMBER_2, VALUE_NONE);
		gMobile_number_3 = gSharedPreferences.getString(KEY_MOBILE_NUMBER_3, VALUE_NONE);

		gSendingMailboxAddr = gSharedPreferences.getString(KEY_SENDING_MAILBOX_ADDR, VALUE_NONE);
		gSendingMailboxPwd = gSharedPreferences.getString(KEY_SENDING_MAILBOX_PWD, VALUE_NONE);
		gReceivingMailboxAddr_1 = gSharedPreferences.getString(KEY_RECEIVING_MAILBOX_ADDR_1, VALUE_NONE);
		gReceivingMailboxAddr_2 = gSharedPreferences.getString(KEY_RECEIVING_MAILBOX_ADDR_2, VALUE_NONE);
		gReceivingMailboxAddr_3 = gSharedPreferences.getString(KEY_RECEIVING_MAILBOX_ADDR_3, VALUE_NONE);
		NEED_TO_SEND_WARNING = gSharedPreferences.getBoolean(KEY_NEED_TO_SEND_WARNING, false);
	}

	private void regBtReceiver()
	{
		// Registered on the application context, so it keeps receiving adapter on/off,
		// connection-state, scan-mode and bond changes until unregBtReceiver, whichever activity
		// is showing.
		gBtReceiver = new BtReceiver();
		IntentFilter gIntentFilter = new IntentFilter();

		//bluetooth status changed
		gIntentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		gIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		//device scan mode
		gIntentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

		//device bounding situation
		gIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		singleton.registerReceiver(gBtReceiver, gIntentFilter);
	}

	private static void unregBtReceiver()
	{
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so call this once for each regBtReceiver.
		singleton.unregisterReceiver(gBtReceiver);
	}

	private static void startBleService()
	{
		// startService keeps the service running across activity lifetimes until stopBleService;
		// the intent is stored so the stop call matches it.
		gIntent_ble = new Intent(singleton, BleService.class);
		singleton.startService(gIntent_ble);
	}

	/**
	 * Only used when APP finally quit
	 */
	private static void stopBleService()
	{
		// gIntent_ble is set only by startBleService, which init calls, so this must not run
		// before onCreate.
		singleton.stopService(gIntent_ble);
	}

	/**
	 * Quit the APP
	 * @param activity
	 */
	public static void quitApp(Activity activity)
	{
		//cancel the timer task
		if (App.isNote4Model)
		{
			endForcingUpdateTimerTask();
		}

		// The timer is cancelled first so it cannot request a scan during teardown; then the BLE
		// connection is closed, the service stopped and the receiver unregistered.
		if (gBleService != null)
		{
			gBleService.close();
		}

		stopBleService();
		unregBtReceiver();

		// killProcess ends the whole process at once, so no lifecycle callbacks run after this
		// line and all static state is rebuilt on the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void init()
	{
		//start ble service
		startBleService();

		//register BroadcastReceiver
		regBtReceiver();

		initImageLoader(singleton);

		gMainHandler = new MainHandler();
		gSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		String first_time = gSharedPreferences.getString(KEY_FIRST_TIME_LAUNCH_DATE, "");

		// Written only when no stored value of 3 or more characters exists; yyyy-MM-dd always
		// yields 10 characters, so the date is set on first launch and kept afterwards.
		if (first_time.length() < 3)
		{
			//store the first launch date
			Date date = new Date();
			// Locale.US keeps the digits ASCII whatever the device locale is.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String current_date = sdf.format(date);

			gSharedPreferences.edit().putString(KEY_FIRST_TIME_LAUNCH_DATE, current_date).apply();
		}

		// The ';'-joined lists that BatterySettingFragment.writeSetting appends to.
		gVehicleNames = gSharedPreferences.getString(KEY_VEHICLE_NAMES, "");
		gBatteryMonitorMACs = gSharedPreferences.getString(KEY_BATTERY_MONITOR_MACs, "");
		// Parsed into lists as soon as they are loaded, before the database is opened.
		gArrayList_vehicle_names = split2List(gVehicleNames);
		gArrayList_battery_monitor_macs = split2List(gBatteryMonitorMACs);

		initDatabaseOperator();

		isNote4Model = isNote4OrNot();

		if (isNote4Model)
		{
			startForcingUpdateTimerTask();
		}
	}

	/**
	 * Splits on ';' and drops empty pieces. Examples: "A;B" gives [A, B], "A;;B;" gives [A, B],
	 * and an input with no non-empty piece gives an empty list.
	 */
	private static ArrayList<String> split2List(String joined)
	{
		ArrayList<String> list = new ArrayList<>();

		for (String item : joined.split(SPLITTER_SEMICOLON))
		{
			if (item.length() > 0)
			{
				list.add(item);
			}
		}

		return list;
	}

	public static void sendMsg2UI(Handler handler, int what, int arg1,
									 int arg2, Object obj)
	{
		// Takes a message from the shared pool with Message.obtain and queues it to the handler's
		// thread; a null handler drops it silently.
		if (handler != null)
		{
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			handler.sendMessage(msg);
		}
	}

	public static String getAppVersion()
	{
		// Returns the package's versionName, or null when the lookup throws NameNotFoundException.
		String version = null;

		try
		{
			PackageInfo pInfo = singleton.getPackageManager().getPackageInfo(
				singleton.getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return version;
	}

	/**
	 * Enable or disable full screen for certain activities.
	 * 
	 * @param activity
	 * @param ON_OFF
	 *            Refer to full screen turn on or off.
	 */
	public static void setFullScreen(Activity activity, boolean ON_OFF)
	{
		if (ON_OFF)
		{
			// Set the full screen mode.
			activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			// Clear the full screen mode.
			activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Set the particular activity to be screen on.
	 * 
	 * @param activity
	 * @param ON_OFF
	 *            The status that refer to screen on or off.
	 */
	public static void keepScreenOn(Activity activity, boolean ON_OFF)
	{
		if (ON_OFF)
		{
			// Add the keep on flag into window manager.
			activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			// Clear the keep on flag from window manager.
			activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * These helpers take effect only when called right after startActivity or finish, because
	 * overridePendingTransition applies to the transition that is pending.
	 */
	public static void startAnim_Top2Bottom(Activity act)
	{
		act.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	public static void startAnim_Bottom2Top(Activity act)
	{
		act.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	public static void startAnim_Left2Right(Activity act)
	{
		act.overridePendingTransition(R.anim.slide_in_from_left,
			R.anim.slide_out_to_right);
	}

	public static void startAnim_Right2Left(Activity act)
	{
		act.overridePendingTransition(R.anim.slide_in_from_right,
			R.anim.slide_out_to_left);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// singleton must be assigned before init, because init and every helper it calls reach
		// resources and system services through it.
		singleton = this;

		init();
	}

	@Override
	public void onTrimMemory(int level)
	{
		// Only forwards to the superclass; nothing is released here.
		super.onTrimMemory(level);
	}

	public static App getApplication()
	{
		// Null until onCreate has run.
		return singleton;
	}
}
