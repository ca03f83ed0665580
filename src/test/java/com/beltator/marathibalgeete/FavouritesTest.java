/*
 * Runs the app in the Marathi interface. It marks a favourite from a search hit and another from
 * the audio tab of the shop, then opens the favourites screen from the menu. It checks that each
 * tab lists only its own items, and that a favourite can be downloaded, deleted, played and
 * unmarked from there.
 */
package com.beltator.marathibalgeete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beltator.marathibalgeete.host.AppHost;
import com.beltator.marathibalgeete.host.LocalServer;
import com.beltator.marathibalgeete.sections.FragmentSectionDownloads;
import com.beltator.marathibalgeete.sections.FragmentSectionExo;
import com.beltator.marathibalgeete.sections.FragmentSectionFavorites;
import com.beltator.marathibalgeete.sections.ZCDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Favourites marked from the search and the shop, listed per tab in the chosen language. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/**
	 * The texts that the rows of item 21 of stream 20 and of the marked audio item show in
	 * Marathi. MOON is item 21's DB_COL_SUB.
	 */
	static final String MOON = "चांदोमामा चांदोमामा", ENGINE = "झुक झुक झुक झुक आगीनगाडी";

	@Before
	public void startServer() throws Exception {
		LocalServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_ip));
	}

	@Test
	public void heartsAreListedPerTabThenDownloadedPlayedAndRemoved() throws Exception {
		MainActivity a = SearchTest.shop("मराठी");
		View screen = a.getWindow().getDecorView();
		View results = SearchTest.search(a, "moon").getView();
		// The empty heart on the search hit turns filled, and a toast confirms.
		SearchTest.tap(results, "♡");
		assertTrue(SearchTest.shows(results, "♥"));
		assertEquals("फेव्हरेट्स् मध्ये समाविष्ट", ShadowToast.getTextOfLatestToast());
		// Back leaves the search, and the short settle lets the shop return before the tab is
		// tapped.
		a.onBackPressed();
		AppHost.settle(200);
		AppHost.click(a, "ऑडिओ");
		assertTrue(AppHost.waitFor(() -> SearchTest.shows(screen, ENGINE), 2000));
		// The first empty heart on the audio tab belongs to item 41 of stream 40.
		SearchTest.tap(screen, "♡");
		assertTrue(a.isFavourite("40", "41"));

		AppHost.click(a, "☰");
		AppHost.click(a, "Favourites");
		assertTrue(AppHost.waitFor(() -> a.fragMgr.findFragmentById(R.id.ll_body) instanceof FragmentSectionFavorites
				&& SearchTest.shows(a.fragMgr.findFragmentById(R.id.ll_body).getView(), ENGINE), 2000));
		View v = a.fragMgr.findFragmentById(R.id.ll_body).getView();
		assertEquals("फेव्हरेट्स्", a.tvHeadTitle.getText().toString());
		// The screen opens on the audio tab: both tab labels show, but the video favourite does
		// not.
		assertTrue(SearchTest.shows(v, "व्हिडिओ") && SearchTest.shows(v, "ऑडिओ") && !SearchTest.shows(v, MOON));
		v.findViewById(R.id.tv_tab_video).performClick();
		assertTrue(AppHost.waitFor(() -> SearchTest.shows(v, MOON) && !SearchTest.shows(v, ENGINE), 2000));

		SearchTest.tap(v, "⬇");
		ZCDownloadManager m = DownloadsTest.manager(a);
		// Opened from favourites, the manager is the FragmentSectionDownloads subclass.
		assertTrue(m instanceof FragmentSectionDownloads);
		assertTrue(AppHost.waitFor(() -> a.isDownloaded("20", "21"), 10000));
		assertEquals(DownloadsTest.record("21", "Moon Uncle", MOON, "309910"), m.mapInit);
		DownloadsTest.closeEmptyQueue(a);
		// Its onDetach reloads the list below it, which is how the row comes to show the delete
		// glyph.
		assertTrue(AppHost.waitFor(() -> SearchTest.shows(v, "✖"), 2000));
		SearchTest.tap(v, "✖");
		AppHost.click(a, "Yes");
		assertTrue(AppHost.waitFor(() -> SearchTest.shows(v, "⬇"), 2000));
		assertFalse(a.isDownloaded("20", "21"));
		assertFalse(new File(MainActivity.STORAGE_PATH + "20_21_video.mp4").exists());

		SearchTest.tap(v, MOON);
		assertTrue(AppHost.waitFor(() -> a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER) != null, 10000));
		// A player opened from the favourites list carries FROM_FAVOURITES.
		assertTrue(((FragmentSectionExo) a.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER)).FROM_FAVOURITES);

		// Unmarking the heart removes the row on reload.
		SearchTest.tap(v, "♥");
		assertTrue(AppHost.waitFor(() -> !SearchTest.shows(v, MOON), 2000));
		assertFalse(a.isFavourite("20", "21"));
	}
}
