/*
 * Drives the download manager in the running app against LocalServer and a plain HTTP server.
 * Records are queued from a search hit, a shop row and the header menu. The tests check the queued
 * record, the file bytes on disk, the progress bar, the row glyphs and the manager's empty-queue
 * dialog. The helpers build the expected record, wait for the manager fragment, seed a two-record
 * queue with one half-written file, and close the manager once its queue runs out. LocalServer is
 * started before each test.
 */
package com.beltator.marathibalgeete;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;

import com.beltator.marathibalgeete.host.AppHost;
import com.beltator.marathibalgeete.host.LocalServer;
import com.beltator.marathibalgeete.sections.ZCDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/** The download manager, fed from the search, the shop and the header menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/**
	 * The MediaPlayer create listener sets this to the shadow of the newest player, so the test
	 * can check what it plays.
	 */
	ShadowMediaPlayer media;

	@Before
	public void startServer() throws Exception {
		// Starts LocalServer at the app's server_ip before each test, since every test launches
		// the app against it.
		LocalServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_ip));
	}

	static byte[] rhyme() throws Exception {
		// The served media file. Its bytes are the expected content of every finished download,
		// and its length is the stored size 309910.
		return Files.readAllBytes(Paths.get("stubs/server/media/rhyme.mp4"));
	}

	/** The download record of a video item of stream 20, as the search builds it. */
	static HashMap<String, String> record(String idItem, String title, String sub, String size) {
		// Holds the same keys as downloadMap plus DB_COL_SIZE. When the tests compare it with the
		// manager's mapInit, the size is expected to have been added by then.
		HashMap<String, String> map = new HashMap<>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
		map.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, "20");
		map.put(MainActivity.DB_COL_SRV_ID, idItem);
		map.put(MainActivity.DB_COL_NAME, "Video_Rhymes_बडबडगीते");
		map.put(MainActivity.DB_COL_TITLE, title);
		map.put(MainActivity.DB_COL_SUB, sub);
		map.put(MainActivity.DB_COL_URL, "http://" + RuntimeEnvironment.getApplication().getString(R.string.server_ip) + "/media/rhyme.mp4");
		map.put(MainActivity.DB_COL_PATH_ORIG, MainActivity.STORAGE_PATH + "20_" + idItem + "_video.mp4");
		map.put(MainActivity.DB_COL_EXTRA_1, MainActivity.MEDIA_VIDEO);
		map.put(MainActivity.DB_COL_SIZE, size);
		return map;
	}

	static ZCDownloadManager manager(MainActivity a) throws Exception {
		// Waits up to 2 s for a fragment with the download tag, then returns it.
		assertTrue(AppHost.waitFor(() -> a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_DOWNLOAD) != null, 2000));
		return (ZCDownloadManager) a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_DOWNLOAD);
	}

	/** Queues two records, the first with half its file on disk, and lists them from the header menu. */
	static ZCDownloadManager menuQueue(MainActivity a, HashMap<String, String> half, HashMap<String, String> other) throws Exception {
		byte[] rhyme = rhyme();
		// Writes the first half of the file, by integer division, to the first record's path, so
		// the manager finds a partial download to resume.
		try (FileOutputStream out = new FileOutputStream(half.get(MainActivity.DB_COL_PATH_ORIG))) {
			out.write(rhyme, 0, rhyme.length / 2);
		}
		a.app.conn.insertRecord(half);
		a.app.conn.insertRecord(other);
		// Opens the manager through the menu glyph and its Manage Downloads entry, not through a
		// single item.
		AppHost.click(a, "☰");
		AppHost.click(a, "Manage Downloads");
		ZCDownloadManager m = manager(a);
		// Both queued records must be listed before the caller checks rows by index.
		assertTrue(AppHost.waitFor(() -> m.lvContainer.getChildCount() == 2, 2000));
		return m;
	}

	/** Waits for the manager's "queue is empty" dialog and leaves the manager with its Okay. */
	static void closeEmptyQueue(MainActivity a) throws Exception {
		// Polls up to 5 s for the latest dialog to be showing with the empty-queue text.
		assertTrue(AppHost.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && SearchTest.shows(d.getWindow().getDecorView(), "The download queue is empty!");
		}, 5000));
		AppHost.click(a, "Okay");
		// Okay must remove the manager fragment, which the later header checks rely on.
		assertTrue(AppHost.waitFor(() -> a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_DOWNLOAD) == null, 2000));
	}

	@Test
	public void searchHitDownloadsInRangedBlocksThenListsShowItAndPlayerPlaysIt() throws Exception {
		MainActivity a = SearchTest.shop("English");
		View results = SearchTest.search(a, "moon").getView();
		// Taps the download glyph on the search hit for item 21 of stream 20.
		SearchTest.tap(results, "⬇");
		ZCDownloadManager m = manager(a);
		assertTrue(AppHost.waitFor(() -> a.isDownloaded("20", "21"), 10000));
		assertEquals(record("21", "Moon Uncle", "चांदोमामा चांदोमामा", "309910"), m.mapInit);
		String file = MainActivity.STORAGE_PATH + "20_21_video.mp4";
		assertArrayEquals(rhyme(), Files.readAllBytes(Paths.get(file)));
		// Once the file is complete, the search row shows the delete glyph.
		assertTrue(AppHost.waitFor(() -> SearchTest.shows(results, "✖"), 5000));
		closeEmptyQueue(a);

		// The listener is set before the tap, so the new player's shadow is caught.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
		SearchTest.tap(results, "Moon Uncle");
		// A completed download plays from its file, not its URL.
		assertTrue(AppHost.waitFor(() -> media != null && DataSource.toDataSource(file).equals(media.getDataSource()), 5000));

		// Deleting after Yes removes the record and the file, and the row shows the download glyph
		// again.
		SearchTest.tap(results, "✖");
		AppHost.click(a, "Yes");
		assertTrue(AppHost.waitFor(() -> !a.isDownloaded("20", "21"), 2000));
		assertFalse(new File(file).exists());
		assertTrue(SearchTest.shows(results, "⬇"));
	}

	@Test
	public void shopRowQueuesTheSameRecordAndTheMenuComesBack() throws Exception {
		MainActivity a = SearchTest.shop("English");
		// The first download glyph in the shop belongs to item 21, so the same record as the
		// search is expected.
		SearchTest.tap(a.getWindow().getDecorView(), "⬇");
		ZCDownloadManager m = manager(a);
		assertTrue(AppHost.waitFor(() -> a.isDownloaded("20", "21"), 10000));
		assertEquals(record("21", "Moon Uncle", "चांदोमामा चांदोमामा", "309910"), m.mapInit);
		closeEmptyQueue(a);
		// The manager was opened with fromSidebar, so the menu glyph comes back in the header when
		// it closes.
		assertTrue(SearchTest.shows(a.getWindow().getDecorView(), "☰"));
		assertTrue(SearchTest.shows(a.getWindow().getDecorView(), "✖"));
	}

	/**
	 * From the header menu: a partial file is resumed from its length, the bar shows whole percents,
	 * a file that never reaches the stored size exactly is not completed, pause and resume, and an
	 * on-going download is deleted after a confirmation.
	 */
	@Test
	public void queueResumesPartialFilesCompletesOnlyOnExactSizePausesAndDeletes() throws Exception {
		MainActivity a = SearchTest.shop("English");
		byte[] rhyme = rhyme();
		HashMap<String, String> partial = record("22", "Rain Rain", "ये रे ये रे पावसा", "309910");
		HashMap<String, String> wrongSize = record("23", "Elephant Ride", "हत्तीवरची स्वारी", "309911");
		ZCDownloadManager m = menuQueue(a, partial, wrongSize);
		// Half the bytes on disk gives 154955 of 309910, so the bar shows 50 before any transfer
		// starts.
		assertEquals(50, ((ProgressBar) m.lvContainer.getChildAt(0).findViewById(R.id.pv)).getProgress());
		assertTrue(SearchTest.shows(m.lvContainer.getChildAt(1), "In queue"));

		// The first download glyph in the list starts the queue.
		AppHost.click(a, "⬇");
		assertTrue(AppHost.waitFor(() -> a.isDownloaded("20", "22"), 10000));
		assertArrayEquals(rhyme, Files.readAllBytes(Paths.get(partial.get(MainActivity.DB_COL_PATH_ORIG))));

		// The next item starts by itself; it gets every byte but its stored size is one more.
		String file = wrongSize.get(MainActivity.DB_COL_PATH_ORIG);
		// The second record stores 309911 but the file has 309910. The wait is for every byte to
		// be written while the pause glyph still shows, meaning the download is not completed.
		assertTrue(AppHost.waitFor(() -> new File(file).length() == rhyme.length && SearchTest.shows(m.getView(), "‖"), 10000));
		AppHost.settle(1000);
		assertFalse(a.isDownloaded("20", "23"));
		// 309910 × 100 / 309911 is just under 100, and the bar shows the whole percent 99.
		assertEquals(99, ((ProgressBar) m.lvContainer.getChildAt(0).findViewById(R.id.pv)).getProgress());

		AppHost.click(a, "‖");
		// After a pause, checkOngoingDownload must report false and the download glyph must
		// return.
		assertTrue(AppHost.waitFor(() -> SearchTest.shows(m.getView(), "⬇") && !m.checkOngoingDownload(), 2000));
		AppHost.click(a, "⬇");
		assertTrue(AppHost.waitFor(() -> SearchTest.shows(m.getView(), "‖"), 2000));
		// The delete glyph on the ongoing download needs a confirmation, which the Okay below
		// gives.
		AppHost.click(a, "✖");
		AppHost.settle(200);
		AppHost.click(a, "Okay");
		closeEmptyQueue(a);
		assertTrue(SearchTest.shows(a.getWindow().getDecorView(), "☰"));
	}

	/**
	 * A server that ignores the range sends the whole file, a file that already has its size is
	 * complete at once, and an answer without a content-length queues nothing.
	 */
	@Test
	public void wholeAnswersAndWholeFilesCompleteAndNoLengthQueuesNothing() throws Exception {
		byte[] rhyme = rhyme();
		// Binds to a free port. A path starting with /chunked answers with length 0, which
		// HttpServer sends as chunked with no content-length. Any other path answers 200 with the
		// whole file, whatever Range is asked for.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", ex -> {
			ex.sendResponseHeaders(200, ex.getRequestURI().getPath().startsWith("/chunked") ? 0 : rhyme.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(rhyme);
			}
		});
		plain.start();
		try {
			String base = "http://127.0.0.1:" + plain.getAddress().getPort();
			MainActivity a = SearchTest.shop("English");
			HashMap<String, String> ignored = record("22", "Rain Rain", "ये रे ये रे पावसा", "309910");
			// This record points at the plain server, so a resume from its missing file gets a
			// full 200 answer.
			ignored.put(MainActivity.DB_COL_URL, base + "/whole.mp4");
			HashMap<String, String> whole = record("23", "Elephant Ride", "हत्तीवरची स्वारी", "309910");
			// This file is already complete before queuing, so the record can be marked downloaded
			// without a transfer.
			Files.write(Paths.get(whole.get(MainActivity.DB_COL_PATH_ORIG)), rhyme);
			menuQueue(a, ignored, whole);
			AppHost.click(a, "⬇");
			assertTrue(AppHost.waitFor(() -> a.isDownloaded("20", "22") && a.isDownloaded("20", "23"), 10000));
			assertArrayEquals(rhyme, Files.readAllBytes(Paths.get(ignored.get(MainActivity.DB_COL_PATH_ORIG))));
			closeEmptyQueue(a);

			// Rewrites the URL record that belongs to item 21's local id, so the next search
			// download gets the chunked answer.
			HashMap<String, String> url = new HashMap<>();
			url.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
			url.put(MainActivity.DB_COL_FOREIGN_KEY, a.getItemRecordFromDB("20", "21").get(MainActivity.DB_COL_ID));
			HashMap<String, String> chunked = new HashMap<>();
			chunked.put(MainActivity.DB_COL_URL, base + "/chunked.mp4");
			a.app.conn.updateRecord(chunked, url);
			SearchTest.tap(SearchTest.search(a, "moon").getView(), "⬇");
			// An answer without a length queues nothing, so the empty-queue dialog comes at once
			// and the item stays not downloaded.
			closeEmptyQueue(a);
			assertFalse(a.isDownloaded("20", "21"));
		} finally {
			// The plain server is stopped even when an assertion fails, so its port is freed.
			plain.stop(0);
		}
	}
}
