/*
 * Hosts every screen of the app in one activity. onCreate fills the static server addresses,
 * screen size, storage path and typefaces, binds the header, search bar and tabs, and then puts
 * the loading fragment in the body. loadShop later reads the stored language and media records to
 * choose the first screen and the tab colours. The record helpers build maps of column to value
 * and pass them to the DbConnection held by the application, so stream, item, URL, video and
 * view-count records are looked up the same way everywhere. The static address and size fields are
 * filled only in onCreate, so code reading them must run after it.
 */
package com.beltator.marathibalgeete;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathibalgeete.interfaces.ZCActivityLifecycle;
import com.beltator.marathibalgeete.loading.FragmentLoading;
import com.beltator.marathibalgeete.sections.FragmentSectionExo;
import com.beltator.marathibalgeete.sections.FragmentSectionFavorites;
import com.beltator.marathibalgeete.sections.FragmentSectionLanguages;
import com.beltator.marathibalgeete.sections.FragmentSectionsItemsList;
import com.beltator.marathibalgeete.sections.FragmentSectionsSearched;
import com.beltator.marathibalgeete.sections.ZCDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The one activity: header with menu or back button, search field, Video/Audio tabs, the body where
 * the screens are shown and the layer the player sits on. It also holds the app's constants and
 * the record helpers the screens share.
 */
public class MainActivity extends Activity implements ZCActivityLifecycle {

	// Server
	public static final String PID = "27";
	/**
	 * Not final. storeClassVariables sets SERVER_IP from a string resource in onCreate, so it and
	 * the addresses below are null until the activity has been created.
	 */
	public static String SERVER_IP;
	public static String API_STREAMS, API_STREAMS_SEARCH, API_ADD_ITEM_VIEWS, API_GET_ITEM_VIEWS, UPLOADS, YOUTUBE_TH_PREFIX;
	public static final String YOUTUBE_TH_POSTFIX = "/mqdefault.jpg";
	public static final String YOUTUBE_IMG_POSTFIX = "/hqdefault.jpg";

	// Database columns
	public static final String DB_COL_ID = "_id";
	/**
	 * Column names of the single records table. DbConnection.COLUMNS lists all of them except _id,
	 * and every value is stored and read back as text.
	 */
	public static final String DB_COL_TYPE = "type";
	public static final String DB_COL_SRV_ID = "srv_id";
	public static final String DB_COL_FOREIGN_KEY = "foreign_key";
	public static final String DB_COL_NAME = "name";
	public static final String DB_COL_TITLE = "title";
	public static final String DB_COL_SUB = "sub";
	public static final String DB_COL_CONTENT = "content";
	public static final String DB_COL_URL = "url";
	public static final String DB_COL_CAPTION = "caption";
	public static final String DB_COL_PATH_ORIG = "path_orig";
	public static final String DB_COL_SIZE = "size";
	public static final String DB_COL_CART_ITEM_STREAM_SRV_ID = "cart_item_stream_srv_id";
	public static final String DB_COL_TIMESTAMP = "timestamp";
	public static final String DB_COL_EXTRA_1 = "extra_1";
	public static final String DB_COL_EXTRA_2 = "extra_2";
	public static final String DB_COL_EXTRA_3 = "extra_3";
	public static final String DB_COL_EXTRA_4 = "extra_4";
	public static final String DB_COL_EXTRA_5 = "extra_5";
	public static final String DB_COL_EXTRA_6 = "extra_6";
	public static final String DB_COL_EXTRA_7 = "extra_7";
	public static final String DB_COL_EXTRA_10 = "extra_10";

	// Record types
	public static final String DB_RECORD_TYPE_STREAM = "stream";
	/**
	 * Values for the type column. Every lookup in this class filters on one of them, so a record
	 * is found only under the type it was inserted with.
	 */
	public static final String DB_RECORD_TYPE_ITEM = "item";
	public static final String DB_RECORD_TYPE_URL = "url";
	public static final String DB_RECORD_TYPE_MEDIA = "media";
	public static final String DB_RECORD_TYPE_LANGUAGE = "language";
	public static final String DB_RECORD_TYPE_ITEM_VIEWS = "item_views";
	public static final String DB_RECORD_TYPE_DOWNLOAD = "download";
	public static final String DB_RECORD_TYPE_VIDEO = "video";

	// Glyphs of controls.ttf
	public static final char FONT_CHAR_CLOSE = '\u2715';
	public static final char FONT_CHAR_DELETE = '\u2716';
	public static final char FONT_CHAR_DOWNLOAD = '\u2B07';
	public static final char FONT_CHAR_FILM = '\u25A6';
	public static final char FONT_CHAR_MUSIC = '\u266B';
	public static final char FONT_CHAR_LIKE = '\u2661';
	public static final char FONT_CHAR_LIKED = '\u2665';
	public static final char FONT_CHAR_PAUSE = '\u2016';
	public static final char FONT_CHAR_REPEAT = '\u27F3';
	public static final char FONT_CHAR_REPEAT_ONE = '\u21BA';
	public static final char FONT_CHAR_REPEAT_CANCEL = '\u21E5';
	/**
	 * setHeadMenu and setHeadBack swap MENU and BACK into tvHeadButton. formatUI gives that view
	 * tfControls, the typeface these glyphs are meant for.
	 */
	public static final char FONT_CHAR_MENU = '\u2630';
	public static final char FONT_CHAR_BACK = '\u2190';

	/**
	 * Largest side, in pixels, requested when decoding pictures. ZoomImageActivity passes
	 * IMG_DETAIL_MAX_SIZE as both the width and the height.
	 */
	public static final int IMG_TH_MAX_SIZE = 200;
	public static final int IMG_DETAIL_MAX_SIZE = 800;

	public static final String LANG_ENG = "English";
	public static final String LANG_OTHER = "Marathi";
	public static final String MEDIA_VIDEO = "Video";
	public static final String MEDIA_AUDIO = "Audio";

	public static final int LOADING_PIC_COUNT = 3;
	/**
	 * 60 * 60 * 1000 = 3,600,000.
	 */
	public static final long NOTIF_SLEEP_TIME = 60 * 60 * 1000;
	/** Streams before this index are not catalogue (the notification stream). */
	public static final int NUM_INIT_STREAMS = 1;
	public static final int NUM_RELATED = 6;

	/**
	 * Filled in storeClassVariables from the display metrics, so these are pixels, not dp.
	 */
	public static int SCREEN_WIDTH, SCREEN_HEIGHT;

	public static final String SCREEN_SECTION_CATEGORIES = "screen_categories";
	public static final String SCREEN_SECTION_DOWNLOAD = "screen_download";
	public static final String SCREEN_SECTION_ITEM_LIST = "screen_item_list";
	public static final String SCREEN_SECTION_ITEM_PLAYER = "screen_item_player";
	public static final String SCREEN_SECTION_SEARCH = "screen_search";

	/**
	 * Not final, so this counter is shared by every instance in the process. It is meant to be
	 * compared with SEARCH_RETRY_MAX.
	 */
	public static int SEARCH_RETRY_COUNT = 0;
	public static final int SEARCH_RETRY_MAX = 3;

	public static final int SPACING = 10;
	public static final int TEXT_SIZE_LARGE = 16;
	public static final int TEXT_SIZE_TILE = 12;
	public static final int TEXT_SIZE_TITLE = 14;
	public static final int AUDIO_PLAYER_HEIGHT = 75;
	/**
	 * In dp. dpToPixels turns them into pixels; for example, 50 at a density of 2.0 gives 100.
	 */
	public static final int BODY_TOP_MARGIN_DP = 50;
	public static final int BODY_BOTTOM_MARGIN_DP = 48;

	/**
	 * Ends with "/", so a file name can be appended directly to build a path.
	 */
	public static String STORAGE_PATH;

	public static final long TH_CHECKER_DURATION = 200;
	public static final long TH_SPLASH_MIN_DURATION = 2000;
	public static final String TH_STATE_TERM = "TERMINATED";
	public static final String TH_GET_VIEWS = "get_views";

	public static final String MSG_CONFIRM = "Are you sure you want to delete this download?";
	public static final String MSG_YES = "Yes";
	public static final String MSG_NO = "No";

	/**
	 * Set to this activity in storeContext and used for toasts and dialogs.
	 */
	public Context context;
	public ZonConApplication app;
	public FragmentManager fragMgr;
	public FirebaseAnalytics mFirebaseAnalytics;
	public Typeface tfNormal, tfBold, tfControls;

	public RelativeLayout rlLoading;
	public TextView tvHeadTitle;
	public LinearLayout llSearch;
	LinearLayout llHeader, llTabs;
	TextView tvHeadButton, tvHeadSearch, tvSearchGo, tvTabVideo, tvTabAudio;
	EditText etSearch;

	public String lastTitle = "";
	public String lastCreatedActivity = "";
	public int searchFlag = 0;
	public String selectedLanguage;
	public String selectedMediaType = MEDIA_VIDEO;
	/**
	 * Location ids default to "0". ThreadStreams' constructor takes three ids of this kind and
	 * sends them as idCountry, idState and idCity.
	 */
	public String myCountryId = "0", myStateId = "0", myCityId = "0";

	/**
	 * Player and screen state flags. onBackPressed reads IS_PLAYER_BIG, IS_PLAYER_SMALL and
	 * IS_AUDIO to decide whether Back resizes the player or closes a screen.
	 */
	public Boolean IS_CLICKABLE_FRAME = true;
	public Boolean STOP_BACK = false;
	public Boolean IS_CLICKED_PROGRESS = false;
	public Boolean IS_PLAYER_OPEN = false;
	public Boolean IS_PLAYER_BIG = false;
	public Boolean IS_PLAYER_SMALL = false;
	public Boolean IS_PLAYER_AUDIO = false;
	public Boolean IS_AUDIO = false;
	public Boolean IS_LIST = false;
	public Boolean IS_PLAYING = false;
	public Boolean BACK_FROM_PLAYER = false;
	public Boolean FROM_INTER = false;
	public int REPEAT_FLAG = 0;

	/** Closes the search once its retries are used up. */
	public Handler handlerSearchClose = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			rlLoading.setVisibility(View.GONE);
			// Pops only while the search fragment is still present. INCLUSIVE removes the search
			// entry itself together with any entries pushed above it.
			if (fragMgr.findFragmentByTag(SCREEN_SECTION_SEARCH) != null)
				fragMgr.popBackStack(SCREEN_SECTION_SEARCH, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			Toast.makeText(context, "Search is not available now, please try again later.", Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		storeContext();
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();

		// Replaced without a back-stack entry, so Back can never return to an empty body.
		fragMgr.beginTransaction().replace(R.id.ll_body, new FragmentLoading()).commit();
	}

	@Override
	public void storeContext() {
		context = this;
		// This cast requires the manifest's application class to be ZonConApplication. app.conn is
		// the connection opened in its onCreate.
		app = (ZonConApplication) getApplication();
		fragMgr = getFragmentManager();
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	public void storeClassVariables() {
		SERVER_IP = getString(R.string.server_ip);
		String base = "http://" + SERVER_IP;
		API_STREAMS = base + "/api/streams";
		API_STREAMS_SEARCH = base + "/api/search";
		API_ADD_ITEM_VIEWS = base + "/api/views/add";
		API_GET_ITEM_VIEWS = base + "/api/views/get";
		UPLOADS = base + "/uploads";
		YOUTUBE_TH_PREFIX = base + "/thumbs/";

		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;

		File dir = getFilesDir();
		// mkdirs does nothing when the directory already exists. The trailing "/" on the next line
		// lets callers append file names.
		dir.mkdirs();
		STORAGE_PATH = dir.getAbsolutePath() + "/";

		// createFromAsset throws if one of these asset files is absent.
		tfNormal = Typeface.createFromAsset(getAssets(), "NotoSans-Regular.ttf");
		tfBold = Typeface.createFromAsset(getAssets(), "NotoSans-Bold.ttf");
		tfControls = Typeface.createFromAsset(getAssets(), "controls.ttf");
	}

	@Override
	public void initUIHandles() {
		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		llHeader = (LinearLayout) findViewById(R.id.ll_header);
		tvHeadButton = (TextView) findViewById(R.id.tv_head_button);
		tvHeadTitle = (TextView) findViewById(R.id.tv_head_title);
		tvHeadSearch = (TextView) findViewById(R.id.tv_head_search);
		llSearch = (LinearLayout) findViewById(R.id.ll_search);
		etSearch = (EditText) findViewById(R.id.et_search);
		tvSearchGo = (TextView) findViewById(R.id.tv_search_go);
		llTabs = (LinearLayout) findViewById(R.id.ll_main_tabs);
		tvTabVideo = (TextView) findViewById(R.id.tab_video);
		tvTabAudio = (TextView) findViewById(R.id.tab_audio);
	}

	@Override
	public void initUIListeners() {
		tvHeadSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the search bar: a visible bar is hidden, a hidden one is shown.
				llSearch.setVisibility(llSearch.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		tvSearchGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Trimmed first, so input of only spaces becomes "", has length 0, and starts no
				// search.
				String text = etSearch.getText().toString().trim();
				if (text.length() == 0)
					return;
				llSearch.setVisibility(View.GONE);
				// The loading overlay shown here is hidden again by handlerSearchClose.
				rlLoading.setVisibility(View.VISIBLE);
				FragmentSectionsSearched fragment = new FragmentSectionsSearched();
				// The query is passed through a field on the fragment, so it must be set before
				// the transaction commits.
				fragment.searchString = text;
				// The tag and the back-stack name are both SCREEN_SECTION_SEARCH.
				// handlerSearchClose looks the screen up by that tag and pops by that name.
				fragMgr.beginTransaction().replace(R.id.ll_body, fragment, SCREEN_SECTION_SEARCH).addToBackStack(SCREEN_SECTION_SEARCH).commit();
			}
		});
		tvTabVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// selectMediaType rewrites the stored media record and rebuilds the whole screen
				// through loadShop.
				selectMediaType(MEDIA_VIDEO);
			}
		});
		tvTabAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectMediaType(MEDIA_AUDIO);
			}
		});
	}

	@Override
	public void formatUI() {
		tvHeadButton.setTypeface(tfControls);
		tvHeadTitle.setTypeface(tfBold);
		// The header starts with the menu glyph and the menu listener.
		setHeadMenu();
	}

	/**
	 * Opens the shop: the languages screen on first run (no language stored), else the item list
	 * of the stored media type, which is set to Video when none is stored.
	 */
	public void loadShop() {
		// A null name with INCLUSIVE pops the entire back stack. The screen chosen below therefore
		// starts a fresh history, and Back then goes to super.onBackPressed.
		rlLoading.setVisibility(View.GONE);
		fragMgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DB_COL_TYPE, DB_RECORD_TYPE_LANGUAGE);
		// retrieve returns an empty list when the database cannot be opened, and that case is
		// treated the same as a first run.
		ArrayList<HashMap<String, String>> records = retrieve(map);
		if (records.size() == 0) {
			FragmentSectionLanguages fragment = new FragmentSectionLanguages();
			fragment.START_FLAG = true;
			fragMgr.beginTransaction().replace(R.id.ll_body, fragment).commit();
			return;
		}
		// If several language records exist, the one with the lowest _id wins.
		selectedLanguage = records.get(0).get(DB_COL_TITLE);

		// The same map is reused: type is overwritten, so the query is {type=media}. On the empty
		// path below, inserting it with a title gives {type=media, title=Video}.
		map.put(DB_COL_TYPE, DB_RECORD_TYPE_MEDIA);
		records = retrieve(map);
		if (records.size() == 0) {
			map.put(DB_COL_TITLE, MEDIA_VIDEO);
			app.conn.insertRecord(map);
			selectedMediaType = MEDIA_VIDEO;
		} else
			selectedMediaType = records.get(0).get(DB_COL_TITLE);

		showHeaderFooter();
		setHeadMenu();
		tvHeadTitle.setText(R.string.app_name);
		// Only the exact string "English" selects the _eng tab labels. Any other stored language,
		// such as "Marathi", uses the default strings.
		Boolean eng = LANG_ENG.equals(selectedLanguage);
		tvTabVideo.setText(eng ? R.string.app_tab_video_eng : R.string.app_tab_video);
		tvTabAudio.setText(eng ? R.string.app_tab_audio_eng : R.string.app_tab_audio);
		// The tab matching the stored media type gets tab_selected. A stored title that is neither
		// "Video" nor "Audio" leaves both tabs in the header colour.
		tvTabVideo.setBackgroundResource(MEDIA_VIDEO.equals(selectedMediaType) ? R.color.tab_selected : R.color.header);
		tvTabAudio.setBackgroundResource(MEDIA_AUDIO.equals(selectedMediaType) ? R.color.tab_selected : R.color.header);

		// No back-stack entry is added, so this list is the bottom screen after loadShop.
		fragMgr.beginTransaction().replace(R.id.ll_body, new FragmentSectionsItemsList(), SCREEN_SECTION_ITEM_LIST).commit();
	}

	/** Stores the tab's media type as the single MEDIA record and reloads the shop. */
	void selectMediaType(String mediaType) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DB_COL_TYPE, DB_RECORD_TYPE_MEDIA);
		// Deleting before inserting leaves one media record from this path. If the database is
		// unavailable nothing is stored, and loadShop, finding no language record, opens the
		// languages screen.
		if (app.conn.isAvailale()) {
			app.conn.deleteRecord(map);
			map.put(DB_COL_TITLE, mediaType);
			app.conn.insertRecord(map);
		}
		loadShop();
	}

	public void hideHeaderFooter() {
		llHeader.setVisibility(View.GONE);
		llSearch.setVisibility(View.GONE);
		llTabs.setVisibility(View.GONE);
	}

	/**
	 * llSearch is not shown again here. The search bar stays hidden until the search button
	 * toggles it.
	 */
	public void showHeaderFooter() {
		llHeader.setVisibility(View.VISIBLE);
		llTabs.setVisibility(View.VISIBLE);
	}

	public void hideTabs() {
		llTabs.setVisibility(View.GONE);
	}

	/**
	 * The back glyph calls onBackPressed, so it follows the same player and back-stack rules as
	 * the hardware Back key.
	 */
	public void setHeadBack() {
		tvHeadButton.setText(Character.toString(FONT_CHAR_BACK));
		tvHeadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	public void setHeadMenu() {
		tvHeadButton.setText(Character.toString(FONT_CHAR_MENU));
		tvHeadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMenu();
			}
		});
	}

	void showMenu() {
		// The position of each entry is the which value tested below (0, 1, else). Reordering this
		// array requires changing the branches to match.
		String[] entries = {"Favourites", "Manage Downloads", "Language"};
		new AlertDialog.Builder(context).setItems(entries, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any choice closes the search bar before switching screens.
				llSearch.setVisibility(View.GONE);
				if (which == 0) {
					fragMgr.beginTransaction().replace(R.id.ll_body, new FragmentSectionFavorites()).addToBackStack(null).commit();
				} else if (which == 1) {
					ZCDownloadManager fragment = new ZCDownloadManager();
					fragment.fromSidebar = true;
					fragMgr.beginTransaction().replace(R.id.ll_body, fragment, SCREEN_SECTION_DOWNLOAD).addToBackStack(SCREEN_SECTION_DOWNLOAD).commit();
				} else {
					// Tabs are hidden while the languages screen is shown.
					hideTabs();
					fragMgr.beginTransaction().replace(R.id.ll_body, new FragmentSectionLanguages()).addToBackStack(null).commit();
				}
			}
		}).show();
	}

	/**
	 * Back is ignored while loading. With the player open, fullscreen is left first, then a
	 * full-size video shrinks to the corner; otherwise the last screen is closed.
	 */
	@Override
	public void onBackPressed() {
		// ENABLE_BACK is shared on the application object, so any screen can block Back.
		if (!app.ENABLE_BACK)
			return;
		// Any fragment tagged SCREEN_SECTION_ITEM_PLAYER must be a FragmentSectionExo for this
		// cast to hold.
		FragmentSectionExo player = (FragmentSectionExo) fragMgr.findFragmentByTag(SCREEN_SECTION_ITEM_PLAYER);
		if (player != null) {
			if (IS_PLAYER_BIG) {
				player.activateFullScreenButton(false);
				return;
			}
			// Example: a video open at normal size (not big, not small, not audio) is shrunk and
			// Back stops here. A small video or an audio player falls through and closes the top
			// screen.
			if (!IS_PLAYER_SMALL && !IS_AUDIO) {
				player.minimizeScreen(true, 0);
				return;
			}
		}
		// With an empty back stack, Back reaches the platform and closes the activity.
		if (fragMgr.getBackStackEntryCount() > 0)
			fragMgr.popBackStack();
		else
			super.onBackPressed();
	}

	/** Asks for the storage permission where the platform still grants it at run time. */
	public void validatePermissions() {
		// Checks only on API levels 23 through 28, and only when the permission is not yet held.
		// The request code is 1.
		if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29
				&& checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}

	public int dpToPixels(int dp) {
		// Rounded to the nearest pixel; for example, 48 dp at a density of 1.5 gives 72.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	ArrayList<HashMap<String, String>> retrieve(HashMap<String, String> where) {
		// Callers get "no records" instead of an exception when the connection cannot be opened.
		if (app.conn.isAvailale())
			return app.conn.retrieveRecords(where);
		return new ArrayList<HashMap<String, String>>();
	}

	/** The stream record with this server id, or an empty map. */
	public HashMap<String, String> getStreamRecordFromDB(String idStream) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DB_COL_TYPE, DB_RECORD_TYPE_STREAM);
		map.put(DB_COL_SRV_ID, idStream);
		ArrayList<HashMap<String, String>> records = retrieve(map);
		// An empty map means "not found". Callers test isEmpty rather than null.
		return records.size() > 0 ? records.get(0) : new HashMap<String, String>();
	}

	/** The item record with these server ids, or an empty map. */
	public HashMap<String, String> getItemRecordFromDB(String idStream, String idItem) {
		// Items point to their stream by its local _id, not its server id, so the stream row is
		// looked up first. An unknown stream returns that empty map directly.
		HashMap<String, String> stream = getStreamRecordFromDB(idStream);
		if (stream.isEmpty())
			return stream;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DB_COL_TYPE, DB_RECORD_TYPE_ITEM);
		map.put(DB_COL_FOREIGN_KEY, stream.get(DB_COL_ID));
		map.put(DB_COL_SRV_ID, idItem);
		ArrayList<HashMap<String, String>> records = retrieve(map);
		return records.size() > 0 ? records.get(0) : new HashMap<String, String>();
	}

	/** The item's first URL, or "" when it has none. */
	public String retrieveVideoUrl(String idStream, String idItem) {
		HashMap<String, String> item = getItemRecordFromDB(idStream, idItem);
		if (item.isEmpty())
			return "";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DB_COL_TYPE, DB_RECORD_TYPE_URL);
		map.put(DB_COL_FOREIGN_KEY, item.get(DB_COL_ID));
		ArrayList<HashMap<String, String>> records = retrieve(map);
		// Rows come back in _id order, so this is the first URL inserted for the item.
		return records.size() > 0 ? records.get(0).get(DB_COL_URL) : "";
	}

	public Boolean isFavourite(String idStream, String idItem) {
		// An item counts as favourite only when EXTRA_2 is exactly "_". A missing item gives null
		// from get, so equals returns false.
		return "_".equals(getItemRecordFromDB(idStream, idItem).get(DB_COL_EXTRA_2));
	}

	public void setFavourite(String idStream, String idItem, Boolean favourite) {
		HashMap<String, String> item = getItemRecordFromDB(idStream, idItem);
		if (item.isEmpty())
			return;
		HashMap<String, String> where = new HashMap<String, String>();
		where.put(DB_COL_ID, item.get(DB_COL_ID));
		HashMap<String, String> what = new HashMap<String, String>();
		// Un-favouriting writes "", the column's default value.
		what.put(DB_COL_EXTRA_2, favourite ? "_" : "");
		app.conn.updateRecord(what, where);
	}

	/**
	 * Video records hold the stream and item server ids in EXTRA_2 and EXTRA_3. This differs from
	 * item records, where EXTRA_2 is the favourite flag.
	 */
	HashMap<String, String> videoWhere(String idStream, String idItem) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DB_COL_TYPE, DB_RECORD_TYPE_VIDEO);
		map.put(DB_COL_EXTRA_2, idStream);
		map.put(DB_COL_EXTRA_3, idItem);
		return map;
	}

	/** True when a finished download ("100") of the item is recorded. */
	public Boolean isDownloaded(String idStream, String idItem) {
		HashMap<String, String> map = videoWhere(idStream, idItem);
		// Only an exact "100" in EXTRA_1 matches. Any other value makes the query find nothing.
		map.put(DB_COL_EXTRA_1, "100");
		return retrieve(map).size() > 0;
	}

	/** Deletes the downloaded files of the item and their records. */
	public void deleteDownload(String idStream, String idItem) {
		HashMap<String, String> map = videoWhere(idStream, idItem);
		// The file paths in EXTRA_5 are read before the records are deleted. Every matching video
		// record is removed, whatever its EXTRA_1 value.
		for (HashMap<String, String> record : retrieve(map))
			new File(record.get(DB_COL_EXTRA_5)).delete();
		app.conn.deleteRecord(map);
	}

	/** Counts one local view of the item; ThreadViews sends the counts on the next start. */
	public void updateShopItemViews(String idStream, String idItem) {
		// A view counter is an item_views record keyed by stream id in TITLE and item id in SUB.
		// The count is stored as text in NAME.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DB_COL_TYPE, DB_RECORD_TYPE_ITEM_VIEWS);
		map.put(DB_COL_TITLE, idStream);
		map.put(DB_COL_SUB, idItem);
		ArrayList<HashMap<String, String>> records = retrieve(map);
		if (records.size() == 0) {
			map.put(DB_COL_NAME, "1");
			app.conn.insertRecord(map);
		} else {
			HashMap<String, String> what = new HashMap<String, String>();
			// The stored text is parsed and incremented, so "5" becomes "6". map, holding type,
			// title and sub, serves as the where clause of the update.
			what.put(DB_COL_NAME, String.valueOf(Integer.parseInt(records.get(0).get(DB_COL_NAME)) + 1));
			app.conn.updateRecord(what, map);
		}
	}

	/** Makes the player's layer ready; the player may then be opened. */
	public Boolean maximizeContainer(Boolean value) {
		// Shows the ll_down layer. The result is true in every case.
		findViewById(R.id.ll_down).setVisibility(View.VISIBLE);
		return true;
	}
}
