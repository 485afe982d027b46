package com.galmetix.batterymonitor52rex.chart;

import android.content.Context;

import com.galmetix.batterymonitor52rex.app.App;

/**
 * The same dial in degrees Fahrenheit, -4 to 158.
 */
public class DialChart_temperature_F extends DialChart_temperature_C {

	public DialChart_temperature_F(Context context) {
		super(context, -4, 158, App.F_TEMP_UNIT);
	}
}
