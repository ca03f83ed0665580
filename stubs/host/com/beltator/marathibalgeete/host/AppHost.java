package com.beltator.marathibalgeete.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;
import com.beltator.marathibalgeete.loading.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host stand-in: Robolectric plays the device. It starts the catalogue server stand-in, opens
 * the launcher activity as a launcher would, lets the app's threads and clock run, and then acts
 * as the user: each action of the "actions" property (";"-separated: click:TEXT, type:TEXT, back,
 * wait:MS) is done in turn, and after each the screen's texts are printed and a PNG of it is saved
 * under target/screens. Its static methods are the same steps for the tests.
 * Run: mvn -q test -Dtest=AppHost -Dactions="click:English;click:Submit"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

	@Test
	public void run() throws Exception {
		LocalServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_ip));
		MainActivity activity = launch();
		waitFor(() -> activity.fragMgr.findFragmentById(R.id.ll_body) != null
				&& !(activity.fragMgr.findFragmentById(R.id.ll_body) instanceof com.beltator.marathibalgeete.loading.FragmentLoading), 30000);
		int step = 0;
		show(activity, step++, "start");
		for (String action : System.getProperty("actions", "").split(";")) {
			if (action.isEmpty())
				continue;
			if (action.startsWith("click:"))
				click(activity, action.substring(6));
			else if (action.startsWith("type:"))
				((EditText) find(activity.getWindow().getDecorView(), EditText.class, null)).setText(action.substring(5));
			else if (action.equals("back"))
				activity.onBackPressed();
			else if (action.startsWith("wait:"))
				settle(Long.parseLong(action.substring(5)));
			settle(3000);
			show(activity, step++, action);
		}
	}

	/** The device's media: every sound or film plays for 10 s. */
	public static void media() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Opens the launcher activity, the activity it starts and the services that one starts, as the device would. */
	public static MainActivity launch() throws Exception {
		media();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; )
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
		return activity;
	}

	/** Lets the app's clock run for ms, giving its threads real time to work. */
	public static void settle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** Runs the app until the condition holds or ms of its clock have passed. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			if (condition.getAsBoolean())
				return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** Clicks what shows this text: a button or list entry of the open dialog, else a view. */
	public static void click(Activity activity, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			List<CharSequence> items = new ArrayList<>();
			if (alert.getListView() != null)
				for (int i = 0; i < alert.getListView().getCount(); i++)
					items.add(String.valueOf(alert.getListView().getItemAtPosition(i)));
			if (items.contains(text)) {
				alert.getListView().performItemClick(null, items.indexOf(text), 0);
				return;
			}
			for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
				Button button = alert.getButton(which);
				if (button != null && text.contentEquals(button.getText())) {
					button.performClick();
					return;
				}
			}
		}
		View view = find(activity.getWindow().getDecorView(), TextView.class, text);
		if (view == null)
			throw new IllegalArgumentException("Nothing on screen shows \"" + text + "\"");
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
	}

	/** The first shown view of this class, with this text when text is not null. */
	public static View find(View view, Class<?> type, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText())))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts the screen shows, in drawing order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	static void show(MainActivity activity, int step, String action) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + step + " " + action + ": " + String.join(" | ", texts(root)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("   dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("   notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d.png", step));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screen: " + png.getPath());
	}
}
