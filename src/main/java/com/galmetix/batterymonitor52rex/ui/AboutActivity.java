/*
 * Shows the about layout and fills its version text once, at creation, from App.getAppVersion.
 */
package com.galmetix.batterymonitor52rex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galmetix.batterymonitor52rex.R;
import com.galmetix.batterymonitor52rex.app.App;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		((TextView) findViewById(R.id.textView_about_version)).setText(App.getAppVersion());
	}
}
