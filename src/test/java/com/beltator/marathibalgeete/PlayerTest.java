/*
 * Drives FragmentSectionExo in the running app, with a fixed screen size and Robolectric's
 * ShadowMediaPlayer in place of real playback. The tests cover the choice between the stream URL
 * and a downloaded file, view counting and upload, the size modes and orientation, the
 * mini-player's corners and swipes, the repeat modes and prev/next order, and what closing resets.
 * start launches the app and picks English. open taps a title and waits for a new player instance
 * that is really playing. The create listener keeps media pointing at the newest player's shadow.
 */
package com.beltator.marathibalgeete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.beltator.marathibalgeete.host.AppHost;
import com.beltator.marathibalgeete.host.LocalServer;
import com.beltator.marathibalgeete.sections.FragmentSectionExo;
import com.beltator.marathibalgeete.sections.FragmentSectionFavorites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

/** The player, opened from the shop of the running app against the catalogue server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerTest {

	/**
	 * The media URL on LocalServer, which the player should use whenever no usable download
	 * exists.
	 */
	static String videoUrl() {
		return "http://" + RuntimeEnvironment.getApplication().getString(R.string.server_ip) + "/media/rhyme.mp4";
	}
	/** The MediaPlayer the ExoPlayer stand-in created last. */
	ShadowMediaPlayer media;

	@Test
	public void opensUrlOrDownloadedFileAndCountsViews() throws Exception {
		MainActivity a = start();
		String file = MainActivity.STORAGE_PATH + "20_22_video.mp4";
		// Writes a 100-byte file for item 22 only. Item 23's record names a path with no file, and
		// item 21's record has the text "null" as its percentage.
		Files.write(new File(file).toPath(), new byte[100]);
		downloadRecord(a, "22", "100", file);
		downloadRecord(a, "23", "100", MainActivity.STORAGE_PATH + "20_23_video.mp4"); // its file is gone
		downloadRecord(a, "21", "null", MainActivity.STORAGE_PATH + "20_21_video.mp4"); // no percentage

		FragmentSectionExo p = open(a, "Moon Uncle");
		// Item 21 has no finished download, so it plays the URL.
		assertEquals(DataSource.toDataSource(videoUrl()), media.getDataSource());
		assertTrue(AppHost.texts(p.getView()).containsAll(Arrays.asList("Moon Uncle", "चांदोमामा चांदोमामा",
				"A rhyme about the moon uncle in the night sky.")));
		// Opening counts a view in two places: DB_COL_EXTRA_3 of the item record, and an
		// ITEM_VIEWS record with the item id in DB_COL_SUB and the count in DB_COL_NAME.
		assertEquals("1", a.getItemRecordFromDB("20", "21").get(MainActivity.DB_COL_EXTRA_3));
		HashMap<String, String> views = new HashMap<>();
		views.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM_VIEWS);
		views.put(MainActivity.DB_COL_SUB, "21");
		assertEquals("1", a.app.conn.retrieveRecords(views).get(0).get(MainActivity.DB_COL_NAME));

		a.onBackPressed();
		open(a, "Rain Rain");
		// Item 22 has a finished percentage and an existing file, so it plays the file. Item 23
		// has a finished percentage but no file, so it falls back to the URL.
		assertEquals(DataSource.toDataSource(file), media.getDataSource());
		a.onBackPressed();
		open(a, "Elephant Ride");
		assertEquals(DataSource.toDataSource(videoUrl()), media.getDataSource());
		AppHost.click(a, "✕");

		// The next start uploads the counted views; the player then shows the server's count.
		LocalServer.start(a.getString(R.string.server_ip));
		MainActivity b = AppHost.launch();
		assertTrue(AppHost.waitFor(() -> shows(b, "Moon Uncle"), 30000));
		TextView tvViews = open(b, "Moon Uncle").getView().findViewById(R.id.tv_views);
		// The count shown comes from the server after the upload, so it is only required to be a
		// positive number.
		assertTrue(AppHost.waitFor(() -> tvViews.getText().toString().matches("[1-9][0-9]* views"), 10000));
	}

	@Test
	public void audioBarExpandsAndShrinksAndVideoGoesFullscreen() throws Exception {
		MainActivity a = start();
		FragmentSectionExo p = openAudio(a, "Choo Choo Engine");
		View bar = p.getView();
		// An audio player starts in position 4.
		assertEquals(4, p.positionVideo);
		assertTrue(a.IS_AUDIO && a.IS_PLAYER_SMALL);
		// The small audio bar is AUDIO_PLAYER_HEIGHT dp high. Fullscreen stretches it to the
		// screen height minus the bottom margin, and a second tap shrinks it back.
		assertEquals(a.dpToPixels(MainActivity.AUDIO_PLAYER_HEIGHT), bar.getLayoutParams().height);
		tap(p, R.id.iv_fullscreen);
		assertFalse(a.IS_PLAYER_SMALL);
		assertEquals(MainActivity.SCREEN_HEIGHT - a.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP), bar.getLayoutParams().height);
		tap(p, R.id.iv_fullscreen);
		assertTrue(a.IS_PLAYER_SMALL);
		assertEquals(a.dpToPixels(MainActivity.AUDIO_PLAYER_HEIGHT), bar.getLayoutParams().height);

		AppHost.click(a, "Video");
		assertTrue(AppHost.waitFor(() -> shows(a, "Moon Uncle"), 5000));
		p = open(a, "Moon Uncle");
		tap(p, R.id.iv_fullscreen);
		// For video, fullscreen means IS_PLAYER_BIG and landscape, and NUM_RELATED related tiles
		// are shown.
		assertTrue(a.IS_PLAYER_BIG);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		ViewGroup tiles = p.getView().findViewById(R.id.ll_related_container_inside);
		assertEquals(MainActivity.NUM_RELATED, tiles.getChildCount());
		assertTrue(AppHost.texts(tiles).get(0).matches("Moon Uncle|Rain Rain|Elephant Ride"));
		tap(p, R.id.iv_fullscreen);
		// Leaving video fullscreen clears both size flags and returns to portrait.
		assertFalse(a.IS_PLAYER_BIG || a.IS_PLAYER_SMALL);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
	}

	@Test
	public void backLeavesFullscreenThenShrinksToCornerAndSwipesMoveOrClose() throws Exception {
		MainActivity a = start();
		FragmentSectionExo p = open(a, "Moon Uncle");
		tap(p, R.id.iv_fullscreen);
		// The first Back leaves fullscreen. The second shrinks the player to the corner.
		a.onBackPressed();
		assertFalse(a.IS_PLAYER_BIG || a.IS_PLAYER_SMALL);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		a.onBackPressed();
		assertTrue(a.IS_PLAYER_SMALL);
		AppHost.settle(100);
		// Corner 0: half the width at 4:3, bottom right above the tabs, 10 dp in.
		View mini = p.getView();
		int[] at = new int[2];
		mini.getLocationOnScreen(at);
		// The mini-player is half the screen width with a 4:3 shape. For example, if SCREEN_WIDTH
		// is 720, w is 360 and h is 270.
		int w = MainActivity.SCREEN_WIDTH / 2, h = w * 3 / 4, gap = a.dpToPixels(MainActivity.SPACING);
		assertEquals(MainActivity.SCREEN_WIDTH - w - gap, at[0]);
		assertEquals(MainActivity.SCREEN_HEIGHT - h - a.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP) - gap, at[1]);
		assertEquals(w, mini.getWidth());

		// left 0→1, up 1→2, right 2→3, down 3→0
		int[][] swipes = {{-200, 0, 1}, {0, -200, 2}, {200, 0, 3}, {0, 200, 0}};
		for (int[] s : swipes) {
			swipe(a, mini, s[0], s[1]);
			assertEquals(s[2], p.positionVideo);
		}
		// With the mini-player showing, Back is not taken by the player, so the activity finishes.
		a.onBackPressed(); // the mini-player leaves Back to the activity
		assertTrue(a.isFinishing());
		// A right swipe from corner 0 has no corner to move to, so it closes the player.
		swipe(a, mini, 200, 0); // right from corner 0 closes
		assertNull(player(a));
	}

	@Test
	public void repeatModesAndPrevNextFollowCatalogueOrFavourites() throws Exception {
		MainActivity a = start();
		FragmentSectionExo p = open(a, "Elephant Ride");
		// Repeat mode 0: when item 23 ends, the player goes round to 21, the first item of the
		// same stream. The 12 s wait covers the media running to its end.
		assertTrue(AppHost.waitFor(() -> p.idItem == 21, 12000)); // 0: loops within the stream
		AppHost.click(a, Character.toString(MainActivity.FONT_CHAR_REPEAT));
		assertEquals(1, a.REPEAT_FLAG);
		// The first shadow is kept so the wait requires a new MediaPlayer. Mode 1 replays the same
		// item.
		ShadowMediaPlayer first = media;
		assertTrue(AppHost.waitFor(() -> media != first && media.isReallyPlaying(), 12000));
		assertEquals(21, p.idItem); // 1: the same item again
		AppHost.click(a, Character.toString(MainActivity.FONT_CHAR_REPEAT_ONE));
		assertEquals(2, a.REPEAT_FLAG);
		// Mode 2 moves on to the next item, 22.
		assertTrue(AppHost.waitFor(() -> p.idItem == 22, 12000)); // 2: the next
		AppHost.click(a, Character.toString(MainActivity.FONT_CHAR_REPEAT_CANCEL));
		assertEquals(0, a.REPEAT_FLAG);

		// 22 → 23 → 31 (next stream) ← back to 23, 22, 21, then wraps to the last video item
		int[][] steps = {{R.id.zc_next, 23}, {R.id.zc_next, 31}, {R.id.zc_prev, 23}, {R.id.zc_prev, 22},
				{R.id.zc_prev, 21}, {R.id.zc_prev, 33}};
		for (int[] s : steps) {
			tap(p, s[0]);
			assertEquals(s[1], p.idItem);
		}
		AppHost.click(a, "✕");

		// Opened from favourites, prev and next go round the favourites only.
		a.setFavourite("20", "22", true);
		a.setFavourite("30", "31", true);
		AppHost.click(a, Character.toString(MainActivity.FONT_CHAR_MENU));
		AppHost.click(a, "Favourites");
		// The list loads on the AsyncTask queue, behind the player's thumbnail downloads.
		assertTrue(AppHost.waitFor(() -> a.fragMgr.findFragmentById(R.id.ll_body) instanceof FragmentSectionFavorites
				&& shows(a, "Clever Crow"), 30000));
		FragmentSectionExo f = open(a, "Clever Crow");
		// The list reloading for another tab leaves the player's favourites as they were.
		a.fragMgr.findFragmentById(R.id.ll_body).getView().findViewById(R.id.tv_tab_audio).performClick();
		assertTrue(AppHost.waitFor(() -> shows(a, "You haven't added any audios to Favourites yet!"), 30000));
		// With two favourites, next from 31 goes to 22 and prev goes round back to 31.
		tap(f, R.id.zc_next);
		assertEquals(22, f.idItem);
		tap(f, R.id.zc_prev);
		assertEquals(31, f.idItem);
	}

	/** Streams without items before the wrap target, and a search hit that isn't stored locally. */
	@Test
	public void nextWrapsPastEmptyStreamsAndAHitMissingLocallyOpensAnEmptyPlayer() throws Exception {
		MainActivity a = start();
		// Deletes every item of streams 20, 30 and 40, so those streams are empty.
		for (String idStream : new String[] {"20", "30", "40"}) {
			HashMap<String, String> items = new HashMap<>();
			items.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
			items.put(MainActivity.DB_COL_FOREIGN_KEY, a.getStreamRecordFromDB(idStream).get(MainActivity.DB_COL_ID));
			a.app.conn.deleteRecord(items);
		}
		FragmentSectionExo p = openAudio(a, "Twinkling Stars");
		tap(p, R.id.zc_next);
		// Next from Twinkling Stars wraps over the emptied streams and lands on item 51.
		assertEquals(51, p.idItem);
		AppHost.click(a, "✕");

		// Item 21 is no longer stored, so the search hit opens a player with the id but no title,
		// and the loading overlay does not stay visible.
		SearchTest.tap(SearchTest.search(a, "moon").getView(), "Moon Uncle");
		assertTrue(AppHost.waitFor(() -> player(a) != null && player(a).getView() != null, 2000));
		AppHost.settle(500);
		assertEquals(21, player(a).idItem);
		assertFalse(AppHost.texts(player(a).getView()).contains("Moon Uncle"));
		assertEquals(View.GONE, a.rlLoading.getVisibility());
	}

	@Test
	public void closeRemovesThePlayerAndRestoresFlags() throws Exception {
		MainActivity a = start();
		FragmentSectionExo p = openAudio(a, "Butterfly");
		// Going fullscreen first shows that while the player is open, sync is off, closing is held
		// back and the screen is kept on.
		tap(p, R.id.iv_fullscreen);
		assertTrue(a.IS_AUDIO);
		assertFalse(a.app.ENABLE_SYNC);
		assertTrue(a.app.PREVENT_CLOSE_AND_SYNC);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		AppHost.click(a, "✕");
		assertTrue(AppHost.waitFor(() -> player(a) == null, 1000));
		assertNull(a.findViewById(R.id.rlParent));
		// Closing ends the MediaPlayer, removes the player's rlParent view, clears the player
		// flags, sets BACK_FROM_PLAYER, turns sync back on and drops the keep-screen-on flag.
		assertEquals(ShadowMediaPlayer.State.END, media.getState());
		assertFalse(a.IS_AUDIO || a.IS_PLAYING || a.IS_LIST || a.app.PREVENT_CLOSE_AND_SYNC);
		assertTrue(a.BACK_FROM_PLAYER && a.app.ENABLE_SYNC);
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** Starts the app on the server stand-in, picks English and waits for the shop. */
	MainActivity start() throws Exception {
		// The listener is set before launch so the first player is caught. The 30 s wait covers
		// startup up to the language screen with its Submit button.
		LocalServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_ip));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
		MainActivity a = AppHost.launch();
		assertTrue(AppHost.waitFor(() -> shows(a, "Submit"), 30000));
		AppHost.click(a, "English");
		AppHost.click(a, "Submit");
		assertTrue(AppHost.waitFor(() -> shows(a, "Moon Uncle"), 5000));
		return a;
	}

	/** Taps the row with this title and waits until its player plays. */
	FragmentSectionExo open(MainActivity a, String title) throws Exception {
		// The previous player is kept so the wait accepts only a different fragment instance that
		// has a view and is playing.
		FragmentSectionExo old = player(a);
		AppHost.click(a, title);
		assertTrue(AppHost.waitFor(() -> player(a) != null && player(a) != old && player(a).getView() != null
				&& media.isReallyPlaying(), 10000));
		return player(a);
	}

	/** Opens the Audio tab and plays the item with this title. */
	FragmentSectionExo openAudio(MainActivity a, String title) throws Exception {
		AppHost.click(a, "Audio");
		assertTrue(AppHost.waitFor(() -> shows(a, title), 5000));
		return open(a, title);
	}

	/**
	 * Finds the player by its fragment tag, or null when none is open.
	 */
	static FragmentSectionExo player(MainActivity a) {
		return (FragmentSectionExo) a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER);
	}

	/**
	 * Looks for a TextView with exactly this text anywhere in the window.
	 */
	static boolean shows(MainActivity a, String text) {
		return AppHost.find(a.getWindow().getDecorView(), TextView.class, text) != null;
	}

	/**
	 * Clicks a control inside the player's own view, so a control with the same id elsewhere is
	 * not hit.
	 */
	static void tap(FragmentSectionExo p, int id) {
		p.getView().findViewById(id).performClick();
	}

	/** Drags across the middle of the view through the window, as a finger would. */
	static void swipe(MainActivity a, View view, int dx, int dy) throws Exception {
		// The settle lets layout finish before the position is read. DOWN and UP are sent 100 ms
		// apart through the activity, and the second settle lets the move finish.
		AppHost.settle(100);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		AppHost.settle(100);
	}

	/** The VIDEO record a download of item idItem of stream 20 leaves; "100" when it is finished. */
	static void downloadRecord(MainActivity a, String idItem, String percent, String path) {
		// Stores EXTRA_1 as the percentage, EXTRA_2 as the stream id, EXTRA_3 as the item id,
		// EXTRA_4 as "0" and EXTRA_5 as the file path. The URL is the same server URL the player
		// would otherwise use.
		HashMap<String, String> map = new HashMap<>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
		map.put(MainActivity.DB_COL_URL, videoUrl());
		map.put(MainActivity.DB_COL_EXTRA_1, percent);
		map.put(MainActivity.DB_COL_EXTRA_2, "20");
		map.put(MainActivity.DB_COL_EXTRA_3, idItem);
		map.put(MainActivity.DB_COL_EXTRA_4, "0");
		map.put(MainActivity.DB_COL_EXTRA_5, path);
		a.app.conn.insertRecord(map);
	}
}
