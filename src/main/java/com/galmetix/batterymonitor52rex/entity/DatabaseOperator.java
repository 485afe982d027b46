/*
 * Wraps one SQLite table of vehicles. onCreate builds the table, and connect2Db must run before
 * any read or write, because every query goes through mDb. Each VehicleInfo field maps to the
 * column of the same name: toContentValues copies fields in, and named-column reads copy them back
 * out. Limits, contacts and warning dates are stored as TEXT and the switch as INTEGER. The id
 * column is filled by SQLite and is never written from the object. onUpgrade leaves the table as
 * it is when the version rises.
 */
package com.galmetix.batterymonitor52rex.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Keeps the vehicles in one table, a column per VehicleInfo field. The database gives each vehicle
 * its id.
 */
public class DatabaseOperator extends SQLiteOpenHelper {
	private static final String TABLE_VEHICLE_INFO = "vehicle_info";
	private static final String COLUMN_ID = "id";
	private static final String WHERE_ID = COLUMN_ID + " = ?";

	/**
	 * Null until connect2Db runs; every query method dereferences it.
	 */
	private SQLiteDatabase mDb;

	public DatabaseOperator(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps SQLite from reusing ids after a delete, so ids only grow.
		db.execSQL("CREATE TABLE " + TABLE_VEHICLE_INFO + " (" + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, vehicle_name TEXT, battery_model TEXT,"
				+ " paired_device_mac TEXT, warning_enable INTEGER, low_voltage_limit TEXT,"
				+ " critical_voltage_limit TEXT, low_temperature_limit TEXT,"
				+ " high_temperature_limit TEXT, battery_life_remaining TEXT, mobile_number_1 TEXT,"
				+ " mobile_number_2 TEXT, mailbox_account TEXT, mailbox_pwd TEXT,"
				+ " mailbox_addr_1 TEXT, mailbox_addr_2 TEXT, date_warning_sent_low_voltage TEXT,"
				+ " date_warning_sent_critical_voltage TEXT, date_warning_sent_high_temperature TEXT,"
				+ " date_warning_sent_low_temperature TEXT,"
				+ " date_warning_sent_battery_life_remaining TEXT,"
				+ " date_warning_sent_overheat_temperature TEXT,"
				+ " date_warning_sent_undercool_temperature TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void connect2Db() {
		mDb = getWritableDatabase();
	}

	/**
	 * All vehicles, in the order they were added.
	 */
	public ArrayList<VehicleInfo> getAllVehicleInfoFromDb() {
		ArrayList<VehicleInfo> list = new ArrayList<VehicleInfo>();
		// Ordering by the growing id gives insertion order.
		Cursor c = mDb.query(TABLE_VEHICLE_INFO, null, null, null, null, null, COLUMN_ID);

		while (c.moveToNext()) {
			VehicleInfo v = new VehicleInfo();
			// getColumnIndexOrThrow raises IllegalArgumentException for a missing column instead
			// of returning -1.
			v.setId(c.getInt(c.getColumnIndexOrThrow(COLUMN_ID)));
			v.setVehicle_name(getString(c, "vehicle_name"));
			v.setBattery_model(getString(c, "battery_model"));
			v.setPaired_device_mac(getString(c, "paired_device_mac"));
			v.setWarning_enable(c.getInt(c.getColumnIndexOrThrow("warning_enable")));
			v.setLow_voltage_limit(getString(c, "low_voltage_limit"));
			v.setCritical_voltage_limit(getString(c, "critical_voltage_limit"));
			v.setLow_temperature_limit(getString(c, "low_temperature_limit"));
			v.setHigh_temperature_limit(getString(c, "high_temperature_limit"));
			v.setBattery_life_remaining(getString(c, "battery_life_remaining"));
			v.setMobile_number_1(getString(c, "mobile_number_1"));
			v.setMobile_number_2(getString(c, "mobile_number_2"));
			v.setMailbox_account(getString(c, "mailbox_account"));
			v.setMailbox_pwd(getString(c, "mailbox_pwd"));
			v.setMailbox_addr_1(getString(c, "mailbox_addr_1"));
			v.setMailbox_addr_2(getString(c, "mailbox_addr_2"));
			v.setDate_warning_sent_low_voltage(
					getString(c, "date_warning_sent_low_voltage"));
			v.setDate_warning_sent_critical_voltage(
					getString(c, "date_warning_sent_critical_voltage"));
			v.setDate_warning_sent_high_temperature(
					getString(c, "date_warning_sent_high_temperature"));
			v.setDate_warning_sent_low_temperature(
					getString(c, "date_warning_sent_low_temperature"));
			v.setDate_warning_sent_battery_life_remaining(
					getString(c, "date_warning_sent_battery_life_remaining"));
			v.setDate_warning_sent_overheat_temperature(
					getString(c, "date_warning_sent_overheat_temperature"));
			v.setDate_warning_sent_undercool_temperature(
					getString(c, "date_warning_sent_undercool_temperature"));
			list.add(v);
		}
		c.close();

		return list;
	}

	/**
	 * Adds the vehicle and gives it the id the database chose, which is also returned.
	 */
	public int insertVehicleInfo(VehicleInfo v) {
		// insert returns the new row id, or -1 when it fails, so a failed insert leaves the
		// vehicle with id -1. The long is narrowed to int.
		v.setId((int) mDb.insert(TABLE_VEHICLE_INFO, null, toContentValues(v)));

		return v.getId();
	}

	public boolean updateVehicleInfo(VehicleInfo v) {
		// Matches on the id alone and rewrites every other column. False means no row had that id.
		return mDb.update(TABLE_VEHICLE_INFO, toContentValues(v), WHERE_ID,
				new String[] { String.valueOf(v.getId()) }) > 0;
	}

	public boolean deleteVehicleInfo(int id) {
		// True only when a row with this id existed and was removed.
		return mDb.delete(TABLE_VEHICLE_INFO, WHERE_ID, new String[] { String.valueOf(id) }) > 0;
	}

	private static String getString(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	/**
	 * The id is left out, so an insert lets SQLite choose it and an update never changes it. Null
	 * strings are stored as SQL NULL.
	 */
	private static ContentValues toContentValues(VehicleInfo v) {
		ContentValues values = new ContentValues();
		values.put("vehicle_name", v.getVehicle_name());
		values.put("battery_model", v.getBattery_model());
		values.put("paired_device_mac", v.getPaired_device_mac());
		values.put("warning_enable", v.getWarning_enable());
		values.put("low_voltage_limit", v.getLow_voltage_limit());
		values.put("critical_voltage_limit", v.getCritical_voltage_limit());
		values.put("low_temperature_limit", v.getLow_temperature_limit());
		values.put("high_temperature_limit", v.getHigh_temperature_limit());
		values.put("battery_life_remaining", v.getBattery_life_remaining());
		values.put("mobile_number_1", v.getMobile_number_1());
		values.put("mobile_number_2", v.getMobile_number_2());
		values.put("mailbox_account", v.getMailbox_account());
		values.put("mailbox_pwd", v.getMailbox_pwd());
		values.put("mailbox_addr_1", v.getMailbox_addr_1());
		values.put("mailbox_addr_2", v.getMailbox_addr_2());
		values.put("date_warning_sent_low_voltage", v.getDate_warning_sent_low_voltage());
		values.put("date_warning_sent_critical_voltage", v.getDate_warning_sent_critical_voltage());
		values.put("date_warning_sent_high_temperature", v.getDate_warning_sent_high_temperature());
		values.put("date_warning_sent_low_temperature", v.getDate_warning_sent_low_temperature());
		values.put("date_warning_sent_battery_life_remaining",
				v.getDate_warning_sent_battery_life_remaining());
		values.put("date_warning_sent_overheat_temperature",
				v.getDate_warning_sent_overheat_temperature());
		values.put("date_warning_sent_undercool_temperature",
				v.getDate_warning_sent_undercool_temperature());

		return values;
	}
}
