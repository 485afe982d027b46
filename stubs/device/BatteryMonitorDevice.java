package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the battery monitor, a Bluetooth LE device fitted to the vehicle (a device: not
 * rebuilt, played on Robolectric's Bluetooth shadows; test class path only).
 *
 * It advertises as BATTERY_MONITOR with the monitor service at the MAC it is given, takes the
 * GATT connections the app opens to that MAC, offers the monitor service (voltage-and-count and
 * temperature notifications, the command characteristic) and the battery service (the monitor's
 * own coin-cell level, answered on read), sends notifications that it encodes from given values,
 * and records the commands written to it: the clear-count command sets its count back to 0.
 *
 * Like a GATT server, it lists the battery service before the monitor service, answers one
 * request at a time and later, so a request made while another awaits its answer is lost, and
 * sends a characteristic's notifications only once the app has enabled them in its descriptor.
 *
 * Wire format (as the README gives it): voltage-and-count = count (2 bytes) then volts x 100
 * (2 bytes), big-endian and unsigned; temperature = whole degrees Celsius in one signed byte;
 * clear-count command = 0xCC.
 */
public class BatteryMonitorDevice {
	public static final String NAME = "BATTERY_MONITOR";
	public static final byte CMD_CLEAR_COUNT = (byte) 0xCC;

	private static final UUID MONITOR_SERVICE = UUID.fromString("0051aaaa-4242-1ef7-2901-7ab0ca2d2184");
	private static final UUID NOTIFY_VOLTAGE = UUID.fromString("00510004-4242-1ef7-2901-7ab0ca2d2184");
	private static final UUID NOTIFY_TEMPERATURE = UUID.fromString("00510006-4242-1ef7-2901-7ab0ca2d2184");
	private static final UUID COMMAND = UUID.fromString("00510002-4242-1ef7-2901-7ab0ca2d2184");
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final long ADVERTISING_INTERVAL_MS = 1000;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final BluetoothGattService monitorService = new BluetoothGattService(MONITOR_SERVICE,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic voltage = notifying(monitorService, NOTIFY_VOLTAGE);
	private final BluetoothGattCharacteristic temperature = notifying(monitorService,
			NOTIFY_TEMPERATURE);
	private final BluetoothGattCharacteristic level = notifying(batteryService, BATTERY_LEVEL);
	private final List<byte[]> commands = new ArrayList<>();
	private final Set<BluetoothGattCharacteristic> subscribed = new HashSet<>();
	private BluetoothGatt gatt;
	private int count;

	public BatteryMonitorDevice(Context context, String mac) {
		adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(NAME);
		// The app writes each command into this characteristic's value before it sends it.
		monitorService.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
			@Override
			public boolean setValue(byte[] value) {
				commands.add(value.clone());
				if (value.length > 0 && value[0] == CMD_CLEAR_COUNT) {
					count = 0;
				}
				return super.setValue(value);
			}
		});
		setCoinCellLevel(100);
		// Like a real link, the connection comes up after connectGatt has returned.
		shadowOf(device).setGattConnectionInterceptor(newGatt -> main.post(() -> accept(newGatt)));
	}

	private static BluetoothGattCharacteristic notifying(BluetoothGattService service, UUID uuid) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
		service.addCharacteristic(c);
		return c;
	}

	/**
	 * Starts advertising, once a second, to the scans that are running then.
	 */
	public void advertise() {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
		record.write(name.length + 1);
		record.write(0x09); // complete local name
		record.write(name, 0, name.length);
		// Complete list of 128-bit service UUIDs, least significant byte first.
		ByteBuffer uuid = ByteBuffer.allocate(16).putLong(MONITOR_SERVICE.getMostSignificantBits())
				.putLong(MONITOR_SERVICE.getLeastSignificantBits());
		record.write(17);
		record.write(0x07);
		for (int i = 15; i >= 0; i--) {
			record.write(uuid.get(i));
		}

		final ScanResult result = new ScanResult(device,
				ScanRecord.parseFromBytes(record.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
		final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		main.post(new Runnable() {
			@Override
			public void run() {
				for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
					callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
				main.postDelayed(this, ADVERTISING_INTERVAL_MS);
			}
		});
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		subscribed.clear();
		shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
		shadowOf(gatt).addDiscoverableService(monitorService);
		shadowOf(gatt).addDiscoverableService(batteryService);
		shadowOf(gatt).allowCharacteristicNotification(voltage);
		shadowOf(gatt).allowCharacteristicNotification(temperature);
		shadowOf(gatt).notifyConnection(device.getAddress());
	}

	/**
	 * The link drops, as when the vehicle drives out of range.
	 */
	public void disconnect() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/**
	 * Charge/discharge cycles counted since the last clear.
	 */
	public void setCount(int cycles) {
		count = cycles;
	}

	public int getCount() {
		return count;
	}

	public List<byte[]> getCommands() {
		return commands;
	}

	/**
	 * The coin cell's level in percent, answered to battery-level reads.
	 */
	public void setCoinCellLevel(int percent) {
		level.setValue(new byte[] { (byte) percent });
	}

	public void notifyVoltage(float volts) {
		int hundredths = Math.round(volts * 100);
		send(voltage, new byte[] { (byte) (count >> 8), (byte) count, (byte) (hundredths >> 8),
				(byte) hundredths });
	}

	public void notifyTemperature(int celsius) {
		send(temperature, new byte[] { (byte) celsius });
	}

	private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
		characteristic.setValue(value);
		if (subscribed.contains(characteristic)) {
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		}
	}

	/**
	 * The link between Robolectric's GATT client, which answers each request at once, and the
	 * app's callback.
	 */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;
		private boolean busy;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			busy = false;
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			List<BluetoothGattService> services = ReflectionHelpers.getField(shadowOf(gatt), "services");
			services.clear();
			services.add(batteryService);
			services.add(monitorService);
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			answer(() -> {
				if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					subscribed.add(descriptor.getCharacteristic());
				}
				app.onDescriptorWrite(gatt, descriptor, status);
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				int status) {
			answer(() -> app.onCharacteristicRead(gatt, characteristic, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				int status) {
			answer(() -> app.onCharacteristicWrite(gatt, characteristic, status));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			app.onCharacteristicChanged(gatt, characteristic);
		}

		private void answer(Runnable answer) {
			if (!busy) {
				busy = true;
				main.post(() -> {
					busy = false;
					answer.run();
				});
			}
		}
	}
}
