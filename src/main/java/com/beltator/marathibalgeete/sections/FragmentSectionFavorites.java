/*
 * Shows the user's favourite audio or video items, read from the local database through dbC, as
 * rows with a thumbnail, a title, a stream name, a heart button and a download-or-delete button.
 * Tapping a tab, including the tap that formatUI makes in code, records the media type and signals
 * loadDataHandler, which shows the loader and starts LoadLocalTask. That task walks the stream
 * records, then the favourited items of each matching stream, their first URL record and any
 * download record, and fills ten parallel lists. Its onPostExecute swaps those lists into the
 * fragment and rebuilds the rows, and DownloadImageTask fetches any thumbnail that has no usable
 * file. A row tap reaches clickHandler after half a second and opens FragmentSectionExo, while the
 * heart and delete buttons change the database and reload.
 */
package com.beltator.marathibalgeete.sections;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathibalgeete.FragmentMeta;
import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;
import com.beltator.marathibalgeete.TextViewOutline;
import com.beltator.marathibalgeete.interfaces.ZCFragmentLifecycle;
import com.beltator.marathibalgeete.interfaces.ZCRunnable;
import com.beltator.marathibalgeete.utilities.ImageProcessingFunctions;
import com.beltator.marathibalgeete.utilities.MLog;
import com.beltator.marathibalgeete.utilities.ZCScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onCreateView calls storeClassVariables, initUIHandles, initUIListeners and formatUI in that
 * order. Handles must exist before listeners are attached, and listeners must be attached before
 * formatUI taps a tab in code, because that tap is what starts the first load.
 */
public class FragmentSectionFavorites extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable {

    static String savedEnryptedfilePath = "";
    static String savedDeryptedfilePath = "";

    /**
     * initUIHandles finds these views in the inflated layout; llContainer is emptied and refilled
     * with one row per favourite on every load.
     */
    LinearLayout llTabs, llContainer;
    TextView tvTabVideo, tvTabAudio, tvLoadMore;
    protected Thread thLoadMore, threadLoadMoreChecker;

    ZCScrollView sc;
    Timer timer;

    Thread thPictDownload;
    Thread thQuery;

    /**
     * Base for the ids of the row image views: row i gets 4000 + i, so the third row's image is
     * 4002. DownloadImageTask finds its target by this id, and threadHandler looks up ids of 8000
     * or less in this fragment's view.
     */
    int IV_ID_PREFIX = 4000;
    int IV_PROMO_PREFIX = 3000;

    public int FILTER = 0;
    public String searchString = "";

    ArrayList<HashMap<String, String>> recordsBannerItems;
    /**
     * Set to the chosen row's file path just before that file is deleted in the confirm dialog.
     */
    public String mediaFilePath;
    File decryptedFile;
    File encryptedFile;
    String videoUrl;
    /**
     * Parallel lists: index i in every one of them describes the same favourite item.
     * LoadLocalTask adds one entry to all ten for each kept item, and onPostExecute replaces all
     * ten together, so they always have the same length. Rows, buttons, dialogs and clickHandler
     * all read them by row index.
     */
    ArrayList<String> arrIdStream, arrIdItem, arr_idItem, arrStreamName, arrItemTitle, arrItemSubtitle, arrAttachmentLink, arrItemVideoId, arrDownloadPercent,
            arrVideoFilePath;

    public String ID = "";
    /**
     * mediaTypeLabel is the tab text added after each stream name. mediaTypeSelection is the
     * current tab, MEDIA_AUDIO or MEDIA_VIDEO, and is matched as a substring of stream names while
     * loading.
     */
    String mediaTypeLabel = "";
    String mediaTypeSelection = "";

    String TH_SELECTED = "selected";
    String TH_CATEGORY = "category";
    String TH_ALBUM = "album";
    /**
     * LoadLocalTask writes this on its background thread for every stream record it walks, so it
     * is overwritten once per stream during each load.
     */
    String streamName = null;

    Boolean RUN_FLAG = false;
    String keysss = "PLACEHOLDER_KEY_";


    /**
     * Set to 0 in onCreateView and raised by one for each row that LoadLocalTask finishes
     * building; reloads do not reset it.
     */
    int offset = 0;
    int bannerCounter = 0, bannerMax = 0;

    /**
     * Every reload goes through this handler: tab taps, the heart button and the delete dialog all
     * send it an empty message. The loader is shown and a new LoadLocalTask is started on the
     * handler's looper thread, and each message starts its own task.
     */
    Handler loadDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            activity.rlLoading.setVisibility(View.VISIBLE);
            new LoadLocalTask().execute("");
        }
    };

    /**
     * Inflates the layout, records this screen as the last one created, shows the header with a
     * back button and sets the title in the selected language before wiring the views. It returns
     * early, with only the inflated view, when selectedLanguage is null. The first load does not
     * start here but from the tab tap that formatUI makes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in v; initUIHandles, DownloadImageTask and threadHandler look
        // views up in it by id.
        v = inflater.inflate(R.layout.fragment_section_favourites, container, false);

        activity.lastCreatedActivity = activity.SCREEN_SECTION_CATEGORIES;
        activity.showHeaderFooter();
        activity.setHeadBack();

        // The loader stays visible until LoadLocalTask.onPostExecute hides it, either after the
        // empty message or after the rows are built.
        activity.rlLoading.setVisibility(View.VISIBLE);

        if (activity == null) return v;
        if (activity.selectedLanguage == null) return v;

        if (activity.selectedLanguage.equals(activity.LANG_ENG))
            activity.tvHeadTitle.setText("Favourites");
        else
            activity.tvHeadTitle.setText("फेव्हरेट्स्");

        // The tab listeners set mediaTypeLabel again before each load, so the label used while
        // naming streams comes from them.
        if (mediaTypeSelection.equals(activity.MEDIA_AUDIO)) {
            if (activity.selectedLanguage.equals(activity.LANG_ENG))
                mediaTypeLabel = getResources().getString(R.string.app_tab_audio_eng);
            else
                mediaTypeLabel = getResources().getString(R.string.app_tab_audio);
        } else if (mediaTypeSelection.equals(activity.MEDIA_VIDEO)) {
            if (activity.selectedLanguage.equals(activity.LANG_ENG))
                mediaTypeLabel = getResources().getString(R.string.app_tab_video_eng);
            else
                mediaTypeLabel = getResources().getString(R.string.app_tab_video);
        }

        storeClassVariables();
        initUIHandles();
        initUIListeners();
        formatUI();

        offset = 0;

        return v;
    }


    /**
     * Puts the back button in the header each time the fragment resumes; onDetach switches the
     * header to the menu button when the fragment leaves.
     */
    @Override
    public void onResume() {
        MLog.log("Resuming Fragment");
        activity.setHeadBack();
        super.onResume();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity.setHeadMenu();
    }


    /**
     * Must run after inflation and before initUIListeners, which attaches listeners to tvTabVideo
     * and tvTabAudio.
     */
    @Override
    public void initUIHandles() {

        llTabs = (LinearLayout) v.findViewById(R.id.ll_tabs);
        tvTabVideo = (TextView) v.findViewById(R.id.tv_tab_video);
        tvTabAudio = (TextView) v.findViewById(R.id.tv_tab_audio);
        tvLoadMore = (TextView) v.findViewById(R.id.tv_loadmore);
        llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
        sc = (ZCScrollView) v.findViewById(R.id.scrollView);
    }

    /**
     * Reads the selected media type from the activity, labels the tabs in English or the other
     * language, and then taps the matching tab in code. That tap sets the label and sends the
     * first load message. If selectedMediaType matches neither type, no tab is tapped and nothing
     * is loaded.
     */
    @Override
    public void formatUI() {
        tvLoadMore.setTextSize(activity.TEXT_SIZE_TILE);

        mediaTypeSelection = activity.selectedMediaType;

        if (activity.selectedLanguage.equals(activity.LANG_ENG)) {
            tvTabVideo.setText(getResources().getString(R.string.app_tab_video_eng));
            tvTabAudio.setText(getResources().getString(R.string.app_tab_audio_eng));
        } else if (activity.selectedLanguage.equals(activity.LANG_OTHER)) {
            tvTabVideo.setText(getResources().getString(R.string.app_tab_video));
            tvTabAudio.setText(getResources().getString(R.string.app_tab_audio));
        }

        if (mediaTypeSelection.equals(activity.MEDIA_VIDEO))
            tvTabVideo.performClick();
        else if (mediaTypeSelection.equals(activity.MEDIA_AUDIO))
            tvTabAudio.performClick();


    }

    /**
     * Gives the fragment ten empty lists, so code that reads them before the first load finishes
     * finds empty lists rather than null; the first LoadLocalTask replaces them.
     */
    @Override
    public void storeClassVariables() {
        arrIdStream = new ArrayList<>();
        arrStreamName = new ArrayList<>();
        arrIdItem = new ArrayList<>();
        arr_idItem = new ArrayList<>();
        arrItemTitle = new ArrayList<>();
        arrItemSubtitle = new ArrayList<>();
        arrItemVideoId = new ArrayList<>();
        arrAttachmentLink = new ArrayList<>();
        arrDownloadPercent = new ArrayList<>();
        arrVideoFilePath = new ArrayList<>();

    }

    /**
     * Both tab listeners follow the same steps. They give the chosen tab a 3 dp bottom margin and
     * the other tab none, record the media type and its label in the selected language, and then
     * request a reload. The label must be set before the message is sent, because LoadLocalTask
     * reads it while naming streams.
     */
    @Override
    public void initUIListeners() {

        tvTabVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout.LayoutParams videoTabParams = (LinearLayout.LayoutParams) tvTabVideo.getLayoutParams();
                videoTabParams.setMargins(0, 0, 0, activity.dpToPixels(3));
                tvTabVideo.setLayoutParams(videoTabParams);

                LinearLayout.LayoutParams audioTabParams = (LinearLayout.LayoutParams) tvTabAudio.getLayoutParams();
                audioTabParams.setMargins(0, 0, 0, 0);
                tvTabAudio.setLayoutParams(audioTabParams);

                mediaTypeSelection = activity.MEDIA_VIDEO;
                mediaTypeLabel = getResources().getString(activity.selectedLanguage.equals(activity.LANG_ENG) ? R.string.app_tab_video_eng : R.string.app_tab_video);
                loadDataHandler.sendEmptyMessage(0);


            }
        });

        tvTabAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout.LayoutParams videoTabParams = (LinearLayout.LayoutParams) tvTabVideo.getLayoutParams();
                videoTabParams.setMargins(0, 0, 0, 0);
                tvTabVideo.setLayoutParams(videoTabParams);

                LinearLayout.LayoutParams audioTabParams = (LinearLayout.LayoutParams) tvTabAudio.getLayoutParams();
                audioTabParams.setMargins(0, 0, 0, activity.dpToPixels(3));
                tvTabAudio.setLayoutParams(audioTabParams);

                mediaTypeSelection = activity.MEDIA_AUDIO;
                mediaTypeLabel = getResources().getString(activity.selectedLanguage.equals(activity.LANG_ENG) ? R.string.app_tab_audio_eng : R.string.app_tab_audio);
                loadDataHandler.sendEmptyMessage(0);
            }
        });

    }

    /**
     * Reads the database on a background thread in four nested lookups: stream records; the
     * favourited items of each stream whose name contains the current media type; the first URL
     * record of each item; and the first download record for that stream and item. While it runs
     * it reads mediaTypeSelection, mediaTypeLabel and activity fields from the fragment, and it
     * writes the fragment's streamName.
     */
    class LoadLocalTask extends AsyncTask<String, String, Void> {

        // The task fills its own lists and hands them to the fragment in onPostExecute, on the UI
        // thread, so rows, taps and an open player never read lists that are being rebuilt.
        ArrayList<String> arrIdStream = new ArrayList<>(), arrIdItem = new ArrayList<>(), arr_idItem = new ArrayList<>(),
                arrStreamName = new ArrayList<>(), arrItemTitle = new ArrayList<>(), arrItemSubtitle = new ArrayList<>(),
                arrAttachmentLink = new ArrayList<>(), arrItemVideoId = new ArrayList<>(), arrDownloadPercent = new ArrayList<>(),
                arrVideoFilePath = new ArrayList<>();

        @Override
        protected Void doInBackground(String... strings) {
            arrIdStream.clear();
            arrStreamName.clear();
            arrIdItem.clear();
            arr_idItem.clear();
            arrItemTitle.clear();
            arrItemSubtitle.clear();
            arrItemVideoId.clear();
            arrAttachmentLink.clear();
            arrVideoFilePath.clear();
            arrDownloadPercent.clear();

            HashMap<String, String> map;

            // --- Retrieving Children ------
            map = new HashMap<>();
            // Stream records are queried by type alone; the media type is filtered below by name,
            // not by the query.
            map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);

            ArrayList<HashMap<String, String>> recordStreams = null;
            // Every database call checks that dbC is non-null and open. When it is not, the result
            // stays null and the loop is skipped, so the task ends with empty lists and the screen
            // shows the no-favourites message.
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                recordStreams = dbC.retrieveRecords(map);
            }
            if (recordStreams != null) {

                MLog.log("Fav Streams Found = " + recordStreams.size());

                for (int m = 0; m < recordStreams.size(); m++) {
                    map = recordStreams.get(m);

                    streamName = map.get(MainActivity.DB_COL_NAME);

                    // The name is tested with contains, so a stream is kept when
                    // mediaTypeSelection appears anywhere in it; an empty mediaTypeSelection
                    // matches every stream.
                    if (streamName.contains(mediaTypeSelection)) {

                        MLog.log("Fav Stream name unprocessed = " + streamName);

                        // _idStream is the DB_COL_ID value, which item records point to through
                        // DB_COL_FOREIGN_KEY. idStream is the DB_COL_SRV_ID value, used in file
                        // names, in download records and in the screens opened from a row.
                        String _idStream = map.get(MainActivity.DB_COL_ID);
                        String idStream = map.get(MainActivity.DB_COL_SRV_ID);

                        // A stream name of exactly three "_"-separated parts is shown as its
                        // English part (index 1) or its other-language part (index 2), followed by
                        // the tab label. For "a_Rhymes_b" the English label is "Rhymes " plus
                        // mediaTypeLabel. Names with any other number of parts are shown as stored.
                        String[] temp = streamName.split("_");
                        if (temp.length == 3) {
                            if (activity.selectedLanguage.equals(activity.LANG_ENG))
                                streamName = temp[1] + " " + mediaTypeLabel;
                            else
                                streamName = temp[2] + " " + mediaTypeLabel;
                        }

                        // Items of this stream are queried with DB_COL_EXTRA_2 set to "_". The
                        // heart button writes "" into that column, which is how an item drops out
                        // of this list.
                        map = new HashMap<>();
                        map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                        map.put(MainActivity.DB_COL_EXTRA_2, "_");
                        map.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);

                        ArrayList<HashMap<String, String>> recordsItems = null;
                        if (dbC != null && dbC.isOpen()) {
                            dbC.isAvailale();
                            recordsItems = dbC.retrieveRecords(map);
                        }
                        // A stream with no favourited items adds nothing, so no stream produces an
                        // empty row.
                        if (recordsItems == null) continue;
                        if (recordsItems.size() == 0) continue;

                        MLog.log("Fav Stream = " + streamName);
                        MLog.log("Items Found : " + recordsItems.size());

                        for (int i = 0; i < recordsItems.size(); i++) {

                            map = recordsItems.get(i);

                            String _idItem = map.get(MainActivity.DB_COL_ID);
                            String title = map.get(MainActivity.DB_COL_TITLE);
                            String desc1 = map.get(MainActivity.DB_COL_SUB);
                            // Line breaks stored as "<br />" become newline characters for
                            // display.
                            desc1 = desc1.replace("<br />", "\n");
                            String extra1 = map.get(MainActivity.DB_COL_EXTRA_1);
                            String extra2 = map.get(MainActivity.DB_COL_EXTRA_2);
                            String idItem = map.get(MainActivity.DB_COL_SRV_ID);

                            MLog.log("Favourite Item title = " + title);
                            MLog.log("Favourite Item extra1 = " + extra1);
                            MLog.log("Favourite Item extra2 = " + extra2);

                            // Each item's attachment comes from the URL records linked to the
                            // item's DB_COL_ID. An item with no URL record is skipped and adds
                            // nothing to any list, which keeps the lists aligned.
                            map = new HashMap<>();
                            map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
                            map.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);

                            ArrayList<HashMap<String, String>> recordsAttachments = null;
                            if (dbC != null && dbC.isOpen()) {
                                dbC.isAvailale();
                                recordsAttachments = dbC.retrieveRecords(map);
                            }
                            if (recordsAttachments == null) continue;
                            if (recordsAttachments.size() == 0) continue;

                            // Only the first URL record is used, even when an item has several.
                            map = recordsAttachments.get(0);
                            String url = map.get(MainActivity.DB_COL_URL);
                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://" + url;
                            String link = url.replace("media-host.example", activity.SERVER_IP + "/v6");

                            // The local file name is built from the two DB_COL_SRV_ID values and
                            // the link's extension. Stream 7 and item 42 give STORAGE_PATH +
                            // "7_42_video.mp4" for an mp4 link or STORAGE_PATH + "7_42_audio.mp3"
                            // for an mp3 link; any other link gives an empty path.
                            String videoFilePath = "";
                            if (link.toLowerCase().endsWith("mp4"))
                                videoFilePath = MainActivity.STORAGE_PATH + idStream + "_" + idItem + "_video.mp4";
                            else if (link.toLowerCase().endsWith("mp3"))
                                videoFilePath = MainActivity.STORAGE_PATH + idStream + "_" + idItem + "_audio.mp3";

                            // Download progress starts as "0". It is replaced by DB_COL_EXTRA_1 of
                            // the first video-type record whose DB_COL_EXTRA_2 and DB_COL_EXTRA_3
                            // hold this stream's and item's DB_COL_SRV_ID values. In these records
                            // DB_COL_EXTRA_2 holds the stream id, not the favourite marker used in
                            // item records.
                            String downloadPercent = "0";
                            HashMap<String, String> mapRecordVideoType = new HashMap<>();
                            mapRecordVideoType.put(activity.DB_COL_EXTRA_2, String.valueOf(idStream));
                            mapRecordVideoType.put(activity.DB_COL_EXTRA_3, String.valueOf(idItem));
                            mapRecordVideoType.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_VIDEO);

                            ArrayList<HashMap<String, String>> recordsVideo = null;
                            if (dbC != null && dbC.isOpen()) {
                                dbC.isAvailale();
                                recordsVideo = dbC.retrieveRecords(mapRecordVideoType);
                            }
                            if (recordsVideo != null && recordsVideo.size() > 0) {
                                mapRecordVideoType = recordsVideo.get(0);
                                downloadPercent = mapRecordVideoType.get(MainActivity.DB_COL_EXTRA_1);
                            }

                            MLog.log("Favourite item Title = " + title);
                            MLog.log("Favourite is_downloaded = " + downloadPercent);

                            // Each kept item adds exactly one entry to all ten lists here, which
                            // keeps their indices aligned; the stream name added is the display
                            // name built above.
                            arrIdStream.add(idStream);
                            arrStreamName.add(streamName);
                            arrIdItem.add(idItem);
                            arr_idItem.add(_idItem);
                            arrItemTitle.add(title);
                            arrItemSubtitle.add(desc1);
                            arrItemVideoId.add(extra1);
                            arrAttachmentLink.add(link);
                            arrVideoFilePath.add(videoFilePath);
                            arrDownloadPercent.add(downloadPercent);
                        }

                    }

                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. It makes this task's lists the fragment's lists, clears
         * llContainer and builds one row per index. The listeners created below use the task's own
         * lists, which are the same objects the fragment now holds, so after a later load they
         * still read the lists their row was built from; clickHandler reads the fragment's lists.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            FragmentSectionFavorites.this.arrIdStream = arrIdStream;
            FragmentSectionFavorites.this.arrIdItem = arrIdItem;
            FragmentSectionFavorites.this.arr_idItem = arr_idItem;
            FragmentSectionFavorites.this.arrStreamName = arrStreamName;
            FragmentSectionFavorites.this.arrItemTitle = arrItemTitle;
            FragmentSectionFavorites.this.arrItemSubtitle = arrItemSubtitle;
            FragmentSectionFavorites.this.arrAttachmentLink = arrAttachmentLink;
            FragmentSectionFavorites.this.arrItemVideoId = arrItemVideoId;
            FragmentSectionFavorites.this.arrDownloadPercent = arrDownloadPercent;
            FragmentSectionFavorites.this.arrVideoFilePath = arrVideoFilePath;

            try {

                // Old rows are removed first, so a reload replaces the rows instead of adding to
                // them.
                llContainer.removeAllViews();

                // With no favourites, a single centred message in the selected language is shown.
                // The loader is hidden before the return because the return skips the hide at the
                // end of the method.
                if (arrIdStream.size() == 0) {
                    TextView tvNoItems = new TextView(activity.context);
                    LinearLayout.LayoutParams tvNoItemsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvNoItems.setLayoutParams(tvNoItemsParams);
                    tvNoItems.setPadding(activity.dpToPixels(MainActivity.SPACING), activity.dpToPixels(MainActivity.SPACING), activity.dpToPixels(MainActivity.SPACING), activity.dpToPixels(MainActivity.SPACING));
                    tvNoItems.setGravity(Gravity.CENTER);
                    if (activity.selectedLanguage.equals(activity.LANG_ENG)) {
                        if (mediaTypeSelection.equals(activity.MEDIA_VIDEO))
                            tvNoItems.setText("You haven't added any videos to Favourites yet!");
                        else if (mediaTypeSelection.equals(activity.MEDIA_AUDIO))
                            tvNoItems.setText("You haven't added any audios to Favourites yet!");
                    } else if (activity.selectedLanguage.equals(activity.LANG_OTHER)) {
                        if (mediaTypeSelection.equals(activity.MEDIA_VIDEO))
                            tvNoItems.setText("\u0906\u092a\u0923 \u092b\u0947\u0935\u094d\u0939\u0930\u0946\u091f\u094d\u0938\u094d \u092e\u094d\u0939\u0923\u0942\u0928 \u0915\u094b\u0923\u0924\u0947\u0939\u0940 \u0935\u094d\u0939\u093f\u0921\u093f\u0913 \u0928\u093f\u0935\u0921\u0932\u0947\u0932\u0947 \u0928\u093e\u0939\u0940\u0924!");
                        else if (mediaTypeSelection.equals(activity.MEDIA_AUDIO))
                            tvNoItems.setText("\u0906\u092a\u0923 \u092b\u0947\u0935\u094d\u0939\u0930\u0946\u091f\u094d\u0938\u094d \u092e\u094d\u0939\u0923\u0942\u0928 \u0915\u094b\u0923\u0924\u0947\u0939\u0940 \u0911\u0921\u093f\u0913 \u0928\u093f\u0935\u0921\u0932\u0947\u0932\u0947 \u0928\u093e\u0939\u0940\u0924!");
                    }
                    tvNoItems.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TITLE + 2);
                    tvNoItems.setTextColor(getResources().getColor(R.color.white));
                    llContainer.addView(tvNoItems);

                    activity.rlLoading.setVisibility(View.GONE);
                    return;
                }

                for (int i = 0; i < arrIdStream.size(); i++) {

                    final int ivId = IV_ID_PREFIX + i;

                    // Thumbnails are square, with a side of one tenth of the screen height in
                    // pixels, using integer division: a 1920 px tall screen gives 192 px.
                    final int rowHeight = MainActivity.SCREEN_HEIGHT / 10;

                    LinearLayout llRowC = new LinearLayout(activity.context);
                    llRowC.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsLL.setMargins(0, activity.dpToPixels((MainActivity.SPACING / 2)), 0, 0);
                    llRowC.setLayoutParams(paramsLL);
                    llContainer.addView(llRowC);

                    ImageView ivItem = new ImageView(activity.context);
                    LinearLayout.LayoutParams ivItemParams = new LinearLayout.LayoutParams(rowHeight, rowHeight);
                    ivItemParams.setMargins(activity.dpToPixels(MainActivity.SPACING / 2), 0, activity.dpToPixels(MainActivity.SPACING / 2), 0);
                    ivItem.setLayoutParams(ivItemParams);
                    ivItem.setPadding(activity.dpToPixels(2), activity.dpToPixels(2), activity.dpToPixels(2), activity.dpToPixels(2));
                    ivItem.setId(ivId);
                    // The tag is the item's video id. DownloadImageTask compares it with the file
                    // name it fetched before drawing, so a late picture is never drawn on a row
                    // that now shows another item.
                    ivItem.setTag(arrItemVideoId.get(i));
                    ivItem.setBackground(getResources().getDrawable(R.drawable.rounder_corner_small));

                    // A bundled cover image is shown first and stays when no thumbnail can be read
                    // or fetched.
                    Bitmap cover = BitmapFactory.decodeResource(activity.context.getResources(), R.drawable.cover);
                    RoundedBitmapDrawable roundedBitmapDrawableCover = RoundedBitmapDrawableFactory.create(getResources(), cover);
                    roundedBitmapDrawableCover.setCornerRadius(activity.dpToPixels(4));
                    roundedBitmapDrawableCover.setAntiAlias(true);
                    ivItem.setImageDrawable(roundedBitmapDrawableCover);
                    ivItem.setCropToPadding(true);
                    ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    llRowC.addView(ivItem);

                    LinearLayout llText = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams llTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llTextParams.weight = 5;
                    llText.setLayoutParams(llTextParams);
                    llText.setOrientation(LinearLayout.VERTICAL);
                    llRowC.addView(llText);

                    TextViewOutline tvTitle = new TextViewOutline(activity.context);
                    LinearLayout.LayoutParams lParamsTvTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvTitle.setLayoutParams(lParamsTvTitle);
                    tvTitle.setGravity(Gravity.LEFT);
                    tvTitle.setTypeface(activity.tfBold);
                    // English shows the item title and the other language shows the subtitle; any
                    // other language value leaves the title empty.
                    if (activity.selectedLanguage.equals(activity.LANG_ENG))
                        tvTitle.setText(arrItemTitle.get(i));
                    else if (activity.selectedLanguage.equals(activity.LANG_OTHER))
                        tvTitle.setText(arrItemSubtitle.get(i));
                    tvTitle.setTextColor(getResources().getColor(R.color.color_loader));
                    tvTitle.setShadowLayer(4, 0, 0, getResources().getColor(R.color.black));
                    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TITLE + 2);
                    tvTitle.setMaxLines(2);
                    tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                    llText.addView(tvTitle);

                    TextViewOutline tvStreamName = new TextViewOutline(activity.context);
                    LinearLayout.LayoutParams lParamsTvStreamName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvStreamName.setLayoutParams(lParamsTvStreamName);
                    tvStreamName.setGravity(Gravity.LEFT);
                    tvStreamName.setTypeface(activity.tfNormal);
                    tvStreamName.setText(arrStreamName.get(i));
                    tvStreamName.setTextColor(getResources().getColor(R.color.color_loader));
                    tvStreamName.setShadowLayer(4, 0, 0, getResources().getColor(R.color.black));
                    tvStreamName.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TITLE);
                    tvStreamName.setMaxLines(1);
                    tvStreamName.setEllipsize(TextUtils.TruncateAt.END);
                    llText.addView(tvStreamName);

                    // A thumbnail is cached at STORAGE_PATH plus the video id and fetched from
                    // YOUTUBE_TH_PREFIX + id + YOUTUBE_TH_POSTFIX. strArr keeps the order url,
                    // view id, file name that DownloadImageTask.doInBackground expects.
                    String pictureFile = arrItemVideoId.get(i);
                    final String picturePath = MainActivity.STORAGE_PATH + pictureFile;
                    final String urlPicture = MainActivity.YOUTUBE_TH_PREFIX + pictureFile + MainActivity.YOUTUBE_TH_POSTFIX;
                    final String[] strArr = {urlPicture, ivId + "", pictureFile};

                    MLog.log("File path " + picturePath);
                    // A file of more than 10 bytes is decoded down to at most IMG_TH_MAX_SIZE per
                    // side, and a file that cannot be decoded is deleted. A file of 10 bytes or
                    // fewer is deleted and fetched again. An OutOfMemoryError leaves the cover
                    // image in place.
                    try {
                        File file = new File(picturePath);
                        if (file.exists()) {
                            MLog.log("File path exists");
                            if (file.length() > 10) {
                                Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
                                if (bmp == null) {
                                    file.delete();
                                    continue;
                                }
                                // Both branches cut the largest centred square. A 300x400 picture
                                // gives a 300x300 square starting 50 px down, and a 480x360
                                // picture gives a 360x360 square starting 60 px in; a square
                                // picture takes the else branch with an offset of 0.
                                if (bmp.getHeight() > bmp.getWidth()) {
                                    Bitmap cropped = Bitmap.createBitmap(bmp, 0, ((bmp.getHeight() - bmp.getWidth()) / 2), bmp.getWidth(), bmp.getWidth());
                                    MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), cropped);
                                    roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                                    roundedBitmapDrawable.setAntiAlias(true);
                                    ivItem.setImageDrawable(roundedBitmapDrawable);
                                    ivItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    // setCropToPadding exists only from API 16 (JELLY_BEAN), so it
                                    // is called only on those versions.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                        ivItem.setCropToPadding(true);
                                } else {
                                    Bitmap cropped = Bitmap.createBitmap(bmp, ((bmp.getWidth() - bmp.getHeight()) / 2), 0, bmp.getHeight(), bmp.getHeight());
                                    MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), cropped);
                                    roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                                    roundedBitmapDrawable.setAntiAlias(true);
                                    ivItem.setImageDrawable(roundedBitmapDrawable);
                                    ivItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                        ivItem.setCropToPadding(true);
                                }
                            } else {
                                file.delete();
                                new DownloadImageTask().execute(strArr);
                            }
                        } else {
                            new DownloadImageTask().execute(strArr);
                        }
                    } catch (OutOfMemoryError o) {
                    }


                    // A final copy of i, so the listeners below can capture it; it selects the
                    // same position in all the lists.
                    final int index = i;

                    llRowC.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // IS_CLICKED_PROGRESS on the activity blocks further row taps while
                            // one is pending. It is set here and is not cleared anywhere in this
                            // class.
                            if (!activity.IS_CLICKED_PROGRESS) {
                                activity.IS_CLICKED_PROGRESS = true;
                                activity.rlLoading.setVisibility(View.VISIBLE);
                                // The Timer runs its task on its own background thread after 500
                                // ms. The row index therefore goes back to the handler's thread
                                // through clickHandler as msg.what, and the timer is cancelled
                                // after its one run.
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Message msg = new Message();
                                        msg.what = index;
                                        clickHandler.sendMessage(msg);
                                        timer.cancel();
                                    }
                                }, 500);
                            }

                        }
                    });

                    // The row's width is shared by weight after the fixed-size image: the text
                    // column takes 5 and the heart and download buttons take 1 each.
                    TextViewOutline tvFav = new TextViewOutline(activity.context);
                    final LinearLayout.LayoutParams tvFavParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    tvFavParams.weight = 1;
                    tvFavParams.gravity = Gravity.CENTER;
                    tvFav.setLayoutParams(tvFavParams);
                    tvFav.setTypeface(activity.tfControls);
                    tvFav.setTextSize(TypedValue.COMPLEX_UNIT_SP, (activity.TEXT_SIZE_TITLE + 2) * 1.5f);
                    tvFav.setTextColor(getResources().getColor(R.color.color_loader));
                    tvFav.setShadowLayer(4, 0, 0, getResources().getColor(R.color.black));
                    tvFav.setText(Character.toString(MainActivity.FONT_CHAR_LIKE));
                    tvFav.setGravity(Gravity.CENTER);
                    llRowC.addView(tvFav);

                    // Every row on this screen is a favourite, so the heart always shows the liked
                    // character.
                    tvFav.setText(Character.toString(MainActivity.FONT_CHAR_LIKED));
                    tvFav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The update matches the item's DB_COL_ID and clears DB_COL_EXTRA_2,
                            // the column that the load query asks to be "_", so the item drops out
                            // on the reload sent right after. When dbC is not open, nothing
                            // changes and no reload is sent.
                            HashMap<String, String> mapWhere = new HashMap<>();
                            mapWhere.put(activity.DB_COL_ID, arr_idItem.get(index));

                            HashMap<String, String> mapUpdate = new HashMap<>();
                            mapUpdate.put(MainActivity.DB_COL_EXTRA_2, "");

                            if (dbC != null && dbC.isOpen()) {
                                dbC.isAvailale();
                                dbC.updateRecord(mapUpdate, mapWhere);
                                loadDataHandler.sendEmptyMessage(0);
                            }
                        }
                    });

                    TextViewOutline tvDl = new TextViewOutline(activity.context);
                    LinearLayout.LayoutParams tvDlParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    tvDlParams.weight = 1;
                    tvDlParams.setMargins(0, 0, MainActivity.SPACING, 0);
                    tvDlParams.gravity = Gravity.CENTER_VERTICAL;
                    tvDl.setLayoutParams(tvDlParams);
                    tvDl.setTypeface(activity.tfControls);
                    tvDl.setTextSize(TypedValue.COMPLEX_UNIT_SP, (activity.TEXT_SIZE_TITLE + 2) * 1.5f);
                    tvDl.setTextColor(getResources().getColor(R.color.color_loader));
                    tvDl.setShadowLayer(4, 0, 0, getResources().getColor(R.color.black));
                    tvDl.setText(Character.toString(MainActivity.FONT_CHAR_DOWNLOAD));
                    tvDl.setGravity(Gravity.CENTER);
                    llRowC.addView(tvDl);

                    // A download progress of exactly "100" turns the button into delete with a
                    // confirmation. Any other value, including the default "0", makes the button
                    // open the download screen.
                    if (arrDownloadPercent.get(i).equals("100")) {
                        tvDl.setText(Character.toString(MainActivity.FONT_CHAR_DELETE));
                        tvDl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
                                builder.setTitle("Confirm");
                                builder.setMessage(activity.MSG_CONFIRM);

                                builder.setPositiveButton(activity.MSG_YES, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Yes deletes the file at the row's stored path if it
                                        // exists, then deletes the video-type record for this
                                        // stream and item with DB_COL_EXTRA_4 of "0", then
                                        // reloads. If the load then finds no such record, the
                                        // progress falls back to "0" and the button shows download
                                        // again. The reload is sent even when dbC is not open.
                                        mediaFilePath = arrVideoFilePath.get(index);
                                        File file = new File(mediaFilePath);
                                        MLog.log("File Path : " + mediaFilePath);
                                        MLog.log("File Exists : " + file.exists());
                                        if (file.exists()) {
                                            Boolean deleted = file.delete();
                                            MLog.log("File Deleted : " + deleted);
                                        }

                                        HashMap<String, String> mapRecordVideoType = new HashMap<>();
                                        mapRecordVideoType.put(activity.DB_COL_EXTRA_2, String.valueOf(arrIdStream.get(index)));
                                        mapRecordVideoType.put(activity.DB_COL_EXTRA_3, String.valueOf(arrIdItem.get(index)));
                                        mapRecordVideoType.put(activity.DB_COL_EXTRA_4, "0");
                                        mapRecordVideoType.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_VIDEO);

                                        if (dbC != null && dbC.isOpen()) {
                                            dbC.isAvailale();
                                            dbC.deleteRecord(mapRecordVideoType);
                                        }
                                        loadDataHandler.sendEmptyMessage(0);
                                    }
                                });

                                builder.setNegativeButton(activity.MSG_NO, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                        });
                    } else {
                        tvDl.setText(Character.toString(MainActivity.FONT_CHAR_DOWNLOAD));
                        tvDl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                MLog.log("Download Clicked");

                                // Logs an "add_to_cart" analytics event whose item id joins the
                                // stream and item DB_COL_SRV_ID values with "-", such as "7-42",
                                // before the download screen opens.
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mediaTypeSelection);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, arrIdStream.get(index) + "-" + arrIdItem.get(index));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, arrItemTitle.get(index));
                                bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                                FirebaseAnalytics.getInstance(activity).logEvent("add_to_cart", bundle);

                                // Adds FragmentSectionDownloads over ll_body and puts it on the
                                // back stack under SCREEN_SECTION_DOWNLOAD, so Back returns to
                                // this list. The ids go through Integer.parseInt, which throws
                                // NumberFormatException for a non-numeric id. The same link is
                                // passed as attachmentUrl, subTItleURL and videoUrl.
                                FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                FragmentSectionDownloads fragment = new FragmentSectionDownloads();
                                fragment.idItem = Integer.parseInt(arrIdItem.get(index));
                                fragment.idStream = Integer.parseInt(arrIdStream.get(index));
                                // The download type follows the link's extension; any other
                                // extension leaves mediaType unset.
                                if (arrAttachmentLink.get(index).toLowerCase().endsWith("mp4"))
                                    fragment.mediaType = MainActivity.MEDIA_VIDEO;
                                else if (arrAttachmentLink.get(index).toLowerCase().endsWith("mp3"))
                                    fragment.mediaType = MainActivity.MEDIA_AUDIO;
                                fragment.title = arrItemTitle.get(index);
                                fragment.desc1 = arrItemSubtitle.get(index);
                                fragment.attachmentUrl = arrAttachmentLink.get(index);
                                fragment.subTItleURL = arrAttachmentLink.get(index);
                                fragment.videoCaption = arrItemTitle.get(index);
                                fragment.videoUrl = arrAttachmentLink.get(index);
                                fragment.percentDownload = arrDownloadPercent.get(index);
                                fragment.filePath = arrVideoFilePath.get(index);
                                fragment.Productitems_idProductitems = "0";
                                fragment.fromSidebar = false;
                                fragmentTransaction.add(R.id.ll_body, fragment, MainActivity.SCREEN_SECTION_DOWNLOAD).addToBackStack(MainActivity.SCREEN_SECTION_DOWNLOAD).commit();
                            }
                        });
                    }
                    offset++;
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Reached after all rows are built or after an IllegalStateException stops the loop,
            // so the loader is hidden in both cases; rows built before the exception stay on
            // screen.
            activity.rlLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Receives a row index from the row tap's timer. It opens the player only when
     * activity.maximizeContainer(true) returns true. It first removes any fragment already tagged
     * SCREEN_SECTION_ITEM_PLAYER, then adds a new FragmentSectionExo under the same tag in
     * ll_down, indexing the fragment's current lists with msg.what.
     */
    Handler clickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Boolean ret = activity.maximizeContainer(true);

            MLog.log("Return : " + ret);
            if (ret) {
                if (msg == null) return;

                if (msg != null) {
                    FragmentSectionExo existingPlayer = (FragmentSectionExo) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER);
                    if (existingPlayer != null)
                        activity.fragMgr.beginTransaction().remove(existingPlayer).commit();

                    MLog.log("Commiting Fragment Transaction");

                    FragmentSectionExo player = new FragmentSectionExo();
                    // msg.what is the row index; the player gets the stream and item DB_COL_SRV_ID
                    // values parsed as integers.
                    player.idItem = Integer.parseInt(arrIdItem.get(msg.what));
                    player.idStream = Integer.parseInt(arrIdStream.get(msg.what));

                    player.videoUrl = arrAttachmentLink.get(msg.what);
                    // These are the same list objects, not copies; a reload here makes new lists,
                    // so what the player holds stays as it was.
                    player.arrIdStream = arrIdStream;
                    player.arrIdItem = arrIdItem;
                    player.arr_idItem = arr_idItem;
                    player.arrItemTitle = arrItemTitle;
                    player.arrItemSubtitle = arrItemSubtitle;
                    player.arrItemVideoId = arrItemVideoId;
                    player.FROM_FAVOURITES = true;

                    activity.fragMgr.beginTransaction().add(R.id.ll_down, player, MainActivity.SCREEN_SECTION_ITEM_PLAYER).commit();

                }
            }
        }
    };

    /**
     * Fetches one thumbnail on a background thread. On the UI thread it draws the picture into its
     * row if that row still shows the same item, then saves it as a PNG named by the video id
     * under STORAGE_PATH, the path that LoadLocalTask checks first on the next build.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {
        String url;
        String filename;
        int id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // The parameters must be exactly url, view id as text, and file name; any other count
            // returns null, and then nothing is drawn or saved. An OutOfMemoryError while decoding
            // also leaves the result null, so the next build tries the fetch again.
            if (params != null && params.length == 3) {
                url = params[0];
                filename = params[2];
                id = Integer.parseInt(params[1]);

                try {
                    bitmap = new ImageProcessingFunctions().decodeSampledBitmapFromStream(params[0], MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
                } catch (OutOfMemoryError o) {
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);

            if (bmp != null) {

                try {
                    // The rows may have been rebuilt since the download started. If no view has
                    // this id, or it now shows another item, the picture is not shown but is
                    // still saved.
                    ImageView iv = (ImageView) v.findViewById(id);
                    if (iv != null && filename.equals(iv.getTag())) {
                        // The same centred-square crop as in LoadLocalTask: 480x360 becomes
                        // 360x360 starting 60 px in.
                        if (bmp.getHeight() > bmp.getWidth()) {
                            Bitmap cropped = Bitmap.createBitmap(bmp, 0, ((bmp.getHeight() - bmp.getWidth()) / 2), bmp.getWidth(), bmp.getWidth());
                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), cropped);
                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                            roundedBitmapDrawable.setAntiAlias(true);
                            iv.setImageDrawable(roundedBitmapDrawable);
                            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                iv.setCropToPadding(true);
                        } else {
                            Bitmap cropped = Bitmap.createBitmap(bmp, ((bmp.getWidth() - bmp.getHeight()) / 2), 0, bmp.getHeight(), bmp.getHeight());
                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), cropped);
                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                            roundedBitmapDrawable.setAntiAlias(true);
                            iv.setImageDrawable(roundedBitmapDrawable);
                            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                iv.setCropToPadding(true);
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // filename changes here from the bare video id to a full path, so it can no longer
                // be compared with a row's tag after this point. The PNG is written whether or not
                // a row showed the picture, and write errors are only printed.
                filename = MainActivity.STORAGE_PATH + filename;
                MLog.log("Writing to file path " + filename);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(filename);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // PNG is a lossless format, the compression factor (100) is ignored
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally, so the file is released even when compress
                    // fails.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Draws a Bitmap passed in msg.obj into the view whose id is msg.what. Ids above 8000 are
     * looked up in the whole activity and others in this fragment's view, so 4002 is the third
     * row's image. A null bitmap draws nothing, and a missing view ends in the
     * NullPointerException branch, which only logs the id.
     */
    protected Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            MLog.log("Displaying = " + msg.what);
            try {
                try {
                    Bitmap bmp = (Bitmap) msg.obj;
                    if (bmp != null) {
                        if (msg.what > 8000) {
                            ImageView iv = (ImageView) activity.findViewById(msg.what);
                            MLog.log("Displaying into = " + iv);
                            iv.setImageBitmap(bmp);
                        } else {
                            ImageView iv = (ImageView) v.findViewById(msg.what);
                            MLog.log("Displaying into = " + iv);
                            iv.setImageBitmap(bmp);
                        }
                    } else {
                        ImageView iv = (ImageView) v.findViewById(msg.what);
                    }
                } catch (IllegalStateException e) {

                }
            } catch (NullPointerException e) {
                MLog.log("Null pointer " + msg.what);
            }
        }
    };


    /**
     * Prepares a Looper for the thread that calls run. Looper.prepare throws a RuntimeException if
     * that thread already has one, so run can be called only once per thread.
     */
    @Override
    public void run() {
        Looper.prepare();
    }


    /**
     * Stores the flag passed in through ZCRunnable in RUN_FLAG.
     */
    @Override
    public void setRunFlag(Boolean value) {
        RUN_FLAG = value;
    }
}
