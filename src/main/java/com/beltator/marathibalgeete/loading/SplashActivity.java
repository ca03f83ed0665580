package com.beltator.marathibalgeete.loading;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beltator.marathibalgeete.MainActivity;

/**
 * The launcher: opens MainActivity, passing on the extras it was started with (a notification
 * hands its record this way), and closes.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		if (getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		finish();
	}
}
