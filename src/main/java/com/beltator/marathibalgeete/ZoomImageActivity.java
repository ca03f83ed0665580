/*
 * Builds a FIT_CENTER ImageView in code and makes it the whole content. It decodes the file named
 * by the IMAGE_INTENT_KEY extra, asking for IMG_DETAIL_MAX_SIZE (800) as both the width and the
 * height.
 */
package com.beltator.marathibalgeete;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.beltator.marathibalgeete.utilities.ImageProcessingFunctions;

/**
 * Shows one stored picture, whose file path comes under IMAGE_INTENT_KEY, over the whole screen.
 */
public class ZoomImageActivity extends Activity {

	public static final String IMAGE_INTENT_KEY = "image_path";
	public static final String IMAGE_INTENT_TRYOUT = "image_tryout";
	public static final String IMAGE_INTENT_ZOOMABLE = "image_zoomable";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		String path = getIntent().getStringExtra(IMAGE_INTENT_KEY);
		// Without the extra, the view is shown empty.
		if (path != null)
			iv.setImageBitmap(new ImageProcessingFunctions().decodeSampledBitmapFromFile(path, MainActivity.IMG_DETAIL_MAX_SIZE, MainActivity.IMG_DETAIL_MAX_SIZE));
		setContentView(iv);
	}
}
