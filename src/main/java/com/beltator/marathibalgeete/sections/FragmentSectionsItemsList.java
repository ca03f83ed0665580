/*
 * Builds the shop list from the local store. It reads every STREAM record, skips the first
 * NUM_INIT_STREAMS, and keeps only the streams whose name contains the selected media type
 * followed by an underscore. For each kept stream it adds one row per item to llContainer. Each
 * row's favourite glyph and download glyph hold their state in their own text, which the click
 * handlers read back. A download tap opens a ZCDownloadManager with the record built by
 * FragmentSectionDownloads.downloadMap, and a row tap replaces any open player in ll_down. START
 * lets a reload keep the rows above it and rebuild only those from that offset.
 */
package com.beltator.marathibalgeete.sections;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltator.marathibalgeete.FragmentMeta;
import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The shop: one row for each item of the catalogue streams of the selected media type, with the
 * title in the chosen language, a favourite toggle and a download toggle. A tap plays the item.
 */
public class FragmentSectionsItemsList extends FragmentMeta {

	/** Offset of the first row that loadFromLocalDBProduct builds; the rows above it are kept. */
	public int START = 0;

	/**
	 * Holds the rows in list order. loadFromLocalDBProduct trims it from START before it adds
	 * rows.
	 */
	LinearLayout llContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_section_items_list, container, false);
		llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
		// Back from a screen that set its own title (search, favourites) shows the shop again.
		activity.tvHeadTitle.setText(R.string.app_name);
		// A new view has an empty container. A START left over from an earlier load would skip
		// that many items, so the first rows would never appear.
		START = 0;
		loadFromLocalDBProduct();
		return v;
	}

	/**
	 * Rebuilds the rows from position START on. For example, with START 3 and five rows present,
	 * rows 3 and 4 are removed. Then every matching item is counted again, and only items whose
	 * running count is 3 or more are added, so the first three rows stay as they were.
	 */
	public void loadFromLocalDBProduct() {
		// Without this guard, removeViews would get a negative count whenever START is past the
		// last row.
		if (START < llContainer.getChildCount())
			llContainer.removeViews(START, llContainer.getChildCount() - START);

		HashMap<String, String> map = new HashMap<>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
		ArrayList<HashMap<String, String>> streams = new ArrayList<>();
		// When no database is open, the stream list stays empty and the loop below adds nothing.
		// The unchecked item query inside the loop is then never reached.
		if (dbC != null && dbC.isOpen()) {
			dbC.isAvailale();
			streams = dbC.retrieveRecords(map);
		}
		int row = 0;
		// Streams are taken in the order the store returns them, and those before NUM_INIT_STREAMS
		// never become rows, whatever their name.
		for (int s = MainActivity.NUM_INIT_STREAMS; s < streams.size(); s++) {
			String streamName = streams.get(s).get(MainActivity.DB_COL_NAME);
			// The check is contains, not startsWith, so the type plus "_" may appear anywhere in
			// the name. For example, if the selected type is Video, a stream named
			// "Video_Rhymes_X" matches, splits into three parts and is labelled "Rhymes" in
			// English or "X" otherwise. A name with any other number of parts is shown whole.
			if (!streamName.contains(activity.selectedMediaType + "_"))
				continue;
			String[] names = streamName.split("_");
			if (names.length == 3)
				streamName = activity.selectedLanguage.equals(MainActivity.LANG_ENG) ? names[1] : names[2];

			// The item query needs a fresh map: TYPE set to ITEM and the stream's local DB_COL_ID
			// as the foreign key, not its server id.
			map = new HashMap<>();
			map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
			map.put(MainActivity.DB_COL_FOREIGN_KEY, streams.get(s).get(MainActivity.DB_COL_ID));
			for (HashMap<String, String> item : dbC.retrieveRecords(map)) {
				// row keeps counting across all streams, so START is an offset into the whole
				// list, not into one stream.
				if (row++ >= START)
					addRow(streams.get(s).get(MainActivity.DB_COL_SRV_ID), streamName, item);
			}
		}
	}

	/**
	 * Builds one row: the title from DB_COL_TITLE in English or DB_COL_SUB otherwise, plus the
	 * stream label and two glyphs. videoUrl is resolved once here and then shared by the download
	 * and play listeners, so a URL changed later in the store is not seen until the list is
	 * rebuilt.
	 */
	void addRow(final String idStream, String streamName, HashMap<String, String> item) {
		final String idItem = item.get(MainActivity.DB_COL_SRV_ID);
		final String title = activity.selectedLanguage.equals(MainActivity.LANG_ENG) ? item.get(MainActivity.DB_COL_TITLE) : item.get(MainActivity.DB_COL_SUB);
		final String videoUrl = activity.retrieveVideoUrl(idStream, idItem);

		LinearLayout llRow = new LinearLayout(activity.context);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Rows get half SPACING above and at the sides but nothing below, so neighbouring rows are
		// half SPACING apart.
		rowParams.setMargins(MainActivity.SPACING / 2, MainActivity.SPACING / 2, MainActivity.SPACING / 2, 0);
		llRow.setLayoutParams(rowParams);
		llRow.setBackgroundColor(getResources().getColor(R.color.translucent));
		llRow.setPadding(MainActivity.SPACING, MainActivity.SPACING / 2, MainActivity.SPACING, MainActivity.SPACING / 2);
		llContainer.addView(llRow);

		LinearLayout llText = new LinearLayout(activity.context);
		llText.setOrientation(LinearLayout.VERTICAL);
		// With weight 4 against the two glyphs' weight 1 each, the text column takes four sixths
		// of the row.
		llText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 4));
		llRow.addView(llText);
		llText.addView(text(title, activity.tfNormal, R.color.cleanwhite, MainActivity.TEXT_SIZE_LARGE));
		llText.addView(text(streamName, activity.tfNormal, R.color.light_gray, MainActivity.TEXT_SIZE_TILE));

		// The glyph itself is the favourite state. The handler below compares it with
		// FONT_CHAR_LIKED and then stores and shows the opposite, so the text must always match
		// what setFavourite last stored.
		final TextView tvFav = toggle(llRow, activity.isFavourite(idStream, idItem) ? MainActivity.FONT_CHAR_LIKED : MainActivity.FONT_CHAR_LIKE);
		tvFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Boolean liked = tvFav.getText().toString().equals(Character.toString(MainActivity.FONT_CHAR_LIKED));
				activity.setFavourite(idStream, idItem, !liked);
				tvFav.setText(Character.toString(liked ? MainActivity.FONT_CHAR_LIKE : MainActivity.FONT_CHAR_LIKED));
			}
		});

		// A completed download shows the delete glyph. Anything else, including a partial
		// download, shows the download glyph.
		final TextView tvDLoad = toggle(llRow, activity.isDownloaded(idStream, idItem) ? MainActivity.FONT_CHAR_DELETE : MainActivity.FONT_CHAR_DOWNLOAD);
		tvDLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Deleting asks first. Only Yes deletes the download and turns the glyph back to
				// download. The return makes sure a tap on the delete glyph never also queues the
				// item.
				if (tvDLoad.getText().toString().equals(Character.toString(MainActivity.FONT_CHAR_DELETE))) {
					new AlertDialog.Builder(activity.context).setTitle("Confirm Delete").setMessage("Are you sure?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									activity.deleteDownload(idStream, idItem);
									tvDLoad.setText(Character.toString(MainActivity.FONT_CHAR_DOWNLOAD));
								}
							}).setNegativeButton("No", null).show();
					return;
				}
				// The media kind comes from the URL suffix. A URL ending in "mp3", in any case, is
				// stored as audio at <stream>_<item>_audio.mp3, and anything else as video at
				// _video.mp4. For example, stream 20, item 21 with an .mp4 URL gives STORAGE_PATH
				// + "20_21_video.mp4".
				Boolean audio = videoUrl.toLowerCase().endsWith("mp3");
				String filePath = MainActivity.STORAGE_PATH + idStream + "_" + idItem + (audio ? "_audio.mp3" : "_video.mp4");
				// The record takes both titles from the stored item record, not the one title the
				// row shows, so it matches what the search queues.
				HashMap<String, String> recordItem = activity.getItemRecordFromDB(idStream, idItem);
				// This is the base ZCDownloadManager, so the favourites reload in
				// FragmentSectionDownloads.onDetach does not run from here.
				ZCDownloadManager fragment = new ZCDownloadManager();
				// The shop's header is the menu: the manager gives it back when it closes.
				fragment.fromSidebar = true;
				fragment.mapInit = FragmentSectionDownloads.downloadMap(idStream, idItem,
						activity.getStreamRecordFromDB(idStream).get(MainActivity.DB_COL_NAME), recordItem.get(MainActivity.DB_COL_TITLE),
						recordItem.get(MainActivity.DB_COL_SUB), videoUrl, filePath, audio ? MainActivity.MEDIA_AUDIO : MainActivity.MEDIA_VIDEO);
				// The manager is added over ll_body rather than replacing it, so the shop stays
				// below. The back stack entry lets Back remove the manager, and the tag is how
				// others find it.
				activity.fragMgr.beginTransaction().add(R.id.ll_body, fragment, MainActivity.SCREEN_SECTION_DOWNLOAD)
						.addToBackStack(MainActivity.SCREEN_SECTION_DOWNLOAD).commit();
			}
		});

		llRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// At most one player exists: any fragment under the player tag is removed before
				// the new one is added. Integer.parseInt throws if either id is not numeric.
				FragmentSectionExo player = (FragmentSectionExo) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER);
				if (player != null)
					activity.fragMgr.beginTransaction().remove(player).commit();
				FragmentSectionExo fragment = new FragmentSectionExo();
				fragment.idStream = Integer.parseInt(idStream);
				fragment.idItem = Integer.parseInt(idItem);
				fragment.videoUrl = videoUrl;
				activity.fragMgr.beginTransaction().add(R.id.ll_down, fragment, MainActivity.SCREEN_SECTION_ITEM_PLAYER).commit();
			}
		});
	}

	/** A control glyph taking a sixth of the row. */
	TextView toggle(LinearLayout row, char glyph) {
		// The glyph uses the controls typeface. The caller attaches the listener to the returned
		// view.
		TextView tv = text(Character.toString(glyph), activity.tfControls, R.color.light_gray, MainActivity.TEXT_SIZE_LARGE);
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		row.addView(tv);
		return tv;
	}

	/**
	 * The colour is looked up from a resource id, and setTextSize(int) takes the size in scaled
	 * pixels.
	 */
	TextView text(String text, android.graphics.Typeface typeface, int color, int size) {
		TextView tv = new TextView(activity.context);
		tv.setText(text);
		tv.setTypeface(typeface);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(getResources().getColor(color));
		tv.setTextSize(size);
		return tv;
	}
}
