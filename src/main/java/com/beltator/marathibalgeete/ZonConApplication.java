package com.beltator.marathibalgeete;

import android.app.Application;

import com.beltator.marathibalgeete.db.DbConnection;

/**
 * Holds the one database connection and the flags the screens share.
 */
public class ZonConApplication extends Application {

	public DbConnection conn;

	public Boolean ENABLE_BACK = true;
	public Boolean ENABLE_SYNC = true;
	public Boolean PREVENT_CLOSE_AND_SYNC = false;
	public Boolean ISGOINGOUTOFAPP = false;

	@Override
	public void onCreate() {
		super.onCreate();
		conn = new DbConnection(this);
		conn.open();
	}
}
