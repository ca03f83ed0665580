package com.beltator.marathibalgeete.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;
import com.beltator.marathibalgeete.ZonConApplication;
import com.beltator.marathibalgeete.db.DbConnection;
import com.beltator.marathibalgeete.loading.SplashActivity;
import com.beltator.marathibalgeete.utilities.MLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

/**
 * Background service that polls the local DB for a notification stream and reads its schedule.
 * When the schedule is due, a message item goes to notifHandler, and showNotification posts the
 * notification and plays the sound.
 */
public class NotificationService extends Service{

	public ZonConApplication app;
	public static final int NOTIFICATION_ID = 0;
	DbConnection dbC;
	Thread checkNotifThread;
	NotificationManager mNotificationManager;
	String previousNotifMsg = "";
	
	volatile Boolean RUN_FLAG = true;
	Boolean SHOW_NOTIF = false;
	
	@Override
	public void onCreate() {
		app = (ZonConApplication)getApplicationContext();
		
		dbC = app.conn;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A polling thread from an earlier start is interrupted, which ends its loop, so only the
		// new thread polls.
		if(checkNotifThread != null && checkNotifThread.isAlive())
			checkNotifThread.interrupt();
		
		RUN_FLAG = true;
		checkNotifThread = new Thread(new CheckNotifications());
		checkNotifThread.start();
		
		// After the system kills the service, START_STICKY has it recreated and onStartCommand
		// called again, with a null intent, so a fresh polling thread starts.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		// The thread reads this only at the top of each pass, so it can keep running for up to one
		// NOTIF_SLEEP_TIME after destroy.
		RUN_FLAG = false;
	}
	
	private class CheckNotifications implements Runnable{

		@Override
		public void run() {
			
			// Each pass reads the DB, then sleeps. An interrupt ends the loop.
			while(RUN_FLAG){
				
				HashMap<String, String> map = new HashMap<String, String>();
				
				MLog.log("Running Notification Thread");
				map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
				
				ArrayList<HashMap<String, String>> mapRecords = new ArrayList<HashMap<String, String>>();
				
				// If the DB is closed, mapRecords stays empty and the pass does nothing but sleep.
				if(dbC.isOpen()){
					
					dbC.isAvailale();
					
					mapRecords = dbC.retrieveRecords(map);
				}
				
				Long interval = 0L;
				
				for(int i=0; i<mapRecords.size(); i++){
					
					HashMap<String, String> mapStream = mapRecords.get(i);
					
					String name = mapStream.get(MainActivity.DB_COL_NAME);
					// The substring matches both "Notification" and "notification" in the stream
					// name.
					if(name.contains("otification")){
						
						String idStreamNotif = mapStream.get(MainActivity.DB_COL_ID);
						
						// Items of the notification stream; the first one holds the schedule as key:value pairs separated by ';'
						
						HashMap<String, String> mapWhereItems = new HashMap<String, String>();
						mapWhereItems.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
						mapWhereItems.put(MainActivity.DB_COL_FOREIGN_KEY, idStreamNotif);
						
						ArrayList<HashMap<String, String>> recordNotif = new ArrayList<HashMap<String, String>>();
						
						if(dbC.isOpen()){
							dbC.isAvailale();
							recordNotif = dbC.retrieveRecords(mapWhereItems);
						}
						
						if(recordNotif.size() > 0){
							
							HashMap<String, String> mapSchedule = recordNotif.get(0);
							
							String content = mapSchedule.get(MainActivity.DB_COL_CONTENT);
							
							// A schedule whose first two entries aren't key:number pairs is skipped, and
							// the message isn't due.
							try {
								String arrCont[] = content.split(";");
								if(arrCont.length > 0){
									String arrEvery[] = arrCont[0].split(":");
									// A first entry without ':' throws ArrayIndexOutOfBoundsException.
									// A non-numeric value throws NumberFormatException. Both are caught
									// below.
									String everyValue = arrEvery[1];
								
									// A value of 2 gives 72000. interval is only logged below.
									interval = Long.parseLong(everyValue)*36000;
								
									Long every = Long.parseLong(everyValue);
								
								
									MLog.log("Record Time : "+every);
								
								
									Long timestamp = System.currentTimeMillis();
									if(arrCont.length > 1){
									
										String arrTime[] = arrCont[1].split(":");
										String scheduledHour = arrTime[1];
									
										Calendar calendar = Calendar.getInstance();
										// Calendar.HOUR is the 12-hour clock, 0 to 11, so AM and PM
										// compare alike.
										int hour12hrs = calendar.get(Calendar.HOUR);
									
										MLog.log("Hour : "+scheduledHour+" Hour Comparator : "+hour12hrs);
									
										int displayTime = Integer.parseInt(scheduledHour)-hour12hrs;
									
										// The flag is set only when the scheduled hour is exactly one
										// ahead. For example, scheduledHour=5 at 4 o'clock gives 1.
										if(displayTime == 1){
											SHOW_NOTIF = true;
										}
									}
								}
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
							
							MLog.log("Interval : "+interval);
							
							if(recordNotif.size() > 1){
								
								for(int k=1; k<recordNotif.size(); k++){
									Random rn = new Random(System.currentTimeMillis());
									// nextInt(size-1)+1 yields 1 to size-1, so item 0, which holds
									// the schedule, is never picked.
									final int index = rn.nextInt(recordNotif.size()-1)+1;
									
									HashMap<String, String> mapMessage = recordNotif.get(index);
									
									// A due schedule hands the picked message to notifHandler once.
									if(SHOW_NOTIF){
										SHOW_NOTIF = false;
										Message message = new Message();
										message.obj = mapMessage;
										notifHandler.sendMessage(message);
									}
								}
							}
						}
					}
				}	
				
				try {
					Thread.sleep(MainActivity.NOTIF_SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	
	/**
	 * Bound to the thread that creates the service, so handleMessage runs there. msg.obj must be a
	 * HashMap<String, String>.
	 */
	public Handler notifHandler = new Handler(){

		public void handleMessage(Message msg){
			MLog.log("Showing Notification");
			
			final HashMap<String, String> map = (HashMap<String, String>) msg.obj;
			
			String msgNotif = map.get(MainActivity.DB_COL_CONTENT);
			
			
			showNotification(msgNotif, map);
		}
	};
	
	
	public void showNotification(String msg, HashMap<String, String> map){
		
		
		mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("new-message", map);
	    
	    // NOTIFICATION_ID serves as both request code and notification id. Each call replaces the
	    // previous notification, and FLAG_UPDATE_CURRENT swaps in the new extras.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.ic_launcher)
			    .setContentTitle(msg)
			    .setDefaults(Notification.DEFAULT_ALL)
			    .setStyle(new NotificationCompat.BigTextStyle()
			    .bigText(msg))
			    .setContentText(map.get(MainActivity.DB_COL_SUB));
	    
	    mBuilder.setContentIntent(contentIntent);
	    
	    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	    
	    // This sound plays in addition to the defaults set on the builder.
	    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
	    r.play();
	}
}
