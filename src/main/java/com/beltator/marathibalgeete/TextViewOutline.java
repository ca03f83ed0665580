package com.beltator.marathibalgeete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView used for text drawn over pictures; the callers give it a shadow outline.
 */
public class TextViewOutline extends TextView {

	public TextViewOutline(Context context) {
		super(context);
	}

	public TextViewOutline(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
