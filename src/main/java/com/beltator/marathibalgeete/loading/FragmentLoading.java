/*
 * Shows a splash image and progress bar while two background threads run: one fetches streams and
 * reports progress through progressHandler, the other uploads stored view counts. A third checker
 * thread polls the stream thread until it has terminated and a minimum splash time has passed,
 * then messages threadHandler, which re-enables back and loads the shop. onCreateView disables
 * back, starts the threads and the notification service, and hides the header and footer; onResume
 * then binds the views and sets the picture and progress range.
 */
package com.beltator.marathibalgeete.loading;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltator.marathibalgeete.FragmentMeta;
import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;
import com.beltator.marathibalgeete.interfaces.ZCFragmentLifecycle;
import com.beltator.marathibalgeete.interfaces.ZCRunnable;
import com.beltator.marathibalgeete.push.NotificationService;
import com.beltator.marathibalgeete.utilities.MLog;

import java.util.Random;

public class FragmentLoading extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable{
	
	//Threads, Services and Receivers
	protected Thread threadChecker;								// Waits until the stream thread has terminated, then loads the shop
	protected ThreadStreams threadStream;
	protected ThreadViews threadVews;

	/**
	 * Set just before the checker starts; the minimum splash time is measured from this value.
	 */
	long threadStartTime = 0;	
	/**
	 * When true, frame clicks are blocked while this fragment is created and unblocked again in
	 * onPause.
	 */
	public Boolean isBegin=false;
	
	//UI Members
	ImageView ivLoadingBg;
	TextView tvPoweredBy;
	RelativeLayout rlLoadingC;
	ProgressBar progressLoading;
	
	
	//Handlers, Interfaces
	protected Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {					
			// Runs on the looper of the thread that built the fragment, once the checker finishes;
			// back is enabled before the shop loads.
			activity.app.ENABLE_BACK = true;
			activity.loadShop();
		}		
	};	
	
	public Handler progressHandler = new Handler() {		
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
            // msg.obj must be a String holding an integer; for example "50" sets the bar to 50 of
            // the 200 set in formatUI, while any other type or text throws.
            int prog = Integer.parseInt((String) msg.obj);
            MLog.log("Written Progress Message : " + prog);            
            // The null check covers messages that arrive before initUIHandles has run in onResume.
            if(progressLoading != null)progressLoading.setProgress(prog);            
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_loading,
				container, false);		
		
		// Back stays disabled until threadHandler fires after loading ends.
		activity.app.ENABLE_BACK = false;
		activity.STOP_BACK = true;		
		if(isBegin)activity.IS_CLICKABLE_FRAME = false;		
		
		// The stream thread gets the location ids, the DB connection and progressHandler; its
		// termination is what ends the checker loop.
		threadStream = new ThreadStreams(activity.myCountryId, activity.myStateId, activity.myCityId, dbC, progressHandler);
		threadStream.start();
		
		threadVews = new ThreadViews(dbC);
		threadVews.start();
		
		// Recorded before the checker starts so that its first poll already has a start time.
		threadStartTime = System.currentTimeMillis();
		threadChecker = new Thread(this);
		threadChecker.start();
		
		Intent intent = new Intent(activity.context, NotificationService.class);		
		activity.startService(intent);
		
		activity.hideHeaderFooter();
		
		return v;			
	}

	@Override
	public void onResume() {
		super.onResume();		
		
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
	}
	
	@Override
	public void onPause() {
		super.onPause();		
		if(isBegin)activity.IS_CLICKABLE_FRAME = true;		
	}	

	//----------------------------------------------------------------------------------------    
	// Threads, Handlers and Receivers
	//----------------------------------------------------------------------------------------
			
	@Override
	public void run() {
		// Gives the checker thread a looper; no loop is run on it.
		Looper.prepare();
		
		Boolean RUN_FLAG = true;		
		while (RUN_FLAG) {
			
			long currTime = System.currentTimeMillis();				
			MLog.log("Loading Thread State : " + threadStream.getState().name());
			// Both conditions must hold: for example, if the minimum is 3000 ms and streams finish
			// at 1000 ms, polling continues until more than 3000 ms have passed.
			if(threadStream.getState().name().equals(MainActivity.TH_STATE_TERM) && currTime - threadStartTime > MainActivity.TH_SPLASH_MIN_DURATION)
				RUN_FLAG = false;			
			
			// Poll interval; an interrupt is printed and polling continues.
			try {Thread.sleep(MainActivity.TH_CHECKER_DURATION);} catch (InterruptedException e1) {e1.printStackTrace();}			
		}		
		
		// Hands control back to the handler's thread, which performs the UI work.
		threadHandler.sendEmptyMessage(0);
	}
	
	@Override
	public void setRunFlag(Boolean value) {}
	
	//----------------------------------------------------------------------------------------    
	// UI Executions, Listeners, Handles and Formatting
	//----------------------------------------------------------------------------------------	
	
	@Override
	public void storeClassVariables() {}

	@Override
	public void initUIHandles() {
		// Looks views up in v, which is inflated in onCreateView, so that method must run before
		// onResume.
		ivLoadingBg=(ImageView) v.findViewById(R.id.iv_loading_bg);		
		rlLoadingC=(RelativeLayout) v.findViewById(R.id.rl_loading_c);		
		progressLoading = (ProgressBar) v.findViewById(R.id.pbHeaderProgress);		
	}

	@Override
	public void initUIListeners() {}

	@Override
	public void formatUI() {
		
		int MOTIVATION_PIC_PREFIX = 0;	
		Random random = new Random();		
		// picIndex falls in 0 to LOADING_PIC_COUNT minus 1; any value above 2 sets no image.
		int picIndex = random.nextInt(MainActivity.LOADING_PIC_COUNT) + MOTIVATION_PIC_PREFIX;
		
		// An OutOfMemoryError while setting the image is swallowed, leaving the view without it.
		try {		
		if(picIndex == 0){		
			ivLoadingBg.setImageResource(R.drawable.splash);		
			
		}else if(picIndex == 1){			
			ivLoadingBg.setImageResource(R.drawable.splash);
		}else if(picIndex == 2){			
			ivLoadingBg.setImageResource(R.drawable.splash);
		}		
		}catch (OutOfMemoryError e) {}
		// A max of 200 means progress messages are read as parts of 200.
		progressLoading.setMax(200);
		progressLoading.setProgress(0);
		
	}
}
