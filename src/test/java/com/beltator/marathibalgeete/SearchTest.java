/*
 * Drives the header search of MainActivity under Robolectric against a LocalServer that is started
 * before each test. It checks the result list, the header title, going back, opening the player
 * for a tapped hit, and the path where every retry fails. shop launches a new install, picks a
 * language and waits for the item list. search opens the search box, types the query, presses Go
 * and returns the search fragment found by its tag. shows and tap look views up by exact text
 * through AppHost.find, which skips views that are not VISIBLE.
 */
package com.beltator.marathibalgeete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltator.marathibalgeete.host.AppHost;
import com.beltator.marathibalgeete.host.LocalServer;
import com.beltator.marathibalgeete.sections.FragmentSectionExo;
import com.beltator.marathibalgeete.sections.FragmentSectionsSearched;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The header search against the catalogue server stand-in. Its helpers serve the favourites and downloads tests. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void startServer() throws Exception {
		// The address comes from the app's own server_ip string, so the server listens where the
		// app connects.
		LocalServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_ip));
	}

	static boolean shows(View root, String text) {
		return AppHost.find(root, TextView.class, text) != null;
	}

	/** Clicks the view under root that shows this text, or its clickable parent. */
	static void tap(View root, String text) {
		// A title text in a list row may not be clickable itself; walking up the parents reaches
		// the first clickable ancestor, such as the row, whose click opens the item.
		View view = AppHost.find(root, TextView.class, text);
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
	}

	/** Starts the app on a new install, chooses the language and waits for the shop. */
	static MainActivity shop(String language) throws Exception {
		MainActivity a = AppHost.launch();
		// The 30 s limit allows for the first catalogue download; Submit appearing means the
		// language choice is on screen.
		assertTrue(AppHost.waitFor(() -> shows(a.getWindow().getDecorView(), "Submit"), 30000));
		AppHost.click(a, language);
		AppHost.click(a, "Submit");
		// The ♡ sign of an item row is taken as the sign that the shop list is drawn.
		assertTrue(AppHost.waitFor(() -> shows(a.getWindow().getDecorView(), "♡"), 5000));
		return a;
	}

	/** Searches from the header and waits until the search is answered or closed. */
	static FragmentSectionsSearched search(MainActivity a, String text) throws Exception {
		AppHost.click(a, "Search");
		((EditText) a.findViewById(R.id.et_search)).setText(text);
		AppHost.click(a, "Go");
		// Waiting on the loading overlay, not on the fragment, covers both outcomes: results
		// shown, or the search closed after its retries, in which case this returns null.
		assertTrue(AppHost.waitFor(() -> a.rlLoading.getVisibility() == View.GONE, 10000));
		return (FragmentSectionsSearched) a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_SEARCH);
	}

	@Test
	public void listsTheServersHitsWithTheirMediaIconAndPlaysATappedHit() throws Exception {
		MainActivity a = shop("English");
		// A query with no hits lists only the empty message, and the header names the query.
		assertEquals(Arrays.asList("No Items Found"), AppHost.texts(search(a, "zzz").getView()));
		assertEquals("Search Results - 'zzz'", a.tvHeadTitle.getText().toString());
		// Going back restores the ☰ menu and the app title.
		a.onBackPressed();
		assertTrue(AppHost.waitFor(() -> shows(a.getWindow().getDecorView(), "☰"), 2000));
		assertEquals("Marathi Balgeete", a.tvHeadTitle.getText().toString());

		View results = search(a, "about").getView();
		// Each row reads title, description, media icon, media label, favourite sign and download
		// sign; the video row shows ▦ and the audio row ♫.
		assertEquals(Arrays.asList("Moon Uncle", "A rhyme about the moon uncle in the night sky.", "▦", "(Video)", "♡", "⬇",
				"Choo Choo Engine", "A song about a puffing engine going to the village.", "♫", "(Audio)", "♡", "⬇"),
				AppHost.texts(results));
		tap(results, "Choo Choo Engine");
		// The player must get stream 40 and item 41 and the same URL that retrieveVideoUrl builds,
		// which for this audio item ends in the mp3 path.
		assertTrue(AppHost.waitFor(() -> a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER) != null, 2000));
		FragmentSectionExo player = (FragmentSectionExo) a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER);
		assertEquals(40, player.idStream);
		assertEquals(41, player.idItem);
		assertEquals(a.retrieveVideoUrl("40", "41"), player.videoUrl);
		assertTrue(player.videoUrl.endsWith("/media/song.mp3"));
	}

	/** With the server down every retry fails and handlerSearchClose closes the search. */
	@Test
	public void usedUpRetriesCloseTheSearch() throws Exception {
		MainActivity a = shop("English");
		// Stopping the server after the shop is open makes every search request fail.
		LocalServer.stop();
		try {
			search(a, "moon");
			// The search fragment being gone shows that the search was closed.
			assertTrue(AppHost.waitFor(() -> a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_SEARCH) == null, 2000));
		} finally {
			// Restarting in finally means a failed assertion above still leaves a server for the
			// next test.
			LocalServer.start(a.getString(R.string.server_ip));
		}
		// The static retry counter must have reached the limit by the time the search closes.
		assertEquals(MainActivity.SEARCH_RETRY_MAX, MainActivity.SEARCH_RETRY_COUNT);
		assertEquals("Search is not available now, please try again later.", ShadowToast.getTextOfLatestToast());
		assertTrue(shows(a.getWindow().getDecorView(), "☰"));
	}
}
