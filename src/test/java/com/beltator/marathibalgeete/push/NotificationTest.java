/*
 * Tests NotificationService against a notification stream written straight into the app database.
 * store adds a stream named Notifications with two items: the first holds the schedule text, the
 * second the title and text to post. startService sets a schedule whose hour lies hoursAhead of
 * the current hour, runs the service once and returns the shadow notification manager so a test
 * can count what was posted. The last test checks that the polling thread outlives a malformed
 * schedule and that a second start command replaces it with a new thread.
 */
package com.beltator.marathibalgeete.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.ZonConApplication;
import com.beltator.marathibalgeete.db.DbConnection;
import com.beltator.marathibalgeete.host.AppHost;
import com.beltator.marathibalgeete.loading.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.HashMap;

/** The service posts a message of the notification stream when its schedule is due. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	static void store(DbConnection db, String schedule) {
		HashMap<String, String> stream = new HashMap<>();
		stream.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
		stream.put(MainActivity.DB_COL_NAME, "Notifications");
		// The id that insertRecord returns becomes the foreign key tying both items to this
		// stream.
		String idStream = String.valueOf(db.insertRecord(stream));
		String[][] items = {{schedule, ""}, {"Story time", "नवीन गोष्ट"}};
		for (String[] texts : items) {
			HashMap<String, String> item = new HashMap<>();
			item.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
			item.put(MainActivity.DB_COL_FOREIGN_KEY, idStream);
			item.put(MainActivity.DB_COL_CONTENT, texts[0]);
			item.put(MainActivity.DB_COL_SUB, texts[1]);
			db.insertRecord(item);
		}
	}

	static ShadowNotificationManager startService(int hoursAhead) throws Exception {
		AppHost.media();
		ZonConApplication app = (ZonConApplication) RuntimeEnvironment.getApplication();
		// Calendar.HOUR is the 12-hour field; at hour 4 with hoursAhead 1 the schedule reads
		// every:1;time:5.
		store(app.conn, "every:1;time:" + (Calendar.getInstance().get(Calendar.HOUR) + hoursAhead));
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void dueSchedulePostsOneMessageThatOpensTheApp() throws Exception {
		ShadowNotificationManager manager = startService(1);
		// The message comes from the second item: its content becomes the title and its sub the
		// text.
		assertTrue(AppHost.waitFor(() -> manager.size() == 1, 5000));
		Notification notification = manager.getAllNotifications().get(0);
		assertEquals("Story time", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("नवीन गोष्ट", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification must open SplashActivity and carry the message record under
		// new-message.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Story time", ((HashMap<?, ?>) intent.getSerializableExtra("new-message")).get(MainActivity.DB_COL_CONTENT));
		// A further second of app time must not post a second copy.
		AppHost.settle(1000);
		assertEquals(1, manager.size());
	}

	@Test
	public void scheduleNotDuePostsNothing() throws Exception {
		ShadowNotificationManager manager = startService(3);
		// With the hour three ahead, two seconds of polling must post nothing.
		AppHost.settle(2000);
		assertEquals(0, manager.size());
	}

	@Test
	public void aBadScheduleKeepsThePollingThreadAndARestartLeavesOnlyOne() throws Exception {
		AppHost.media();
		// The schedule's parts have no values after their keys.
		store(((ZonConApplication) RuntimeEnvironment.getApplication()).conn, "every;time");
		ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class);
		NotificationService service = controller.create().startCommand(0, 1).get();
		Thread first = service.checkNotifThread;
		first.join(3000); // time for a pass; the thread then sleeps until the next
		assertTrue(first.isAlive());
		// A second start command must end the first thread within two seconds and leave a new live
		// one in checkNotifThread.
		controller.startCommand(0, 2);
		first.join(2000);
		assertFalse(first.isAlive());
		assertTrue(service.checkNotifThread.isAlive());
	}
}
