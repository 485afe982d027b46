/*
 * Draws a gauge fitted to the view's shorter side: a grey 270-degree track, an orange arc in
 * proportion to the value, and the rounded value with its unit. setCurrentStatus only stores the
 * value, so the caller must invalidate the view to see it; the Fahrenheit subclass reuses this
 * drawing with its own range and unit.
 */
package com.galmetix.batterymonitor52rex.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.galmetix.batterymonitor52rex.app.App;

/**
 * A dial of the temperature in degrees Celsius, -20 to 70: a grey track, a coloured arc from the
 * lowest value up to the current one, and the value with its unit in the middle.
 */
public class DialChart_temperature_C extends View {
	/**
	 * Canvas angles run clockwise from three o'clock, so the track starts at lower left and ends
	 * at lower right.
	 */
	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;

	private final int mMin;
	private final int mMax;
	private final String mUnit;
	private float mCurrentStatus = 0f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public DialChart_temperature_C(Context context) {
		this(context, -20, 70, App.C_TEMP_UNIT);
	}

	protected DialChart_temperature_C(Context context, int min, int max, String unit) {
		super(context);
		this.mMin = min;
		this.mMax = max;
		this.mUnit = unit;
	}

	/**
	 * The value the next draw shows.
	 */
	public void setCurrentStatus(float status) {
		this.mCurrentStatus = status;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = (size - stroke) / 2;
		// Clamped only for the arc; the text shows the raw value, so 80 draws a full arc labelled
		// 80.
		float value = Math.max(mMin, Math.min(mMax, mCurrentStatus));

		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.GRAY);
		canvas.drawArc(mOval, START_ANGLE, SWEEP_ANGLE, false, mPaint);

		mPaint.setColor(Color.rgb(0xFF, 0x8F, 0x00));
		// Sweep is proportional to the value: for -20..70 and a value of 25 it is 270 * 45 / 90 =
		// 135, half the track.
		canvas.drawArc(mOval, START_ANGLE, SWEEP_ANGLE * (value - mMin) / (mMax - mMin), false,
				mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(size / 5);
		canvas.drawText(Math.round(mCurrentStatus) + mUnit, cx, cy + size / 15, mPaint);
	}
}
