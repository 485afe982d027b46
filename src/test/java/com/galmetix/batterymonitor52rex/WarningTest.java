/*
 * Checks the warnings the app sends when a monitor reports voltage or temperature past a vehicle's
 * limits. Warnings go as e-mail to a local GreenMail SMTP server and as SMS through Robolectric's
 * SmsManager shadow, with toasts when a channel is missing. car builds a VehicleInfo with warnings
 * on and two phone numbers, and save stores it and reloads App's vehicle list. connect opens the
 * main screen against an advertising device, and readings pushes repeated voltage notifications
 * through the looper. The after-hook stops the mail server and clears the shared SMS shadow, so
 * one test's message cannot satisfy the next.
 */
package com.galmetix.batterymonitor52rex;

import static com.galmetix.batterymonitor52rex.Screens.MAC_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.galmetix.batterymonitor52rex.app.App;
import com.galmetix.batterymonitor52rex.app.EmailSenderService;
import com.galmetix.batterymonitor52rex.entity.VehicleInfo;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import device.BatteryMonitorDevice;

import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class WarningTest extends Launcher {
	/**
	 * Every car gets both numbers; the shadow keeps only the last SMS, which goes to NUMBER_2, so
	 * the one to NUMBER_1 is proved through its pending intent.
	 */
	private static final String NUMBER_1 = "0911000001";
	private static final String NUMBER_2 = "0911000002";

	/**
	 * Port 0 with dynamicPort lets the server pick a free port, which the test then writes into
	 * preferences for the app's mail sender.
	 */
	private final GreenMail smtp = new GreenMail(
			new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	/**
	 * Limits are strings; an empty one leaves that limit unset.
	 */
	private static VehicleInfo car(String lowVoltageLimit, String criticalVoltageLimit) {
		VehicleInfo car = new VehicleInfo();
		car.setVehicle_name("Car");
		car.setPaired_device_mac(MAC_1);
		car.setWarning_enable(1);
		car.setLow_voltage_limit(lowVoltageLimit);
		car.setCritical_voltage_limit(criticalVoltageLimit);
		car.setMobile_number_1(NUMBER_1);
		car.setMobile_number_2(NUMBER_2);
		return car;
	}

	private static VehicleInfo save(VehicleInfo car) {
		App.gDbOperator.insertVehicleInfo(car);
		// The refresh reloads App's vehicle list so the inserted car is in it before the main
		// screen opens.
		App.refresh_gArrayList_vehicle_info();
		return car;
	}

	/**
	 * The main screen connected to the vehicle's monitor, SMS and location allowed.
	 */
	private BatteryMonitorDevice connect() {
		BatteryMonitorDevice monitor = new BatteryMonitorDevice(app, MAC_1);
		monitor.advertise();
		openMainScreen(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
		// Seven seconds of looper time lets the link come up and the app enable notifications; the
		// device forwards a reading only after that.
		idleFor(7000);
		return monitor;
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	private void readings(BatteryMonitorDevice monitor, float volts) {
		// Each reading is drained through the looper; thirty is well past the ten readings that
		// trigger a warning.
		for (int i = 0; i < 30; i++) {
			monitor.notifyVoltage(volts);
			idle();
		}
	}

	@After
	public void stopSmtp() {
		smtp.stop();
		// Robolectric keeps the SMS manager's last message from one test to the next.
		sms().clearLastSentTextMessageParams();
	}

	@Test
	public void lowVoltageMailsAndTextsOnceADay() throws Exception {
		smtp.start();
		// The app logs in with the mailbox account and password set on the car below, which must
		// match this user.
		smtp.setUser("monitor@gmail.com", "secret");
		App.gSharedPreferences.edit().putString(EmailSenderService.KEY_SMTP_HOST, "127.0.0.1")
				.putInt(EmailSenderService.KEY_SMTP_PORT, smtp.getSmtp().getPort()).apply();
		VehicleInfo car = car("11.8", "");
		car.setMailbox_account("monitor@gmail.com");
		car.setMailbox_pwd("secret");
		car.setMailbox_addr_1("owner@example.com");
		car.setMailbox_addr_2("driver@example.com");
		save(car);
		BatteryMonitorDevice monitor = connect();
		// Sent before the voltage readings so the warning carries 25℃; 25 × 9/5 + 32 gives the 77℉
		// in the expected text.
		monitor.notifyTemperature(25);

		readings(monitor, 11.5f);

		// One mail per mailbox address; the sender has up to 10 s to deliver both.
		assertTrue(smtp.waitForIncomingEmail(10000, 2));
		Set<String> to = new HashSet<>();
		String expected = "Battery Monitor warning: vehicle (Car), voltage: 11.5V, temperature: 25℃/77℉";
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			// Each mail has a single recipient, so the set shows the two addresses got separate
			// mails.
			to.add(mail.getAllRecipients()[0].toString());
			assertEquals("Battery Monitor warning", mail.getSubject());
			assertEquals(expected, new String(mail.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
		}
		assertEquals(new HashSet<>(Arrays.asList("owner@example.com", "driver@example.com")), to);
		assertEquals(NUMBER_2, sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(expected, sms().getLastSentTextMessageParams().getText());
		// FLAG_NO_CREATE returns null unless the app already made this pending intent, so a
		// non-null result shows an SMS was sent to NUMBER_1.
		assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent("SMS_SENT_To_" + NUMBER_1),
				PendingIntent.FLAG_NO_CREATE));

		sms().clearLastSentTextMessageParams();
		readings(monitor, 11.5f);
		// Half a second of real time gives a stray mail time to arrive before the count is
		// checked; none may come within the same day.
		Thread.sleep(500);
		assertEquals(2, smtp.getReceivedMessages().length);
		assertNull(sms().getLastSentTextMessageParams());
	}

	/**
	 * With no low limit, ten readings at or over the critical limit warn.
	 */
	@Test
	public void criticalVoltageTexts() {
		save(car("", "14.5"));
		BatteryMonitorDevice monitor = connect();

		readings(monitor, 14.8f);

		assertTrue(sms().getLastSentTextMessageParams().getText().contains("voltage: 14.8V"));
	}

	@Test
	public void temperaturePastALimitTexts() {
		VehicleInfo car = car("", "");
		// Limits come in either unit: 122℉ is 50℃, so 50 stays quiet and 51 warns; -6 is under the
		// -5℃ limit.
		car.setHigh_temperature_limit("122℉");
		car.setLow_temperature_limit("-5℃");
		save(car);
		BatteryMonitorDevice monitor = connect();

		monitor.notifyTemperature(50);
		idle();
		assertNull(sms().getLastSentTextMessageParams());

		monitor.notifyTemperature(51);
		idle();
		// 51 × 9/5 + 32 = 123.8, shown rounded as 124℉.
		assertTrue(sms().getLastSentTextMessageParams().getText().endsWith("51℃/124℉"));

		monitor.notifyTemperature(-6);
		idle();
		// -6 × 9/5 + 32 = 21.2, shown as 21℉.
		assertTrue(sms().getLastSentTextMessageParams().getText().endsWith("-6℃/21℉"));
	}

	@Test
	public void withoutNetworkOrSimTheWarningToastsWhatWasNotSent() {
		// With the current vehicle set directly, sendWarningNew can run with no screen or device
		// connected.
		App.gCurrent_vehicle_info = save(car("11.8", ""));
		// A null active network stops the mail and raises this toast, but the SMS still goes out.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		App.sendWarningNew(App.TYPE_WARNING_LOW_VOLTAGE);
		assertTrue(ShadowToast.showedToast("No internet connection: the warning e-mail was not sent."));
		assertEquals(NUMBER_2, sms().getLastSentTextMessageParams().getDestinationAddress());

		sms().clearLastSentTextMessageParams();
		// The network is still missing, so with no SIM either, neither channel sends and the
		// latest toast is the SMS one.
		shadowOf(app.getSystemService(TelephonyManager.class))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		App.sendWarningNew(App.TYPE_WARNING_CRITICAL_VOLTAGE);
		assertEquals("No SIM card: the warning SMS was not sent.", ShadowToast.getTextOfLatestToast());
		assertNull(sms().getLastSentTextMessageParams());
	}
}
