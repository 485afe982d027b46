/*
 * A plain holder with a getter and setter per field and no checks of any kind. DatabaseOperator
 * copies every field to and from the column of the same name. WarningMsgSettingFragment fills the
 * warning fields from its page and shows them again on the next edit. Nothing here parses the
 * strings, so the formats in the class comment hold only as far as each writer keeps them. The id
 * decides which row an update or delete touches. Because setters accept any value, a caller can
 * change a vehicle in memory without it reaching the database until updateVehicleInfo or
 * insertVehicleInfo runs.
 */
package com.galmetix.batterymonitor52rex.entity;

/**
 * One vehicle and the battery monitor paired with it, with its warning settings. Voltage limits
 * are plain numbers in volts; temperature limits end with their unit (App.C_TEMP_UNIT or
 * App.F_TEMP_UNIT); the date_warning_sent_* fields hold the "yyyy-MM-dd" day each warning kind
 * last went out.
 */
public class VehicleInfo {
	/**
	 * 0 on a new object until insertVehicleInfo sets it from the database; -1 if that insert
	 * failed.
	 */
	private int id;
	private String vehicle_name;
	private String battery_model;
	private String paired_device_mac;
	/**
	 * 1 means warnings are on. The settings page shows any other value as off, and its toggle
	 * turns any value other than 1 into 1.
	 */
	private int warning_enable;
	private String low_voltage_limit;
	private String critical_voltage_limit;
	private String low_temperature_limit;
	private String high_temperature_limit;
	/**
	 * The text shown on the settings page; the days picker sets it as a bare number such as "30",
	 * with no unit.
	 */
	private String battery_life_remaining;
	private String mobile_number_1;
	private String mobile_number_2;
	/**
	 * Trimmed when saved from the settings page.
	 */
	private String mailbox_account;
	/**
	 * Saved from the settings page exactly as typed, without trimming, unlike the other typed
	 * fields.
	 */
	private String mailbox_pwd;
	private String mailbox_addr_1;
	private String mailbox_addr_2;
	/**
	 * One date per warning kind, so each kind is tracked on its own; each is stored as TEXT.
	 */
	private String date_warning_sent_low_voltage;
	private String date_warning_sent_critical_voltage;
	private String date_warning_sent_high_temperature;
	private String date_warning_sent_low_temperature;
	private String date_warning_sent_battery_life_remaining;
	private String date_warning_sent_overheat_temperature;
	private String date_warning_sent_undercool_temperature;

	/**
	 * Changing the id changes which row updateVehicleInfo and deleteVehicleInfo act on.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVehicle_name() {
		return vehicle_name;
	}

	public void setVehicle_name(String vehicle_name) {
		this.vehicle_name = vehicle_name;
	}

	public String getBattery_model() {
		return battery_model;
	}

	public void setBattery_model(String battery_model) {
		this.battery_model = battery_model;
	}

	public String getPaired_device_mac() {
		return paired_device_mac;
	}

	public void setPaired_device_mac(String paired_device_mac) {
		this.paired_device_mac = paired_device_mac;
	}

	/**
	 * The only field besides id held as an int; the rest are strings.
	 */
	public int getWarning_enable() {
		return warning_enable;
	}

	public void setWarning_enable(int warning_enable) {
		this.warning_enable = warning_enable;
	}

	public String getLow_voltage_limit() {
		return low_voltage_limit;
	}

	public void setLow_voltage_limit(String low_voltage_limit) {
		this.low_voltage_limit = low_voltage_limit;
	}

	public String getCritical_voltage_limit() {
		return critical_voltage_limit;
	}

	public void setCritical_voltage_limit(String critical_voltage_limit) {
		this.critical_voltage_limit = critical_voltage_limit;
	}

	public String getLow_temperature_limit() {
		return low_temperature_limit;
	}

	public void setLow_temperature_limit(String low_temperature_limit) {
		this.low_temperature_limit = low_temperature_limit;
	}

	public String getHigh_temperature_limit() {
		return high_temperature_limit;
	}

	public void setHigh_temperature_limit(String high_temperature_limit) {
		this.high_temperature_limit = high_temperature_limit;
	}

	public String getBattery_life_remaining() {
		return battery_life_remaining;
	}

	public void setBattery_life_remaining(String battery_life_remaining) {
		this.battery_life_remaining = battery_life_remaining;
	}

	public String getMobile_number_1() {
		return mobile_number_1;
	}

	public void setMobile_number_1(String mobile_number_1) {
		this.mobile_number_1 = mobile_number_1;
	}

	public String getMobile_number_2() {
		return mobile_number_2;
	}

	public void setMobile_number_2(String mobile_number_2) {
		this.mobile_number_2 = mobile_number_2;
	}

	public String getMailbox_account() {
		return mailbox_account;
	}

	public void setMailbox_account(String mailbox_account) {
		this.mailbox_account = mailbox_account;
	}

	public String getMailbox_pwd() {
		return mailbox_pwd;
	}

	public void setMailbox_pwd(String mailbox_pwd) {
		this.mailbox_pwd = mailbox_pwd;
	}

	public String getMailbox_addr_1() {
		return mailbox_addr_1;
	}

	public void setMailbox_addr_1(String mailbox_addr_1) {
		this.mailbox_addr_1 = mailbox_addr_1;
	}

	public String getMailbox_addr_2() {
		return mailbox_addr_2;
	}

	public void setMailbox_addr_2(String mailbox_addr_2) {
		this.mailbox_addr_2 = mailbox_addr_2;
	}

	public String getDate_warning_sent_low_voltage() {
		return date_warning_sent_low_voltage;
	}

	public void setDate_warning_sent_low_voltage(String date_warning_sent_low_voltage) {
		this.date_warning_sent_low_voltage = date_warning_sent_low_voltage;
	}

	public String getDate_warning_sent_critical_voltage() {
		return date_warning_sent_critical_voltage;
	}

	public void setDate_warning_sent_critical_voltage(String date_warning_sent_critical_voltage) {
		this.date_warning_sent_critical_voltage = date_warning_sent_critical_voltage;
	}

	public String getDate_warning_sent_high_temperature() {
		return date_warning_sent_high_temperature;
	}

	public void setDate_warning_sent_high_temperature(String date_warning_sent_high_temperature) {
		this.date_warning_sent_high_temperature = date_warning_sent_high_temperature;
	}

	public String getDate_warning_sent_low_temperature() {
		return date_warning_sent_low_temperature;
	}

	public void setDate_warning_sent_low_temperature(String date_warning_sent_low_temperature) {
		this.date_warning_sent_low_temperature = date_warning_sent_low_temperature;
	}

	public String getDate_warning_sent_battery_life_remaining() {
		return date_warning_sent_battery_life_remaining;
	}

	public void setDate_warning_sent_battery_life_remaining(String date_warning_sent_battery_life_remaining) {
		this.date_warning_sent_battery_life_remaining = date_warning_sent_battery_life_remaining;
	}

	public String getDate_warning_sent_overheat_temperature() {
		return date_warning_sent_overheat_temperature;
	}

	public void setDate_warning_sent_overheat_temperature(String date_warning_sent_overheat_temperature) {
		this.date_warning_sent_overheat_temperature = date_warning_sent_overheat_temperature;
	}

	public String getDate_warning_sent_undercool_temperature() {
		return date_warning_sent_undercool_temperature;
	}

	public void setDate_warning_sent_undercool_temperature(String date_warning_sent_undercool_temperature) {
		this.date_warning_sent_undercool_temperature = date_warning_sent_undercool_temperature;
	}
}
