package com.beltator.marathibalgeete.sections;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;

import java.util.HashMap;

/**
 * The download manager opened for one item from the favourites: it queues that item with the same
 * download record the search builds.
 */
public class FragmentSectionDownloads extends ZCDownloadManager {

	public int idItem, idStream;
	public String mediaType, title, desc1, attachmentUrl, subTItleURL, videoCaption, videoUrl, percentDownload, filePath,
			Productitems_idProductitems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapInit = downloadMap("" + idStream, "" + idItem, activity.getStreamRecordFromDB("" + idStream).get(MainActivity.DB_COL_NAME),
				title, desc1, videoUrl, filePath, mediaType);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/** The favourites under this screen reload, so a finished download shows its delete button. */
	@Override
	public void onDetach() {
		super.onDetach();
		Fragment below = activity.fragMgr.findFragmentById(R.id.ll_body);
		if (below instanceof FragmentSectionFavorites)
			((FragmentSectionFavorites) below).loadDataHandler.sendEmptyMessage(0);
	}

	/** The DOWNLOAD record that queues an item's media file at filePath. */
	static HashMap<String, String> downloadMap(String idStream, String idItem, String streamName, String title, String sub,
			String url, String filePath, String mediaType) {
		HashMap<String, String> map = new HashMap<>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
		map.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, idStream);
		map.put(MainActivity.DB_COL_SRV_ID, idItem);
		map.put(MainActivity.DB_COL_NAME, streamName);
		map.put(MainActivity.DB_COL_TITLE, title);
		map.put(MainActivity.DB_COL_SUB, sub);
		map.put(MainActivity.DB_COL_URL, url);
		map.put(MainActivity.DB_COL_PATH_ORIG, filePath);
		map.put(MainActivity.DB_COL_EXTRA_1, mediaType);
		return map;
	}
}
