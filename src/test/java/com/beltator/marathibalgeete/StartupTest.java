/*
 * Tests launch, the first sync, the language choice, the media tabs, restarts and view uploads of
 * MainActivity under Robolectric, with a LocalServer started before each test. start launches
 * through AppHost and waits until ll_body holds a fragment that is no longer FragmentLoading; shop
 * adds the English choice. records reads the app database straight through ZonConApplication.conn
 * by DB_COL_TYPE, so tests see what a sync stored. serverViews reads a count from the server
 * itself. The database lasts across starts within a test, and the restart tests rely on that.
 */
package com.beltator.marathibalgeete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.ProgressBar;

import com.beltator.marathibalgeete.host.AppHost;
import com.beltator.marathibalgeete.host.LocalServer;
import com.beltator.marathibalgeete.loading.FragmentLoading;
import com.beltator.marathibalgeete.sections.FragmentSectionLanguages;
import com.beltator.marathibalgeete.sections.FragmentSectionsItemsList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Start-up, the language choice and the shop. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void startServer() throws Exception {
		LocalServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_ip));
	}

	static Fragment body(MainActivity activity) {
		// Returns the fragment currently placed in the ll_body container, or null before any is
		// added.
		return activity.fragMgr.findFragmentById(R.id.ll_body);
	}

	static List<String> shown(MainActivity activity) {
		return AppHost.texts(activity.getWindow().getDecorView());
	}

	/** Starts the app and waits until the loading screen has handed over. */
	static MainActivity start() throws Exception {
		MainActivity activity = AppHost.launch();
		// Both checks are needed: just after launch the body is null or still the loading screen,
		// and the first sync may take long, hence 30 s.
		assertTrue(AppHost.waitFor(() -> body(activity) != null && !(body(activity) instanceof FragmentLoading), 30000));
		return activity;
	}

	/** Starts the app on a new install and chooses English, which opens the shop. */
	static MainActivity shop() throws Exception {
		MainActivity activity = start();
		AppHost.click(activity, "English");
		AppHost.click(activity, "Submit");
		// No condition is polled here, so 500 ms of app clock must be enough for the fragment
		// change after Submit.
		AppHost.settle(500);
		return activity;
	}

	static ArrayList<HashMap<String, String>> records(String type) {
		// Each record is a map from column to value; asking by type alone returns every record of
		// that type.
		HashMap<String, String> where = new HashMap<>();
		where.put(MainActivity.DB_COL_TYPE, type);
		return ((ZonConApplication) RuntimeEnvironment.getApplication()).conn.retrieveRecords(where);
	}

	@Test
	public void launcherOpensTheLoadingScreen() throws Exception {
		MainActivity activity = AppHost.launch();
		// Without waiting, launch returns while the loading screen is still up, and its progress
		// bar maximum must be 200.
		assertTrue(body(activity) instanceof FragmentLoading);
		assertEquals(200, ((ProgressBar) activity.findViewById(R.id.pbHeaderProgress)).getMax());
	}

	@Test
	public void firstStartStoresTheCatalogueAsksTheLanguageAndOpensTheShop() throws Exception {
		MainActivity activity = start();
		// A new install has no language record, so the languages screen comes first.
		assertTrue(body(activity) instanceof FragmentSectionLanguages);

		ArrayList<HashMap<String, String>> streams = records(MainActivity.DB_RECORD_TYPE_STREAM);
		// The sync must have stored five streams, the first named Notifications, and 16 items in
		// all.
		assertEquals("Notifications", streams.get(0).get(MainActivity.DB_COL_NAME));
		assertEquals("Video_Rhymes_बडबडगीते", streams.get(1).get(MainActivity.DB_COL_NAME));
		assertEquals(5, streams.size());
		assertEquals(16, records(MainActivity.DB_RECORD_TYPE_ITEM).size());
		// The URL for stream 20, item 21 must point at the local server on any port.
		assertTrue(activity.retrieveVideoUrl("20", "21").matches("http://127\\.0\\.0\\.1:\\d+/media/rhyme\\.mp4"));

		AppHost.click(activity, "मराठी");
		AppHost.click(activity, "Submit");
		AppHost.settle(500);
		// Choosing मराठी stores LANG_OTHER as the language record's title and shows the Marathi
		// item titles.
		assertEquals(MainActivity.LANG_OTHER, records(MainActivity.DB_RECORD_TYPE_LANGUAGE).get(0).get(MainActivity.DB_COL_TITLE));
		assertTrue(body(activity) instanceof FragmentSectionsItemsList);
		assertTrue(shown(activity).contains("चांदोमामा चांदोमामा"));

		// The header menu opens the languages again; English switches the titles.
		AppHost.click(activity, "☰");
		AppHost.click(activity, "Language");
		AppHost.settle(500);
		AppHost.click(activity, "English");
		AppHost.click(activity, "Submit");
		AppHost.settle(500);
		// Switching languages must update the single language record rather than add a second one.
		assertEquals(1, records(MainActivity.DB_RECORD_TYPE_LANGUAGE).size());
		assertTrue(shown(activity).contains("Moon Uncle"));
	}

	@Test
	public void tabsSwitchTheListBetweenVideoAndAudio() throws Exception {
		MainActivity activity = shop();
		// The shop opens on the video tab, so a video such as Clever Crow shows and the audio
		// Butterfly does not.
		assertEquals(MainActivity.MEDIA_VIDEO, records(MainActivity.DB_RECORD_TYPE_MEDIA).get(0).get(MainActivity.DB_COL_TITLE));
		assertTrue(shown(activity).contains("Clever Crow"));
		assertTrue(!shown(activity).contains("Butterfly"));

		AppHost.click(activity, "Audio");
		AppHost.settle(500);
		// Like the language, the media choice stays one record whose title changes to MEDIA_AUDIO.
		assertEquals(1, records(MainActivity.DB_RECORD_TYPE_MEDIA).size());
		assertEquals(MainActivity.MEDIA_AUDIO, records(MainActivity.DB_RECORD_TYPE_MEDIA).get(0).get(MainActivity.DB_COL_TITLE));
		assertTrue(shown(activity).contains("Butterfly"));
		assertTrue(!shown(activity).contains("Clever Crow"));
	}

	@Test
	public void restartKeepsLocalStateAndOpensWithTheServerDown() throws Exception {
		MainActivity activity = shop();
		activity.setFavourite("30", "32", true);
		HashMap<String, String> what = new HashMap<>();
		// The value 7 is written into DB_COL_EXTRA_3 straight through the connection, matching the
		// item's record by its row id.
		what.put(MainActivity.DB_COL_EXTRA_3, "7");
		HashMap<String, String> where = new HashMap<>();
		where.put(MainActivity.DB_COL_ID, activity.getItemRecordFromDB("30", "32").get(MainActivity.DB_COL_ID));
		activity.app.conn.updateRecord(what, where);

		// A new sync replaces the catalogue but keeps the favourite, the view count and the choices.
		activity = start();
		// With a language already stored, a new start skips the languages screen and goes straight
		// to the item list.
		assertTrue(body(activity) instanceof FragmentSectionsItemsList);
		assertTrue(activity.isFavourite("30", "32"));
		assertEquals("7", activity.getItemRecordFromDB("30", "32").get(MainActivity.DB_COL_EXTRA_3));
		assertEquals(16, records(MainActivity.DB_RECORD_TYPE_ITEM).size());

		// With the server stopped, the start must still reach the item list from the stored
		// catalogue and keep all 16 items.
		LocalServer.stop();
		try {
			activity = start();
			assertTrue(body(activity) instanceof FragmentSectionsItemsList);
			assertTrue(shown(activity).contains("Tortoise and Hare"));
			assertEquals(16, records(MainActivity.DB_RECORD_TYPE_ITEM).size());
		} finally {
			startServer();
		}
	}

	@Test
	public void storedViewsStayWithTheServerDownThenAreUploadedAndCounted() throws Exception {
		// The server's count is read first, so the final check holds whatever earlier runs added.
		int before = Integer.parseInt(serverViews("40", "43"));
		MainActivity activity = start();
		activity.updateShopItemViews("40", "43");
		activity.updateShopItemViews("40", "43");
		// Two views of one item are kept as a single ITEM_VIEWS record whose name holds the count,
		// here 2.
		assertEquals("2", records(MainActivity.DB_RECORD_TYPE_ITEM_VIEWS).get(0).get(MainActivity.DB_COL_NAME));

		// A start with the server down keeps the counts that it could not send.
		LocalServer.stop();
		try {
			start();
			AppHost.settle(1000);
			assertEquals("2", records(MainActivity.DB_RECORD_TYPE_ITEM_VIEWS).get(0).get(MainActivity.DB_COL_NAME));
		} finally {
			startServer();
		}
		start();
		// Once the server is back, the next start must send the stored count, delete the record
		// and raise the server's total by exactly 2.
		assertTrue(AppHost.waitFor(() -> records(MainActivity.DB_RECORD_TYPE_ITEM_VIEWS).isEmpty(), 5000));
		assertTrue(AppHost.waitFor(() -> serverViews("40", "43").equals(String.valueOf(before + 2)), 5000));
	}

	/** The server's view count of an item, asked the way the player asks it. */
	static String serverViews(String idStream, String idItem) {
		try {
			String address = RuntimeEnvironment.getApplication().getString(R.string.server_ip);
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + "/api/views/get").openConnection();
			c.setDoOutput(true);
			// The request is a form field named params holding a JSON array with one object; the
			// reply is a JSON object whose value field is the count as a string.
			String params = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idStream\": \"" + idStream + "\", \"idItem\": \"" + idItem + "\"}]";
			try (OutputStream out = c.getOutputStream()) {
				out.write(("params=" + URLEncoder.encode(params, "UTF-8")).getBytes("UTF-8"));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(body);
			}
			return new org.json.JSONObject(body.toString("UTF-8")).getString("value");
		} catch (Exception e) {
			// Wrapping every failure, a stopped server included, as unchecked lets this be called
			// inside waitFor conditions, which cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
