package com.galmetix.batterymonitor52rex.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;

/**
 * Lets Universal Image Loader put its image in a view's background, so the view's own text stands
 * on the image.
 */
public class BgViewAware extends ViewAware {

	public BgViewAware(View view) {
		super(view);
	}

	@Override
	protected void setImageDrawableInto(Drawable drawable, View view) {
		view.setBackground(drawable);
	}

	@Override
	protected void setImageBitmapInto(Bitmap bitmap, View view) {
		view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
	}
}
