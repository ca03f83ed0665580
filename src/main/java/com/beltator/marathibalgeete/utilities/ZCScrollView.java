/*
 * A ScrollView that sends message 0 to a handler once its last child's bottom meets the visible
 * bottom edge. A volatile flag, set here and cleared on a timer thread, keeps repeated bottom hits
 * from sending more messages.
 */
package com.beltator.marathibalgeete.utilities;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.Timer;
import java.util.TimerTask;

public class ZCScrollView extends ScrollView {
	
	Handler handler;
	volatile Boolean FLAG_SCROLL_TIMER = false;

	public ZCScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		View view = getChildAt(getChildCount() - 1);
		// Zero only at the exact bottom, e.g. child bottom 2000, height 800, scrollY 1200.
		int diff = (view.getBottom() - (getHeight() + getScrollY()));
	
		if (diff == 0) {
			MLog.log("MyScrollView: Bottom has been reached");
			MLog.log("Flag Scroll Timer : " + FLAG_SCROLL_TIMER);
			// Nothing is sent until updateHandler has supplied a handler.
			if (!FLAG_SCROLL_TIMER && handler != null) {
				FLAG_SCROLL_TIMER = true;
				handler.sendEmptyMessage(0);
				// Ignore further bottom hits for 500 ms so the handler is notified only once; the
				// timer's thread ends after its one task
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						FLAG_SCROLL_TIMER = false;
						timer.cancel();
					}
				}, 500);
			}
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void updateHandler(Handler handle) {
		this.handler = handle;
	}
}
