package com.beltator.marathibalgeete;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.beltator.marathibalgeete.db.DbConnection;

/**
 * Base of every screen: the root view, the activity and the database connection.
 */
public class FragmentMeta extends Fragment {

	public View v;
	public MainActivity activity;
	public DbConnection dbC;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (MainActivity) context;
		dbC = activity.app.conn;
	}
}
