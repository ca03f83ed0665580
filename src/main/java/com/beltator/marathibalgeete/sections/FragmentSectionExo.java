/*
 * Plays one item's audio or video with ExoPlayer inside a fragment, fills a container with that
 * item's title, subtitle and text from the local database, and steps to other items. onCreateView
 * runs initialize, which wires the views, builds a fresh SimpleExoPlayer and calls loadLocal;
 * loadLocal chooses a downloaded file or a remote URL and hands it to preparePlayer. Every change
 * of item goes through playSong, which releases the player and runs initialize again; the end of a
 * track reaches it through onPlayerStateChanged and the REPEAT_FLAG kept on the activity.
 * minimizeScreen and activateFullScreenButton resize the same views for the corner, audio-bar,
 * portrait and landscape modes and record the mode in STATE and the activity's flags. Work done
 * off the main thread, such as view counts, picture loading and timers, reports back through
 * Handlers created together with the fragment.
 */
package com.beltator.marathibalgeete.sections;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathibalgeete.FragmentMeta;
import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;
import com.beltator.marathibalgeete.ZoomImageActivity;
import com.beltator.marathibalgeete.interfaces.ZCFragmentLifecycle;
import com.beltator.marathibalgeete.interfaces.ZCRunnable;
import com.beltator.marathibalgeete.utilities.ImageProcessingFunctions;
import com.beltator.marathibalgeete.utilities.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own Runnable, so any Thread built with this runs run(), and run() picks its
 * job from the thread's name. It is also the player's event listener: preparePlayer registers it,
 * and onPlayerStateChanged drives buffering display, start-up analytics and what plays after a
 * track ends.
 */
public class FragmentSectionExo extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable, ExoPlayer.EventListener
{

    /**
     * Static, so every instance of this fragment shares one meter. The same object goes to the
     * adaptive track selection factory and to both data-source factories, so the throughput
     * measured while loading is what the track selection reads.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * Layout mode as set by the two resizing methods: 0 after leaving landscape fullscreen, 1 on
     * entering fullscreen or when a small or audio player is restored, 2 while minimized to a
     * corner or the audio bar. It starts at 0.
     */
    public int STATE = 0;
    /**
     * Not assigned anywhere in this class; deleteVideoLocalRecord puts it in EXTRA_4 when it
     * matches the download record to delete, so it has to hold that value before a stale download
     * is cleared.
     */
    public String Productitems_idProductitems;
    /**
     * The two flags choose the list used by prev/next, by the end of a track in repeat mode 2, and
     * by the related panel. FROM_SAVED is tested first, so it wins if both are true: saved means
     * finished download records, favourites means the parallel lists below, and neither means the
     * stream and item tables.
     */
    public Boolean FROM_SAVED = false;
    public Boolean FROM_FAVOURITES = false;
    public String downloadedFilePath;
    /**
     * Parallel lists for favourites mode: the same index in each list describes one entry.
     * arrIdStream and arrIdItem hold server ids as strings; loadRelatedFav reads the title,
     * subtitle, local id and video id at that same index, so all six must line up and be set
     * before favourites navigation runs.
     */
    public ArrayList<String> arrIdStream;
    public ArrayList<String> arrItemTitle;
    public ArrayList<String> arrItemSubtitle;
    public ArrayList<String> arrItemVideoId;
    public ArrayList<String> arr_idItem;
    public ArrayList<String> arrIdItem;
    /**
     * Buffering timer for the start-up analytics event: initialize resets the flag and stamps
     * videoTsStart, and the first STATE_READY after that sets the flag, stamps videoTsEnd and logs
     * the difference once per initialize.
     */
    public Boolean FLAG_VIDEO_START;
    public Long videoTsStart;
    public Long videoTsEnd;
    public String videoCaption;
    TextView tvViews;
    ScrollView sv;
    ProgressBar progLoader, progress;
    View viewPlayerCover;
    ImageView butFullscreen;
    ImageView ivBg;
    File inputFile, decryptedFile, encryptedFile;
    ImageButton butPrev, butNext;
    TextView tvClose;
    LinearLayout llPlayerNav;
    LinearLayout llContainer;
    RelativeLayout rlParent;
    LinearLayout llPlayerContainer;
    RelativeLayout rlPlayerViewContainer;
    RelativeLayout rlLoading;
    TextView titleText, butRepeat, butClose;
    Button tvVideoText;
    ArrayList<Long> interPause;
    Thread thPictDownload;
    /**
     * Base for the ids given to related-panel images: a tile at index i gets the id 4000 + i, and
     * that id goes as a string to DownloadImageTask, which finds the image view again by it. For
     * example, index 1 gives 4001.
     */
    int IV_ID_PREFIX = 4000;
    int picIndex = 0;
    int RL_ID_CONT = 6000;
    public String streamName, attachmentUrl, videoUrl, caption, videoId, mediaType;
    public int idStream, idItem;
    public String percentDownload;
    /**
     * Which small layout is active: 0 bottom-right, 1 bottom-left, 2 top-left, 3 top-right, and 4
     * the full-width audio bar. minimizeScreen sets it on every minimize, and the swipe handler
     * reads it to decide where to move next.
     */
    public int positionVideo = 0;
    int progressofvideo = 0;
    static String savedEnryptedfilePath = "",savedDeryptedfilePath="";
    String keysss = "YOUR_KEY_HERE";

    /**
     * Passed unchanged as the zoomable extra whenever a picture is opened in ZoomImageActivity.
     */
    String zoomableStr = "";
    ScrollView svRelated;
    View viewRelated;
    RelativeLayout rlRelatedContainer;
    LinearLayout llRelatedParent;
    LinearLayout llRelatedContainerInside;
    ImageView ivRelatedCover;
    /**
     * Player objects. createPlayer rebuilds splayer on each initialize, while preparePlayer
     * rebuilds uri, dataSourceFactory and videoSource on each prepare. splayer must exist before
     * preparePlayer, onPause, onResume or onDetach touch it.
     */
    private SimpleExoPlayerView simpleExoPlayerView;
    private SimpleExoPlayer splayer;
    private DataSource.Factory dataSourceFactory;
    private Handler mainHandler;
    private Uri uri;
    private TrackSelection.Factory videoTrackSelectionFactory;
    private TrackSelector trackSelector;
    private LoadControl loadControl;
    private MediaSource videoSource;
    private String userAgent;
    /**
     * Touch-down point in x1 and y1, touch-up point in x2 and y2, in the view's pixel coordinates.
     * MIN_DISTANCE is the shortest movement in pixels, along one axis, that counts as a swipe.
     */
    private float x1, x2, y1, y2;
    static final int MIN_DISTANCE = 150;
    /**
     * True while the related panel is expanded by a tap on its cover. The timers that hide the
     * panel check it and leave the panel open while it is true.
     */
    Boolean RELATED = false;
    Thread thGetViews;

    /**
     * Inflates the layout, sets the activity flags for an open player and pauses syncing, then
     * runs initialize. The work is the same for a fresh fragment and for a rebuilt view, because
     * initialize re-reads every view from v.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_section_exo, container, false);
        // Keeps the display awake while the player is on screen; onDetach clears the same flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        simpleExoPlayerView = (SimpleExoPlayerView) v.findViewById(R.id.simpleexoplayerview);
        userAgent = Util.getUserAgent(activity.context, "SimpleDashExoPlayer");
        // The timer fires on its own thread, so it cannot touch views. It only sends an empty
        // message to loaderHandler, which runs on the looper of the thread that built the fragment
        // and hides the activity's loading overlay about half a second after the view is created.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                loaderHandler.sendEmptyMessage(0);
            }
        }, 500);

        // A new player starts in neither big nor small mode; the resizing methods change these
        // flags later.
        activity.IS_PLAYER_OPEN = true;
        activity.IS_PLAYER_BIG = false;
        activity.IS_PLAYER_SMALL = false;

        // Syncing stays off while the player is open. onDetach and stopPlayerAndExit turn it back
        // on.
        activity.app.ENABLE_SYNC = false;
        activity.app.PREVENT_CLOSE_AND_SYNC = true;
        initialize();
        return v;
    }

    /**
     * Builds the whole screen for the current idStream and idItem. The order matters:
     * initUIHandles must run before the listener and format steps because they dereference the
     * view fields, createPlayer must run before attachPlayerView, and loadLocal comes last because
     * it fills llContainer and calls preparePlayer on the new player. playSong calls this again
     * after releasing the old player, so each call makes a new player and new listeners.
     */
    public void initialize()
    {
        FLAG_VIDEO_START = false;
        // Stamped before loadLocal, so the buffering time logged at first STATE_READY also counts
        // the database work and view building done here.
        videoTsStart = System.currentTimeMillis();
        videoTsEnd = 0L;
        storeClassVariables();
        initUIHandles();
        initUIListeners();
        formatUI();
        createPlayer();
        attachPlayerView();
        loadLocal();
        // Both ids go to the activity as strings, for example idStream 12 and idItem 7 become "12"
        // and "7".
        activity.updateShopItemViews("" + idStream, "" + idItem);

        viewPlayerCover.setOnTouchListener(null);
        // Swipes are handled only while the player is small, that is in a corner. In every other
        // mode the listener returns false, so the touch goes on to the view's normal click
        // handling.
        viewPlayerCover.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                MLog.log("On Touch Swipe");
                if (activity.IS_PLAYER_SMALL)
                {
                    // Looks up the player fragment by its tag so that a swipe off-screen removes
                    // that fragment the same way the close button does.
                    FragmentSectionExo fragment = (FragmentSectionExo) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER);

                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            // Only the down point is stored here; the swipe is decided when the
                            // finger lifts.
                            x1 = event.getX();
                            y1 = event.getY();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            x2 = event.getX();
                            y2 = event.getY();

                            // The horizontal test runs before the vertical one, so a diagonal
                            // swipe that passes both thresholds counts as horizontal. For example,
                            // a down at (100,100) and an up at (300,400) give deltaX 200 and
                            // deltaY 300, and this is handled as a left-to-right swipe.
                            float deltaX = x2 - x1;
                            float deltaY = y2 - y1;

                            // The player moves to the corner on the right, or closes if it is
                            // already on the right: bottom-left (1) becomes bottom-right (0),
                            // top-left (2) becomes top-right (3), and positions 0, 3 and any other
                            // value remove the fragment.
                            if (deltaX > MIN_DISTANCE)
                            {
                                MLog.log("l2r swipe");
                                // Left to Right swipe action
                                if (positionVideo == 0)
                                    activity.fragMgr.beginTransaction().remove(fragment).commit();
                                else if (positionVideo == 1)
                                    minimizeScreen(true, 0);
                                else if (positionVideo == 2)
                                    minimizeScreen(true, 3);
                                else
                                    activity.fragMgr.beginTransaction().remove(fragment).commit();
                                return true;
                            }
                            else if (deltaX < -MIN_DISTANCE)
                            {
                                MLog.log("r2l swipe");
                                // Right to left swipe action
                                if (positionVideo == 0)
                                    minimizeScreen(true, 1);
                                else if (positionVideo == 1)
                                    activity.fragMgr.beginTransaction().remove(fragment).commit();
                                else if (positionVideo == 2)
                                    activity.fragMgr.beginTransaction().remove(fragment).commit();
                                else
                                    minimizeScreen(true, 2);
                                return true;
                            }
                            else if (deltaY > MIN_DISTANCE)
                            {
                                MLog.log("t2b swipe");
                                // Top to bottom swipe action
                                if (positionVideo == 0) activity.fragMgr.beginTransaction().remove(fragment).commit();
                                else if (positionVideo == 1) activity.fragMgr.beginTransaction().remove(fragment).commit();
                                else if (positionVideo == 2) minimizeScreen(true, 1);
                                else minimizeScreen(true, 0);
                                return true;
                            }
                            else if (deltaY < -MIN_DISTANCE)
                            {
                                MLog.log("b2t swipe");
                                // Bottom to top swipe action
                                if (positionVideo == 0) minimizeScreen(true, 3);
                                else if (positionVideo == 1) minimizeScreen(true, 2);
                                else if (positionVideo == 2)
                                    activity.fragMgr.beginTransaction().remove(fragment).commit();
                                else activity.fragMgr.beginTransaction().remove(fragment).commit();
                                return true;
                            }
                            // A movement under MIN_DISTANCE on both axes returns false, so a plain
                            // tap still reaches the click listener that minimizeScreen puts on the
                            // cover view, and that listener restores the player.
                            break;
                        }
                    }
                    return false;
                }
                else return false;
            }
        });
        // Hides the overlay that playSong shows, once the new item's views and player are in
        // place.
        activity.rlLoading.setVisibility(View.GONE);
    }

    /**
     * Looks up the stream row by server id, then the item row under it, and builds the detail
     * views and the player source from them. If the stream or the item is not found, or the
     * database is closed, it returns early: nothing is drawn and preparePlayer is not called. When
     * the item is found it also increments the stored view count, logs a select_content event,
     * starts the remote view-count thread, and prepares the player once for each mp4 or mp3
     * attachment.
     */
    public void loadLocal()
    {
        ArrayList<HashMap<String, String>> recordsStream, recordsItems, recordsAttachments;
        HashMap<String, String> mapStream, mapItem;
        String _idStream = null;
        recordsStream = null;
        HashMap<String, String> mapRecordStreamType = new HashMap<>();
        mapRecordStreamType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
        mapRecordStreamType.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idStream));

        // Every query in this class is guarded by a null and open check followed by isAvailale.
        // retrieveId returns the stream's local row id, and that id is the foreign key that item
        // rows point to.
        if (dbC != null && dbC.isOpen())
        {
            dbC.isAvailale();
            _idStream = dbC.retrieveId(mapRecordStreamType);
            recordsStream = dbC.retrieveRecords(mapRecordStreamType);
        }
        if (recordsStream != null && recordsStream.size() != 0)
        {
            mapStream = recordsStream.get(0);
            streamName = mapStream.get(MainActivity.DB_COL_NAME);
            MLog.log("Streamname = " + streamName);
            HashMap<String, String> mapRecordItemType = new HashMap<>();
            mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
            mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
            mapRecordItemType.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idItem));
            recordsItems = null;
            if (dbC != null && dbC.isOpen())
            {
                dbC.isAvailale();
                recordsItems = dbC.retrieveRecords(mapRecordItemType);
            }
            // An item missing from the local database, or a closed database, leaves the screen
            // as a stream that isn't found does.
            if (recordsItems == null || recordsItems.size() == 0)
                return;
            // The old views are cleared only after the item is found, so a failed lookup leaves
            // the previous item's text on screen.
            llContainer.removeAllViews();

            mapItem = recordsItems.get(0);
            String _idItem = mapItem.get(MainActivity.DB_COL_ID);
            String title = mapItem.get(MainActivity.DB_COL_TITLE);
            String subtitle = mapItem.get(MainActivity.DB_COL_SUB);
            String content = mapItem.get(MainActivity.DB_COL_CONTENT);
            String imageUrl = mapItem.get(MainActivity.DB_COL_EXTRA_7);
            String extra1 = mapItem.get(MainActivity.DB_COL_EXTRA_1);
            String extra2 = mapItem.get(MainActivity.DB_COL_EXTRA_2);
            String extra3 = mapItem.get(MainActivity.DB_COL_EXTRA_3);
            String extra5 = mapItem.get(MainActivity.DB_COL_EXTRA_5);
            String extra6 = mapItem.get(MainActivity.DB_COL_EXTRA_6);
            String extra10 = mapItem.get(MainActivity.DB_COL_EXTRA_10);
            String extra4 = mapItem.get(MainActivity.DB_COL_EXTRA_4);
            // The timestamp column must hold a number of milliseconds; an empty or non-numeric
            // value throws NumberFormatException and stops the whole method.
            Long ts = Long.parseLong(mapItem.get(MainActivity.DB_COL_TIMESTAMP));
            Date tsDate = new Date(ts);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
            String datetimeStr = sdf.format(tsDate);

            // EXTRA_1 of the item is kept as videoId; minimizeScreen uses it to name and fetch the
            // artwork for the audio layout.
            videoId = extra1;
            MLog.log("Title = " + title);
            MLog.log("Ad Unit = " + extra10);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Update View Count
            String viewCount = extra3;
            // The view count in EXTRA_3 goes up by one each time the item opens: an empty value
            // becomes "1", and "41" becomes "42". A non-numeric value throws here. The new count
            // is written back by the item's local id.
            if (viewCount.equals(""))
                viewCount = "1";
            else
                viewCount = String.valueOf(Integer.parseInt(viewCount) + 1);

            HashMap<String, String> mapRecordUpdateItemWhere = new HashMap<>();
            mapRecordUpdateItemWhere.put(MainActivity.DB_COL_ID, _idItem);
            HashMap<String, String> mapRecordUpdateItemWhat = new HashMap<>();
            mapRecordUpdateItemWhat.put(MainActivity.DB_COL_EXTRA_3, viewCount);
            if (dbC != null && dbC.isOpen())
            {
                dbC.isAvailale();
                dbC.updateRecord(mapRecordUpdateItemWhat, mapRecordUpdateItemWhere);
            }

            // External resources
            HashMap<String, String> mapRecordUrlType = new HashMap<>();
            mapRecordUrlType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
            mapRecordUrlType.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);

            recordsAttachments = null;
            if (dbC != null && dbC.isOpen())
            {
                dbC.isAvailale();
                recordsAttachments = dbC.retrieveRecords(mapRecordUrlType);
            }
            final int desiredWidth = MainActivity.SCREEN_WIDTH * 3 / 4;
            // Padding is a thirty-second of the screen width, so a 1080 px wide screen gives 1080
            // / 32 = 33 px after integer division.
            final int padding = MainActivity.SCREEN_WIDTH / 32;
            final int width = MainActivity.SCREEN_WIDTH - padding * 2;
            final int height = MainActivity.SCREEN_HEIGHT / 10;
            // Analytics records which item was opened; the name is built as "Home > " plus the
            // stream name and the item title.
            final Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(idItem));
            param.putString(FirebaseAnalytics.Param.ITEM_NAME, "Home > " + streamName + " > " + title);
            param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item");
            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);
            /*******  Title View Start *********/
            LinearLayout llTitle = new LinearLayout(activity.context);

            // A horizontal row holding the title and the close glyph. The weights 5 and 1 give the
            // title five sixths of the row's width.
            LinearLayout.LayoutParams llTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llTitle.setLayoutParams(llTitleParams);
            llTitle.setOrientation(LinearLayout.HORIZONTAL);

            llContainer.addView(llTitle);
            titleText = new TextView(activity.context);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.weight = 5;
            titleText.setLayoutParams(titleParams);
            titleText.setPadding(padding, padding, padding, MainActivity.SPACING * 2);
            titleText.setTextColor(getResources().getColor(R.color.cleanwhite));
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);
            titleText.setText(title);
            titleText.setMaxLines(4);
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            llTitle.addView(titleText);

            tvClose = new TextView(activity.context);
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(0, activity.dpToPixels(30));
            closeParams.weight = 1;
            tvClose.setLayoutParams(closeParams);
            tvClose.setTypeface(activity.tfControls);
            tvClose.setTextColor(getResources().getColor(R.color.cleanwhite));
            tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);
            tvClose.setText(Character.toString(MainActivity.FONT_CHAR_CLOSE));
            tvClose.setGravity(Gravity.CENTER);
            llTitle.addView(tvClose);

            // The close glyph reuses butClose's listener, so both remove the fragment the same
            // way.
            tvClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    butClose.performClick();
                }
            });
            /******* Title View End *********/
            TextView tvSub = new TextView(activity.context);

            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvSub.setLayoutParams(subParams);
            tvSub.setPadding(padding, MainActivity.SPACING, padding, MainActivity.SPACING * 2);
            tvSub.setTextColor(getResources().getColor(R.color.cleanwhite));
            tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE + 2);
            tvSub.setText(subtitle);
            tvSub.setMaxLines(4);
            tvSub.setEllipsize(TextUtils.TruncateAt.END);
            llContainer.addView(tvSub);

            // run() checks the thread name, so the name must be set before start(), or the thread
            // takes the picture-download branch instead of fetching the view count.
            thGetViews = new Thread(this);
            thGetViews.setName(MainActivity.TH_GET_VIEWS);
            thGetViews.start();

            // The body text is shown only when present. Each "<br />" tag from the stored text
            // becomes a line break, since the TextView shows the text as plain text.
            if (content.length() > 0)
            {
                TextView tvContent = new TextView(activity.context);

                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                tvContent.setLayoutParams(contentParams);
                tvContent.setPadding(padding, MainActivity.SPACING, padding, MainActivity.SPACING * 2);
                tvContent.setTextColor(getResources().getColor(R.color.cleanwhite));
                tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE + 2);
                // Other markup in the content stays in the text as it is, because only this one
                // tag is replaced.
                tvContent.setText(content.replace("<br />","\n"));
                tvContent.setEllipsize(TextUtils.TruncateAt.END);

                llContainer.addView(tvContent);
            }
            MLog.log("Attachment Size : " + recordsAttachments.size());
            // Every URL attachment of the item is visited. Only those ending in mp4 or mp3 lead to
            // a player prepare, so one item can prepare the player more than once. Because
            // videoUrl is replaced only while it is empty, later attachments keep the URL chosen
            // for the first one, unless the download branch switches it to a file URI.
            for (int j = 0; j < recordsAttachments.size(); j++)
            {
                mapItem = recordsAttachments.get(j);
                String url = mapItem.get(MainActivity.DB_COL_URL);
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                // The host marker in the stored URL is replaced by SERVER_IP followed by "/v6"; a
                // URL without that marker passes through unchanged.
                String link = url.replace("media.example", MainActivity.SERVER_IP + "/v6");
                // The suffix test is case-sensitive and knows only two spellings per format, so
                // "a.Mp4" is skipped.
                if (link.endsWith("mp4") || link.endsWith("MP4") || link.endsWith("mp3") || link.endsWith("MP3"))
                {
                    // A download record is matched by stream id in EXTRA_2, item id in EXTRA_3,
                    // the attachment's position j in EXTRA_4, and the video record type.
                    HashMap<String, String> mapRecordVideoType = new HashMap<>();
                    mapRecordVideoType.put(MainActivity.DB_COL_EXTRA_2, String.valueOf(idStream));
                    mapRecordVideoType.put(MainActivity.DB_COL_EXTRA_3, String.valueOf(idItem));
                    mapRecordVideoType.put(MainActivity.DB_COL_EXTRA_4, String.valueOf(j));
                    mapRecordVideoType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                    ArrayList<HashMap<String, String>> recordsVideo = null;
                    if (dbC != null && dbC.isOpen())
                    {
                        dbC.isAvailale();
                        recordsVideo = dbC.retrieveRecords(mapRecordVideoType);
                    }
                    MLog.log("Local Records = " + recordsVideo.size());
                    // The path is reset for each attachment. When several records match, the loop
                    // below keeps the percent and path of the last one.
                    downloadedFilePath = "";

                    MLog.log("Attachment Index : " + j + " " + mapItem.get(MainActivity.DB_COL_CAPTION));
                    LinearLayout llButton = new LinearLayout(activity.context);
                    llButton.setOrientation(LinearLayout.HORIZONTAL);

                    llButton.setGravity(Gravity.LEFT);
                    LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llButton.setLayoutParams(llButtonParams);

                    if (recordsVideo.size() > 0)
                    {
                        String storedPercent = null;
                        // Only the last matching record's EXTRA_1 (percent) and EXTRA_5 (path)
                        // survive the loop.
                        for (int k = 0; k < recordsVideo.size(); k++)
                        {
                            HashMap<String, String> mapVideo = recordsVideo.get(k);
                            storedPercent = mapVideo.get(MainActivity.DB_COL_EXTRA_1);
                            downloadedFilePath = mapVideo.get(MainActivity.DB_COL_EXTRA_5);
                        }
                        MLog.log("Is Downloaded : " + storedPercent);
                        int percent_downloaded = 0;
                        // A missing percent is read as 0, and that covers a null value, the text
                        // "null" and blank text. Anything else must parse as an int.
                        if (storedPercent == null || storedPercent.equals("null") || storedPercent.trim().equals(""))
                        {
                            percent_downloaded = 0;
                        }
                        else percent_downloaded = Integer.parseInt(storedPercent);
                        final String local_url = downloadedFilePath;
                        MLog.log("Video URL before process " + videoUrl);
                        final String downloadedVideoPath = MainActivity.STORAGE_PATH;
                        String videoFilePath = "";

                        // The local file name comes from the current videoUrl's suffix, not from
                        // the attachment link. For example, stream 12 and item 7 give STORAGE_PATH
                        // + "12_7_video.mp4" for mp4 or "12_7_audio.mp3" for mp3. videoUrl must be
                        // non-null here; playSong and the related tiles set it before initialize
                        // runs.
                        if (videoUrl.endsWith("mp4") || videoUrl.endsWith("MP4"))
                            videoFilePath = downloadedVideoPath + Integer.toString(idStream) + "_" + idItem + "_video.mp4";
                        else if (videoUrl.endsWith("mp3") || videoUrl.endsWith("MP3"))
                            videoFilePath = downloadedVideoPath + Integer.toString(idStream) + "_" + idItem + "_audio.mp3";
                        // The subtitle path follows the same stream-and-item naming but is not
                        // read in this method.
                        final String srtPath = downloadedVideoPath + Integer.toString(idStream) + "_" + idItem + "_subtitles.srt";
                        MLog.log("Video path : " + videoFilePath);
                        MLog.log("Video URL : " + videoUrl);
                        final String attachmentCaption = mapItem.get(MainActivity.DB_COL_CAPTION);
                        final String percentText = String.valueOf(percent_downloaded);
                        // Three cases by stored percent. 0 streams from videoUrl, or from the link
                        // when videoUrl is empty. 100 plays the local file when it holds 10 bytes
                        // or more; otherwise it streams and drops the stale file and record. 1 to
                        // 99 clears a missing or tiny partial file's record and streams.
                        // percentText comes from String.valueOf(int), so it is never null.
                        if (percentText == null || percentText.equals("") || percentText.equals("0"))
                        {
                            if (videoUrl.length() == 0)
                                videoUrl = link;
                            preparePlayer();
                        }
                        else if (Integer.parseInt(percentText) == 100)
                        {
                            // The record says the download finished, but the file is still
                            // checked, because a record can outlive its file.
                            final File file = new File(videoFilePath);
                            MLog.log("File Path : " + file.getAbsolutePath());
                            MLog.log("File Exists : " + file.exists());
                            if (file.exists())
                            {

                                MLog.log("Local File Exists " + file.length());
                                // A file under 10 bytes is treated as an empty download. The
                                // player is prepared with the remote link, and then the file and
                                // its record are removed so the next open does not trust them.
                                if (file.length() < 10)
                                {
                                    // Solve the situation when file exists and is of 0 kb
                                    if (videoUrl.length() == 0)
                                        videoUrl = link;
                                    preparePlayer();
                                    file.delete();
                                    deleteVideoLocalRecord();
                                }
                                else
                                {
                                    MLog.log("Playing Local");
                                    videoUrl = "file://" + videoFilePath;
                                    preparePlayer();
                                }
                            }
                            else
                            {
                                // Solve the situation when file DOESN'T exists
                                if (videoUrl.length() == 0)
                                    videoUrl = link;
                                preparePlayer();
                                deleteVideoLocalRecord();
                            }
                        }
                        else if (Integer.parseInt(percentText) < 100 && Integer.parseInt(percentText) > 0)
                        {
                            // A partial download is kept when its file exists and holds 10 bytes
                            // or more. Only a missing file or a file under 10 bytes loses its
                            // record, and only the tiny file is deleted. In every case the item is
                            // streamed.
                            final File file = new File(videoFilePath);
                            if (!file.exists())
                                deleteVideoLocalRecord();
                            else if (file.length() < 10)
                            {
                                file.delete();
                                deleteVideoLocalRecord();
                            }
                            // Streaming falls back to the attachment link only when no URL was
                            // given in advance.
                            if (videoUrl.length() == 0)
                                videoUrl = link;
                            preparePlayer();
                        }

                    }
                    else
                    {
                        // No download record exists, so the item is streamed from the given URL,
                        // or from the link when none was given.
                        if (videoUrl.length() == 0)
                            videoUrl = link;
                        preparePlayer();
                    }
                }

            }
        }
    }

    /**
     * Builds a new SimpleExoPlayer with an adaptive track selector fed by the shared bandwidth
     * meter and a default load control. The old player must already be released, which playSong
     * does, because this overwrites splayer.
     */
    public void createPlayer()
    {
        mainHandler = new Handler();
        videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        loadControl = new DefaultLoadControl();
        // The instance is owned by this fragment until onDetach or stopPlayerAndExit releases it.
        splayer = ExoPlayerFactory.newSimpleInstance(activity.context, trackSelector, loadControl);
    }

    /**
     * Must follow createPlayer, so that the view shows the new player and not the one released by
     * playSong.
     */
    public void attachPlayerView()
    {
        //set player to exo player view
        simpleExoPlayerView.setPlayer(splayer);
    }

    /**
     * Turns videoUrl into a media source and starts it. setPlayWhenReady(true) before prepare
     * makes playback begin as soon as enough is buffered. The URL suffix then chooses the layout:
     * mp3 opens the audio bar and sets the audio flags, anything else keeps the video layout.
     */
    public void preparePlayer()
    {
        uriParse();
        dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // ExtractorMediaSource handles progressive files such as mp4 and mp3 through the default
        // extractors. The two nulls leave out an event handler and a listener.
        videoSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        splayer.addListener(this);
        // Autoplay is requested before prepare, so no separate start call is needed once the
        // source is ready.
        splayer.setPlayWhenReady(true);
        splayer.prepare(videoSource);
        if (videoUrl.endsWith("mp3") || videoUrl.endsWith("MP3"))
        {
            if (tvClose != null) tvClose.setVisibility(View.VISIBLE);
            minimizeScreen(true, 4);
            activity.IS_PLAYER_AUDIO = true;
            activity.IS_AUDIO = true;
        }
        else
        {
            if (tvClose != null) tvClose.setVisibility(View.GONE);
            activity.IS_AUDIO = false;
            activity.IS_PLAYER_AUDIO = false;
        }
    }

    public void uriParse()
    {
        MLog.log("Video Url = " + videoUrl);
        uri = Uri.parse(videoUrl);
    }

    /**
     * Returns a new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter)
    {
        // DefaultDataSourceFactory serves file, asset and content URIs itself and passes http and
        // https to the HTTP factory built below, so one factory covers both downloaded files and
        // streams.
        return new DefaultDataSourceFactory(activity.context, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * Returns a new HttpDataSource factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter)
    {
        // Each HTTP request carries the user agent built in onCreateView, and the request reports
        // its transfer to the shared bandwidth meter.
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    /**
     * Only pauses playback; the player is kept, so the position survives until onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        MLog.log("Paused");
        splayer.setPlayWhenReady(false);
    }

    /**
     * Resumes playback on the same player, so returning to the screen continues from where it
     * paused.
     */
    @Override
    public void onResume()
    {
        MLog.log("FROM_INTER : " + activity.FROM_INTER);
        super.onResume();
        MLog.log("Resumed");
        splayer.setPlayWhenReady(true);
    }

    /**
     * Gives each initialize a new, empty interPause list.
     */
    @Override
    public void storeClassVariables()
    {
        interPause = new ArrayList<>();
    }

    /**
     * Every handle comes from the view inflated in onCreateView, so this must run after v is set
     * and before any method that touches these fields.
     */
    @Override
    public void initUIHandles()
    {
        sv = (ScrollView) v.findViewById(R.id.scView);
        progLoader = (ProgressBar) v.findViewById(R.id.loaderPlayer);
        viewPlayerCover = v.findViewById(R.id.viewPlayerCover);
        llPlayerNav = (LinearLayout) v.findViewById(R.id.llPlayerNav);
        llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
        llPlayerContainer = (LinearLayout) v.findViewById(R.id.llPlayerContainer);
        rlPlayerViewContainer = (RelativeLayout) v.findViewById(R.id.rlPlayerViewContainer);
        rlParent = (RelativeLayout) v.findViewById(R.id.rlParent);
        butFullscreen = (ImageView) v.findViewById(R.id.iv_fullscreen);
        butClose = (TextView) v.findViewById(R.id.but_close);
        butRepeat = (TextView) v.findViewById(R.id.but_repeat);
        tvViews = (TextView) v.findViewById(R.id.tv_views);
        butPrev = (ImageButton) v.findViewById(R.id.zc_prev);
        butNext = (ImageButton) v.findViewById(R.id.zc_next);

        svRelated = (ScrollView) v.findViewById(R.id.sv_related);
        viewRelated = v.findViewById(R.id.view_related);
        rlRelatedContainer = (RelativeLayout) v.findViewById(R.id.rl_related_container);
        llRelatedParent = (LinearLayout) v.findViewById(R.id.ll_related_parent);
        llRelatedContainerInside = (LinearLayout) v.findViewById(R.id.ll_related_container_inside);
        ivRelatedCover = (ImageView) v.findViewById(R.id.iv_related_cover);
    }

    /**
     * Created with the fragment, so it runs on that thread's looper. The timers from
     * activateFullScreenButton send to it, which lets them hide the related panel without touching
     * views from the timer thread.
     */
    Handler controllerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            MLog.log("Handler called : " + msg.what);
            llRelatedParent.setVisibility(View.GONE);
        }
    };

    @Override
    public void initUIListeners()
    {
        // The first fullscreen action. minimizeScreen and activateFullScreenButton later replace
        // this listener to match the current mode.
        butFullscreen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activateFullScreenButton(true);
            }
        });

        // Removes whatever fragment holds the player tag. A null result, when nothing holds the
        // tag, leaves the screen as it is. The removal is committed without a back stack entry.
        butClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentSectionExo fragment = (FragmentSectionExo) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER);
                if (fragment != null)
                    activity.fragMgr.beginTransaction().remove(fragment).commit();
            }
        });

        // Cycles the repeat mode stored on the activity, 0 to 1 to 2 and back to 0, and shows the
        // glyph for the new mode. onPlayerStateChanged reads the mode at the end of a track: 0
        // plays the next item of the same stream, 1 replays the item, and 2 goes on across
        // streams.
        butRepeat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Any other stored value matches no branch, so the tap changes nothing.
                if (activity.REPEAT_FLAG == 0)
                {
                    butRepeat.setText(Character.toString(MainActivity.FONT_CHAR_REPEAT_ONE));
                    activity.REPEAT_FLAG = 1;
                }
                else if (activity.REPEAT_FLAG == 1)
                {
                    butRepeat.setText(Character.toString(MainActivity.FONT_CHAR_REPEAT_CANCEL));
                    activity.REPEAT_FLAG = 2;
                }
                else if (activity.REPEAT_FLAG == 2)
                {
                    butRepeat.setText(Character.toString(MainActivity.FONT_CHAR_REPEAT));
                    activity.REPEAT_FLAG = 0;
                }
            }
        });

        // Both buttons follow the same source choice as the end of a track: saved downloads first,
        // then favourites, then the stream tables.
        butPrev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (FROM_SAVED)
                    findPrevOffline();
                else if (FROM_FAVOURITES)
                    findPrevFav();
                else
                    findPrev();
            }
        });
        butNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (FROM_SAVED)
                    findNextOffline();
                else if (FROM_FAVOURITES)
                    findNextFav();
                else
                    findNext();
            }
        });
    }

    /**
     * Deletes the download record for the current stream and item. The record is matched on
     * EXTRA_4 against Productitems_idProductitems, and nothing is deleted when the database is
     * closed.
     */
    void deleteVideoLocalRecord()
    {
        HashMap<String, String> mapRecordVideoDeleteWhere = new HashMap<>();
        mapRecordVideoDeleteWhere.put(MainActivity.DB_COL_EXTRA_2, "" + idStream);
        mapRecordVideoDeleteWhere.put(MainActivity.DB_COL_EXTRA_3, "" + idItem);
        // For the delete to find a record, this value must equal the EXTRA_4 stored on that
        // record.
        mapRecordVideoDeleteWhere.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
        mapRecordVideoDeleteWhere.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
        if (dbC != null && dbC.isOpen())
        {
            dbC.isAvailale();
            dbC.deleteRecord(mapRecordVideoDeleteWhere);
        }
    }

    /**
     * Finds the item after the current one in the stream tables and plays it. The first media
     * row's title becomes mediaType. The scan looks only at streams from index NUM_INIT_STREAMS
     * on, finds the current stream by server id and the current item inside it, and picks the next
     * item. After the last item it moves to a later stream whose name fits mediaType, wrapping to
     * the start of the list after the last stream. If the current stream or item is not found,
     * nothing plays.
     */
    public void findNext()
    {
        HashMap<String, String> mapRecordMediaType = new HashMap<>();
        mapRecordMediaType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MEDIA);
        ArrayList<HashMap<String, String>> recordsMedia = null;
        if (dbC != null && dbC.isOpen())
        {
            dbC.isAvailale();
            recordsMedia = dbC.retrieveRecords(mapRecordMediaType);
        }
        // mediaType is the title of the first media record. The stream choices below use it as a
        // substring of stream names.
        if (recordsMedia.size() != 0)
        {
            HashMap<String, String> mapMedia = recordsMedia.get(0);
            mediaType = mapMedia.get(MainActivity.DB_COL_TITLE);
            HashMap<String, String> mapRecordStreamType = new HashMap<>();
            mapRecordStreamType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
            ArrayList<HashMap<String, String>> recordsStream = null;
            HashMap<String, String> mapStream = null;

            if (dbC.isOpen())
            {
                dbC.isAvailale();
                recordsStream = dbC.retrieveRecords(mapRecordStreamType);
            }

            MLog.log("Next Streams Found : " + recordsStream.size());

            // The first NUM_INIT_STREAMS stream rows take no part in navigation, so with that
            // value at N and N rows or fewer, nothing happens.
            if (recordsStream.size() > MainActivity.NUM_INIT_STREAMS)
            {
                for (int m = MainActivity.NUM_INIT_STREAMS; m < recordsStream.size(); m++)
                {
                    mapStream = recordsStream.get(m);
                    if (String.valueOf(idStream).equals(mapStream.get(MainActivity.DB_COL_SRV_ID)))
                    {
                        String _idStream = mapStream.get(MainActivity.DB_COL_ID);
                        HashMap<String, String> mapRecordItemType = new HashMap<>();
                        mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                        mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                        ArrayList<HashMap<String, String>> recordsItems = null;
                        if (dbC.isOpen())
                        {
                            dbC.isAvailale();
                            recordsItems = dbC.retrieveRecords(mapRecordItemType);
                        }
                        MLog.log("Next RecordItems Size 1 : " + recordsItems.size());
                        // An empty current stream cannot hold the current item, so the method ends
                        // without playing.
                        if (recordsItems.size() != 0)
                        {
                            for (int i = 0; i < recordsItems.size(); i++)
                            {
                                HashMap<String, String> mapItem = recordsItems.get(i);
                                if (String.valueOf(idItem).equals(mapItem.get(MainActivity.DB_COL_SRV_ID)))
                                {
                                    // The current item is the last of its stream, so the next one
                                    // must come from another stream.
                                    if (i == recordsItems.size() - 1)
                                    {
                                        // The current stream is the last row, so the search wraps
                                        // to the first stream from NUM_INIT_STREAMS whose name
                                        // contains mediaType.
                                        if (m == recordsStream.size() - 1)
                                        {
                                            for (int p = MainActivity.NUM_INIT_STREAMS; p < recordsStream.size(); p++)
                                            {
                                                mapStream = recordsStream.get(p);
                                                // The wrap test uses mediaType alone, while the
                                                // forward case below also needs a trailing
                                                // underscore.
                                                if ((mapStream.get(MainActivity.DB_COL_NAME)).contains(mediaType))
                                                {
                                                    _idStream = mapStream.get(MainActivity.DB_COL_ID);
                                                    mapRecordItemType = new HashMap<>();
                                                    mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                                    mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                                    recordsItems = null;
                                                    if (dbC.isOpen())
                                                    {
                                                        dbC.isAvailale();
                                                        recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                                    }
                                                    // The chosen stream is empty, so the streams from
                                                    // NUM_INIT_STREAMS on are tried until one has items.
                                                    if (recordsItems.size() == 0)
                                                    {
                                                        for (int l = MainActivity.NUM_INIT_STREAMS; l < recordsStream.size(); l++)
                                                        {
                                                            mapStream = recordsStream.get(l);
                                                            _idStream = mapStream.get(MainActivity.DB_COL_ID);

                                                            mapRecordItemType = new HashMap<>();
                                                            mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                                            mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                                            recordsItems = null;
                                                            if (dbC.isOpen())
                                                            {
                                                                dbC.isAvailale();
                                                                recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                                            }
                                                            if (recordsItems.size() > 0)
                                                                break;
                                                        }
                                                    }
                                                    MLog.log("Next RecordItems Size 2 : " + recordsItems.size());
                                                    // The first item of the chosen stream is taken.
                                                    // mapStream still points at that stream, so the
                                                    // stream id sent to playSong matches the item.
                                                    mapItem = recordsItems.get(0);
                                                    String tempIdStream = mapStream.get(MainActivity.DB_COL_SRV_ID);
                                                    String tempIdItem = mapItem.get(MainActivity.DB_COL_SRV_ID);
                                                    playSong(tempIdStream, tempIdItem);
                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Forward case: the first later stream whose name
                                            // contains mediaType followed by "_" is chosen. For
                                            // example, with the current stream at N+1 in rows N to
                                            // N+3, rows N+2 and N+3 are tested in order.
                                            for (int p = m + 1; p < recordsStream.size(); p++)
                                            {
                                                mapStream = recordsStream.get(p);
                                                MLog.log("Next StreamName : " + mapStream.get(MainActivity.DB_COL_NAME));
                                                MLog.log("Next Media Type : " + mediaType);
                                                if ((mapStream.get(MainActivity.DB_COL_NAME)).contains(mediaType + "_"))
                                                {
                                                    _idStream = mapStream.get(MainActivity.DB_COL_ID);
                                                    mapRecordItemType = new HashMap<>();
                                                    mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                                    mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                                    recordsItems = null;
                                                    if (dbC.isOpen())
                                                    {
                                                        dbC.isAvailale();
                                                        recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                                    }
                                                    // The chosen stream is empty, so the later streams
                                                    // are tried in order, whatever their names, until
                                                    // one has items. mapStream ends on the stream that
                                                    // was found.
                                                    if (recordsItems.size() == 0)
                                                    {
                                                        for (int l = m + 1; l < recordsStream.size(); l++)
                                                        {
                                                            mapStream = recordsStream.get(l);
                                                            _idStream = mapStream.get(MainActivity.DB_COL_ID);

                                                            mapRecordItemType = new HashMap<>();
                                                            mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                                            mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                                            recordsItems = null;
                                                            if (dbC.isOpen())
                                                            {
                                                                dbC.isAvailale();
                                                                recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                                            }
                                                            if (recordsItems.size() > 0)
                                                                break;
                                                        }
                                                    }
                                                    MLog.log("Next RecordItems Size 3 : " + recordsItems.size());
                                                    // No later stream has items, so the search restarts
                                                    // from NUM_INIT_STREAMS. This makes the move wrap
                                                    // around instead of stopping at the end of the list.
                                                    if (recordsItems.size() == 0)
                                                    {
                                                        for (int l = MainActivity.NUM_INIT_STREAMS; l < recordsStream.size(); l++)
                                                        {
                                                            mapStream = recordsStream.get(l);
                                                            _idStream = mapStream.get(MainActivity.DB_COL_ID);

                                                            mapRecordItemType = new HashMap<>();
                                                            mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                                            mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                                            recordsItems = null;
                                                            if (dbC.isOpen())
                                                            {
                                                                dbC.isAvailale();
                                                                recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                                            }
                                                            if (recordsItems.size() > 0)
                                                                break;
                                                        }
                                                    }
                                                    MLog.log("Next RecordItems Size 3 : " + recordsItems.size());
                                                    // The first item of the stream that was found starts
                                                    // playing. The return right after it ends every
                                                    // scan, because playSong has already replaced
                                                    // idStream and idItem.
                                                    mapItem = recordsItems.get(0);
                                                    String tempIdStream = mapStream.get(MainActivity.DB_COL_SRV_ID);
                                                    String tempIdItem = mapItem.get(MainActivity.DB_COL_SRV_ID);
                                                    playSong(tempIdStream, tempIdItem);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // The ordinary case: the next item in the same stream. For
                                        // example, with items A, B and C and the current item B, C
                                        // plays.
                                        HashMap<String, String> mapNextItem = recordsItems.get(i + 1);
                                        String tempIdStream = mapStream.get(MainActivity.DB_COL_SRV_ID);
                                        String tempIdItem = mapNextItem.get(MainActivity.DB_COL_SRV_ID);

                                        playSong(tempIdStream, tempIdItem);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of findNext going backwards. The current item's predecessor in the same stream plays.
     * From the first item it moves to the last item of an earlier stream whose name contains
     * mediaType, and from the first navigable stream it wraps to the last such stream. If the
     * current stream or item is not found, nothing plays.
     */
    public void findPrev()
    {
        HashMap<String, String> mapRecordMediaType = new HashMap<>();
        mapRecordMediaType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MEDIA);
        ArrayList<HashMap<String, String>> recordsMedia = null;
        if (dbC != null && dbC.isOpen())
        {
            dbC.isAvailale();
            recordsMedia = dbC.retrieveRecords(mapRecordMediaType);
        }
        if (recordsMedia.size() != 0)
        {
            HashMap<String, String> mapMedia = recordsMedia.get(0);
            mediaType = mapMedia.get(MainActivity.DB_COL_TITLE);
            HashMap<String, String> mapRecordStreamType = new HashMap<>();
            mapRecordStreamType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
            ArrayList<HashMap<String, String>> recordsStream = null;
            HashMap<String, String> mapStream = null;

            if (dbC.isOpen())
            {
                dbC.isAvailale();
                recordsStream = dbC.retrieveRecords(mapRecordStreamType);
            }

            MLog.log("Previous Streams Found : " + recordsStream.size());
            if (recordsStream.size() > MainActivity.NUM_INIT_STREAMS)
            {
                for (int m = MainActivity.NUM_INIT_STREAMS; m < recordsStream.size(); m++)
                {
                    mapStream = recordsStream.get(m);
                    if (String.valueOf(idStream).equals(mapStream.get(MainActivity.DB_COL_SRV_ID)))
                    {
                        String _idStream = mapStream.get(MainActivity.DB_COL_ID);
                        HashMap<String, String> mapRecordItemType = new HashMap<>();
                        mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                        mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                        ArrayList<HashMap<String, String>> recordsItems = null;
                        if (dbC.isOpen())
                        {
                            dbC.isAvailale();
                            recordsItems = dbC.retrieveRecords(mapRecordItemType);
                        }
                        MLog.log("Previous RecordItems Size 1 : " + recordsItems.size());
                        if (recordsItems.size() != 0)
                        {
                            for (int i = 0; i < recordsItems.size(); i++)
                            {
                                HashMap<String, String> mapItem = recordsItems.get(i);
                                if (String.valueOf(idItem).equals(mapItem.get(MainActivity.DB_COL_SRV_ID)))
                                {
                                    // The current item is first in its stream, so the previous one
                                    // comes from another stream's end.
                                    if (i == 0)
                                    {

                                        // The current stream is the first navigable row, so the
                                        // search wraps from the end of the list.
                                        if (m == MainActivity.NUM_INIT_STREAMS)
                                        {
                                            // The test p > NUM_INIT_STREAMS leaves out the current
                                            // stream itself. If no other row matches, mapStream is
                                            // still the current stream, and its own last item is
                                            // chosen.
                                            for (int p = recordsStream.size() - 1; p > MainActivity.NUM_INIT_STREAMS; p--)
                                            {
                                                if ((recordsStream.get(p).get(MainActivity.DB_COL_NAME)).contains(mediaType))
                                                {
                                                    mapStream = recordsStream.get(p);
                                                    break;
                                                }
                                            }
                                            _idStream = mapStream.get(MainActivity.DB_COL_ID);
                                            mapRecordItemType = new HashMap<>();
                                            mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                            mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                            recordsItems = null;
                                            if (dbC.isOpen())
                                            {
                                                dbC.isAvailale();
                                                recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                            }
                                            // The chosen stream is empty, so the rows are tried
                                            // from the last one down to NUM_INIT_STREAMS
                                            // inclusive, whatever their names, until one has
                                            // items.
                                            if (recordsItems.size() == 0)
                                            {
                                                for (int l = recordsStream.size() - 1; l > MainActivity.NUM_INIT_STREAMS - 1; l--)
                                                {
                                                    mapStream = recordsStream.get(l);
                                                    _idStream = mapStream.get(MainActivity.DB_COL_ID);

                                                    mapRecordItemType = new HashMap<>();
                                                    mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                                    mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                                    recordsItems = null;
                                                    if (dbC.isOpen())
                                                    {
                                                        dbC.isAvailale();
                                                        recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                                    }
                                                    if (recordsItems.size() > 0)
                                                        break;
                                                }
                                            }
                                            MLog.log("Previous RecordItems Size 2 : " + recordsItems.size());
                                            // Going backwards lands on the last item of the stream
                                            // that was found, not its first.
                                            mapItem = recordsItems.get(recordsItems.size() - 1);
                                            String tempIdStream = mapStream.get(MainActivity.DB_COL_SRV_ID);
                                            String tempIdItem = mapItem.get(MainActivity.DB_COL_SRV_ID);
                                            playSong(tempIdStream, tempIdItem);
                                        }
                                        else
                                        {
                                            // The nearest earlier stream whose name contains
                                            // mediaType is chosen. When none matches, mapStream is
                                            // still the current stream, so the code below picks
                                            // the current stream's last item.
                                            for (int p = m - 1; p >= MainActivity.NUM_INIT_STREAMS; p--)
                                            {
                                                if ((recordsStream.get(p).get(MainActivity.DB_COL_NAME)).contains(mediaType))
                                                {
                                                    mapStream = recordsStream.get(p);
                                                    break;
                                                }
                                            }
                                            _idStream = mapStream.get(MainActivity.DB_COL_ID);
                                            mapRecordItemType = new HashMap<>();
                                            mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                            mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                            recordsItems = null;
                                            if (dbC.isOpen())
                                            {
                                                dbC.isAvailale();
                                                recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                            }
                                            // The chosen stream is empty, so the earlier rows are
                                            // walked down to NUM_INIT_STREAMS until one has items.
                                            if (recordsItems.size() == 0)
                                            {
                                                for (int l = m - 1; l > MainActivity.NUM_INIT_STREAMS - 1; l--)
                                                {
                                                    mapStream = recordsStream.get(l);
                                                    _idStream = mapStream.get(MainActivity.DB_COL_ID);

                                                    mapRecordItemType = new HashMap<>();
                                                    mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                                    mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                                    recordsItems = null;
                                                    if (dbC.isOpen())
                                                    {
                                                        dbC.isAvailale();
                                                        recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                                    }
                                                    if (recordsItems.size() > 0)
                                                        break;
                                                }
                                            }
                                            MLog.log("Previous RecordItems Size 3 : " + recordsItems.size());
                                            // No earlier row has items, so the search wraps from
                                            // the last row down, stopping above NUM_INIT_STREAMS.
                                            if (recordsItems.size() == 0)
                                            {
                                                for (int l = recordsStream.size() - 1; l > MainActivity.NUM_INIT_STREAMS; l--)
                                                {
                                                    mapStream = recordsStream.get(l);
                                                    _idStream = mapStream.get(MainActivity.DB_COL_ID);

                                                    mapRecordItemType = new HashMap<>();
                                                    mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                                    mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                                    recordsItems = null;
                                                    if (dbC.isOpen())
                                                    {
                                                        dbC.isAvailale();
                                                        recordsItems = dbC.retrieveRecords(mapRecordItemType);
                                                    }
                                                    if (recordsItems.size() > 0)
                                                        break;
                                                }
                                            }
                                            MLog.log("Previous RecordItems Size 3 : " + recordsItems.size());
                                            mapItem = recordsItems.get(recordsItems.size() - 1);
                                            String tempIdStream = mapStream.get(MainActivity.DB_COL_SRV_ID);
                                            String tempIdItem = mapItem.get(MainActivity.DB_COL_SRV_ID);
                                            playSong(tempIdStream, tempIdItem);
                                        }
                                    }
                                    else
                                    {
                                        // The ordinary case: the item just before the current one
                                        // in the same stream. For example, with items A, B and C
                                        // and the current item B, A plays.
                                        HashMap<String, String> mapPrevItem = recordsItems.get(i - 1);
                                        String tempIdStream = mapStream.get(MainActivity.DB_COL_SRV_ID);
                                        String tempIdItem = mapPrevItem.get(MainActivity.DB_COL_SRV_ID);
                                        playSong(tempIdStream, tempIdItem);
                                    }
                                    // The return stops the scan at once, because playSong has
                                    // already replaced idStream and idItem and later rows would be
                                    // compared against the new values.
                                    return;
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves within the current stream only: the next item plays, and after the last item the first
     * one plays, so a stream with items A, B and C plays C and then A. A stream with one item
     * replays that item. Nothing plays if the current stream or item is not found among the
     * navigable rows.
     */
    public void repeatNext()
    {
        HashMap<String, String> mapRecordMediaType = new HashMap<>();
        mapRecordMediaType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MEDIA);
        ArrayList<HashMap<String, String>> recordsMedia = null;
        if (dbC != null && dbC.isOpen())
        {
            dbC.isAvailale();
            recordsMedia = dbC.retrieveRecords(mapRecordMediaType);
        }
        if (recordsMedia.size() != 0)
        {
            HashMap<String, String> mapMedia = recordsMedia.get(0);
            mediaType = mapMedia.get(MainActivity.DB_COL_TITLE);
            HashMap<String, String> mapRecordStreamType = new HashMap<>();
            mapRecordStreamType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
            ArrayList<HashMap<String, String>> recordsStream = null;
            HashMap<String, String> mapStream = null;

            if (dbC.isOpen())
            {
                dbC.isAvailale();
                recordsStream = dbC.retrieveRecords(mapRecordStreamType);
            }
            MLog.log("Next Streams Found : " + recordsStream.size());
            if (recordsStream.size() > MainActivity.NUM_INIT_STREAMS)
            {
                for (int m = MainActivity.NUM_INIT_STREAMS; m < recordsStream.size(); m++)
                {
                    mapStream = recordsStream.get(m);
                    if (String.valueOf(idStream).equals(mapStream.get(MainActivity.DB_COL_SRV_ID)))
                    {
                        String _idStream = mapStream.get(MainActivity.DB_COL_ID);
                        HashMap<String, String> mapRecordItemType = new HashMap<>();
                        mapRecordItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                        mapRecordItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                        ArrayList<HashMap<String, String>> recordsItems = null;
                        if (dbC.isOpen())
                        {
                            dbC.isAvailale();
                            recordsItems = dbC.retrieveRecords(mapRecordItemType);
                        }
                        MLog.log("Next RecordItems Size 1 : " + recordsItems.size());
                        if (recordsItems.size() != 0)
                        {
                            for (int i = 0; i < recordsItems.size(); i++)
                            {
                                HashMap<String, String> mapItem = recordsItems.get(i);
                                if (String.valueOf(idItem).equals(mapItem.get(MainActivity.DB_COL_SRV_ID)))
                                {
                                    int nextItemIndex;
                                    // The wrap to index 0 is what keeps repeat mode 0 inside a
                                    // single stream.
                                    if (i == recordsItems.size() - 1)
                                    {
                                        nextItemIndex = 0;
                                    }
                                    else
                                    {
                                        nextItemIndex = (i + 1);
                                    }
                                    HashMap<String, String> mapNextItem = recordsItems.get(nextItemIndex);
                                    String tempIdStream = mapStream.get(MainActivity.DB_COL_SRV_ID);
                                    String tempIdItem = mapNextItem.get(MainActivity.DB_COL_SRV_ID);

                                    // The break ends the item scan after the switch, because
                                    // playSong has changed idItem.
                                    playSong(tempIdStream, tempIdItem);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the player to another item. The ids arrive as strings and must parse as ints. The
     * loading overlay goes up, the URL is taken from the activity when it has one, the old player
     * is released, the screen is rebuilt by initialize, and the related panel is refilled from the
     * source chosen by FROM_SAVED and FROM_FAVOURITES.
     */
    public void playSong(String idStream, String idItem)
    {
        // Shows the overlay that initialize hides at its end, covering the rebuild.
        activity.rlLoading.setVisibility(View.VISIBLE);
        // The new ids must be stored before initialize, because loadLocal and the related loaders
        // read these fields.
        this.idItem = Integer.parseInt(idItem);
        this.idStream = Integer.parseInt(idStream);
        // An empty result leaves videoUrl as the caller set it. The placeholders "temp.mp4" and
        // "temp.mp3" used by the offline and related paths carry only the suffix, which loadLocal
        // uses to choose the _video.mp4 or _audio.mp3 file name, and preparePlayer uses to choose
        // the audio layout.
        String tempUrl = activity.retrieveVideoUrl(idStream, idItem);
        if (!tempUrl.equals(""))
            videoUrl = tempUrl;
        // The old player is released before initialize overwrites splayer with a new one, so it
        // does not keep decoding in the background.
        splayer.release();
        initialize();
        // The panel is refilled after initialize, so it reflects the new idStream and idItem.
        if (!FROM_SAVED && !FROM_FAVOURITES)
            loadRelated();
        else if (FROM_FAVOURITES)
            loadRelatedFav();
        else
            loadRelatedOffline();
    }

    /**
     * Sets the repeat glyph from the activity's stored mode, so a rebuilt screen shows the mode
     * that is in force. Syncing is turned off again on each rebuild.
     */
    @Override
    public void formatUI()
    {
        activity.app.ENABLE_SYNC = false;
        butRepeat.setTypeface(activity.tfControls);
        // A mode outside 0 to 2 leaves the button's text unchanged.
        if (activity.REPEAT_FLAG == 0)
            butRepeat.setText(Character.toString(MainActivity.FONT_CHAR_REPEAT));
        else if (activity.REPEAT_FLAG == 1)
            butRepeat.setText(Character.toString(MainActivity.FONT_CHAR_REPEAT_ONE));
        else if (activity.REPEAT_FLAG == 2)
            butRepeat.setText(Character.toString(MainActivity.FONT_CHAR_REPEAT_CANCEL));

        butClose.setTypeface(activity.tfControls);
        butClose.setText(Character.toString(MainActivity.FONT_CHAR_CLOSE));
    }

    /**
     * Puts the player into a small or restored layout. With value true it shrinks the player:
     * position 4 makes a full-width audio bar above the bottom margin, and positions 0 to 3 make a
     * corner window half the screen wide. With value false it restores the portrait layout: 350 dp
     * container and 300 dp player, and for audio it also loads artwork. Tap and swipe handling are
     * rewired to match each mode.
     */
    public void minimizeScreen(Boolean value, final int position)
    {
        LinearLayout.LayoutParams lParams;
        RelativeLayout.LayoutParams rParams;
        FrameLayout.LayoutParams fParams;

        MLog.log("Minimized = " + value);
        // The method returns without changes when any of the three views is missing, for example
        // before initUIHandles has run.
        if (llPlayerContainer == null || simpleExoPlayerView == null || llPlayerNav == null)
        {
            // Do nothing.
        }
        else
        {
            // The related panel is hidden in every small and restored layout; only fullscreen
            // shows it.
            llRelatedParent.setVisibility(View.GONE);
            if (value)
            {
                // Small mode: the activity sees the player as small, and the swipe handler starts
                // acting on touches.
                STATE = 2;
                activity.IS_PLAYER_BIG = false;
                activity.IS_PLAYER_SMALL = true;
                positionVideo = position;

                // The audio bar spans the full screen width at AUDIO_PLAYER_HEIGHT, converted from
                // dp to pixels, with the controls shown in place of artwork.
                if (position == 4)
                {
                    if (tvClose != null) tvClose.setVisibility(View.VISIBLE);
                    int width = MainActivity.SCREEN_WIDTH;
                    int height = activity.dpToPixels(MainActivity.AUDIO_PLAYER_HEIGHT);
                    // The artwork is cleared so the thin bar shows controls and not a cropped
                    // picture.
                    ImageView ivExo = (ImageView) v.findViewById(R.id.exo_artwork1);
                    if (ivExo != null)
                    {
                        ivExo.setImageDrawable(null);
                    }


                    lParams = (LinearLayout.LayoutParams) rlPlayerViewContainer.getLayoutParams();
                    lParams.height = activity.dpToPixels(MainActivity.AUDIO_PLAYER_HEIGHT);
                    lParams.width = width;
                    lParams.topMargin = 0;
                    rlPlayerViewContainer.setLayoutParams(lParams);

                    llPlayerNav.setVisibility(View.GONE);

                    rParams = (RelativeLayout.LayoutParams) simpleExoPlayerView.getLayoutParams();
                    rParams.height = activity.dpToPixels(MainActivity.AUDIO_PLAYER_HEIGHT);
                    rParams.width = width;
                    simpleExoPlayerView.setLayoutParams(rParams);

                    rParams = (RelativeLayout.LayoutParams) viewPlayerCover.getLayoutParams();
                    rParams.height = activity.dpToPixels(MainActivity.AUDIO_PLAYER_HEIGHT);
                    rParams.width = width;
                    viewPlayerCover.setLayoutParams(rParams);

                    fParams = (FrameLayout.LayoutParams) rlParent.getLayoutParams();
                    fParams.leftMargin = 0;
                    // The bar sits just above the bottom margin. For example, on a 1920 px tall
                    // screen with a 150 px bar and a 100 px margin, the top is at 1920 - 150 - 100
                    // = 1670.
                    fParams.topMargin = MainActivity.SCREEN_HEIGHT - height - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP);
                    fParams.width = width;
                    fParams.height = height;
                    rlParent.setLayoutParams(fParams);

                    // The text area starts right under the bar.
                    rParams = (RelativeLayout.LayoutParams) sv.getLayoutParams();
                    rParams.topMargin = activity.dpToPixels(MainActivity.AUDIO_PLAYER_HEIGHT);
                    sv.setLayoutParams(rParams);

                    if (titleText != null)
                        titleText.setSingleLine();

                    // A timeout of 0 keeps the controls on screen with no auto-hide, so the audio
                    // bar always shows play and seek.
                    simpleExoPlayerView.showController();
                    simpleExoPlayerView.setControllerShowTimeoutMs(0);
                    viewPlayerCover.setVisibility(View.GONE);
                    // The fullscreen button now shows the expand icon, and a tap restores the full
                    // audio layout through minimizeScreen(false, 4).
                    butFullscreen.setImageDrawable(getResources().getDrawable(R.drawable.evp_action_fullscreen));
                    butFullscreen.setOnClickListener(null);
                    butFullscreen.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            minimizeScreen(false, 4);
                        }
                    });
                }
                else
                {
                    // A corner window is always video, so the audio-player flag is cleared.
                    activity.IS_PLAYER_AUDIO = false;
                    rParams = (RelativeLayout.LayoutParams) llPlayerContainer.getLayoutParams();
                    // The window is half the screen wide with a 4:3 height, so a 1080 px wide
                    // screen gives 540 by 405 px.
                    int width = MainActivity.SCREEN_WIDTH / 2;
                    int height = (width * 3) / 4;
                    rParams.height = height;
                    rParams.width = width;
                    llPlayerContainer.setLayoutParams(rParams);
                    llPlayerContainer.setOnClickListener(null);
                    // A tap on the container restores the player. The listener captures this
                    // call's position.
                    llPlayerContainer.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            minimizeScreen(false, position);
                        }
                    });
                    // The corner is set through the parent's margins, and each corner keeps
                    // SPACING dp from the edges, plus the body top or bottom margin vertically.
                    fParams = (FrameLayout.LayoutParams) rlParent.getLayoutParams();
                    if (position == 0)
                    {
                        // Bottom-right: left margin = screen width - window width - spacing. For
                        // example, 1080 - 540 - 24 = 516 px.
                        fParams.leftMargin = MainActivity.SCREEN_WIDTH - width - activity.dpToPixels(MainActivity.SPACING);
                        fParams.topMargin = MainActivity.SCREEN_HEIGHT - height - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP) - activity.dpToPixels(MainActivity.SPACING);
                    }
                    else if (position == 1)
                    {
                        // Bottom-left and top-left use only the spacing as the left margin.
                        fParams.leftMargin = activity.dpToPixels(MainActivity.SPACING);
                        fParams.topMargin = MainActivity.SCREEN_HEIGHT - height - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP) - activity.dpToPixels(MainActivity.SPACING);
                    }
                    else if (position == 2)
                    {
                        fParams.leftMargin = activity.dpToPixels(MainActivity.SPACING);
                        fParams.topMargin = activity.dpToPixels(MainActivity.BODY_TOP_MARGIN_DP) + activity.dpToPixels(MainActivity.SPACING);
                    }
                    else if (position == 3)
                    {
                        fParams.leftMargin = MainActivity.SCREEN_WIDTH - width - activity.dpToPixels(MainActivity.SPACING);
                        fParams.topMargin = activity.dpToPixels(MainActivity.BODY_TOP_MARGIN_DP) + activity.dpToPixels(MainActivity.SPACING);
                    }
                    fParams.width = width;
                    fParams.height = height;
                    rlParent.setLayoutParams(fParams);

                    lParams = (LinearLayout.LayoutParams) rlPlayerViewContainer.getLayoutParams();
                    lParams.height = height;
                    lParams.width = width;
                    // The 40 dp negative top margin pulls the player view up inside the small
                    // window.
                    lParams.topMargin = -activity.dpToPixels(40);
                    rlPlayerViewContainer.setLayoutParams(lParams);

                    rParams = (RelativeLayout.LayoutParams) simpleExoPlayerView.getLayoutParams();
                    rParams.height = height;
                    rParams.width = width;
                    simpleExoPlayerView.hideController();
                    simpleExoPlayerView.setLayoutParams(rParams);
                    // The listener hides the controls each time they appear, so the small window
                    // shows video only and its taps go to the cover view.
                    simpleExoPlayerView.setControllerVisibilityListener(new PlaybackControlView.VisibilityListener()
                    {
                        @Override
                        public void onVisibilityChange(int visibility)
                        {
                            if (visibility == View.VISIBLE)
                                simpleExoPlayerView.hideController();
                        }
                    });
                    // A tap on the cover restores the player with position 0 whatever the corner,
                    // unlike the container listener above, which keeps the real position.
                    viewPlayerCover.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            minimizeScreen(false, 0);
                        }
                    });
                    // INVISIBLE keeps the nav row's space in the layout but hides the buttons. The
                    // cover then takes the touches for the swipe handler set in initialize.
                    llPlayerNav.setVisibility(View.INVISIBLE);
                    viewPlayerCover.setVisibility(View.VISIBLE);

                }
            }
            else
            {
                // Restored mode: the player is neither small nor big, so swipes are ignored again.
                STATE = 1;
                activity.IS_PLAYER_BIG = false;
                activity.IS_PLAYER_SMALL = false;
                if (position == 4)
                {

                    // Logs a level_up event with MEDIA_AUDIO each time the audio bar is opened up.
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.CHARACTER, MainActivity.MEDIA_AUDIO);
                    // User's level
                    params.putLong(FirebaseAnalytics.Param.LEVEL, 1);
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
                    if (tvClose != null) tvClose.setVisibility(View.GONE);
                    // The restored layout uses a 350 dp container and a 300 dp player view, with
                    // the text area starting at 350 dp.
                    rParams = (RelativeLayout.LayoutParams) llPlayerContainer.getLayoutParams();
                    rParams.height = activity.dpToPixels(350);
                    rParams.width = MainActivity.SCREEN_WIDTH;
                    llPlayerContainer.setLayoutParams(rParams);

                    fParams = (FrameLayout.LayoutParams) rlParent.getLayoutParams();
                    fParams.leftMargin = 0;
                    fParams.topMargin = 0;
                    fParams.width = MainActivity.SCREEN_WIDTH;
                    fParams.height = MainActivity.SCREEN_HEIGHT - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP);
                    rlParent.setLayoutParams(fParams);


                    lParams = (LinearLayout.LayoutParams) rlPlayerViewContainer.getLayoutParams();
                    lParams.height = activity.dpToPixels(300);
                    lParams.width = MainActivity.SCREEN_WIDTH;
                    lParams.topMargin = 0;
                    rlPlayerViewContainer.setLayoutParams(lParams);

                    rParams = (RelativeLayout.LayoutParams) simpleExoPlayerView.getLayoutParams();
                    rParams.height = activity.dpToPixels(300);
                    rParams.width = MainActivity.SCREEN_WIDTH;
                    simpleExoPlayerView.setLayoutParams(rParams);

                    butFullscreen.setImageDrawable(getResources().getDrawable(R.drawable.evp_action_fullscreenend));
                    butFullscreen.setOnClickListener(null);
                    butFullscreen.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            MLog.log("Minimize Clicked");
                            minimizeScreen(true, 4);
                        }
                    });
                    // The text area starts below the 350 dp container so the text is not covered.
                    rParams = (RelativeLayout.LayoutParams) sv.getLayoutParams();
                    rParams.topMargin = activity.dpToPixels(350);
                    sv.setLayoutParams(rParams);
                    // Artwork for audio comes from a cached file named videoId + "_0" under
                    // STORAGE_PATH. A file over 10 bytes is decoded in place; a smaller file is
                    // deleted and refetched, and a missing file is fetched by DownloadImageTask
                    // into the artwork view by its id.
                    ImageView ivExo = (ImageView) v.findViewById(R.id.exo_artwork1);
                    if (ivExo != null)
                    {
                        // For example, videoId "abc" gives the cache file STORAGE_PATH + "abc_0".
                        final String pictureFile = videoId + "_" + 0;
                        final String picturePath = MainActivity.STORAGE_PATH + pictureFile;
                        String urlPicture = MainActivity.YOUTUBE_TH_PREFIX + videoId + MainActivity.YOUTUBE_IMG_POSTFIX;
                        final String[] strArr = new String[]{urlPicture, String.valueOf(R.id.exo_artwork1), pictureFile};
                        MLog.log("File path " + picturePath);
                        try
                        {
                            final File file = new File(picturePath);
                            if (file.exists())
                            {
                                MLog.log("File path exists");
                                if (file.length() > 10)
                                {
                                    Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
                                    // A file that fails to decode is deleted so the next open
                                    // refetches it; this time the view is given the null bitmap
                                    // and shows nothing.
                                    if (bmp == null)
                                        file.delete();
                                    ivExo.setImageBitmap(bmp);
                                    ivExo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                        ivExo.setCropToPadding(true);
                                }
                                else
                                {
                                    file.delete();
                                    new DownloadImageTask().execute(strArr);
                                }
                            }
                            else
                            {
                                new DownloadImageTask().execute(strArr);
                            }
                        }
                        catch (OutOfMemoryError ex)
                        {
                            // Do Nothing
                        }
                    }

                    // Restoring shows the nav row again and hides the cover, so taps reach the
                    // player controls.
                    llPlayerNav.setVisibility(View.VISIBLE);
                    viewPlayerCover.setVisibility(View.GONE);
                }
                else
                {
                    // Video restore uses the same 350 dp and 300 dp sizes as the audio branch, and
                    // also zeroes the player's top margin set earlier.
                    rParams = (RelativeLayout.LayoutParams) llPlayerContainer.getLayoutParams();
                    rParams.height = activity.dpToPixels(350);
                    rParams.width = MainActivity.SCREEN_WIDTH;
                    llPlayerContainer.setLayoutParams(rParams);

                    fParams = (FrameLayout.LayoutParams) rlParent.getLayoutParams();
                    fParams.leftMargin = 0;
                    fParams.topMargin = 0;
                    fParams.width = MainActivity.SCREEN_WIDTH;
                    fParams.height = MainActivity.SCREEN_HEIGHT - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP);
                    rlParent.setLayoutParams(fParams);

                    lParams = (LinearLayout.LayoutParams) rlPlayerViewContainer.getLayoutParams();
                    lParams.height = activity.dpToPixels(300);
                    lParams.width = MainActivity.SCREEN_WIDTH;
                    lParams.topMargin = 0;
                    rlPlayerViewContainer.setLayoutParams(lParams);

                    rParams = (RelativeLayout.LayoutParams) simpleExoPlayerView.getLayoutParams();
                    rParams.height = activity.dpToPixels(300);
                    rParams.width = MainActivity.SCREEN_WIDTH;
                    rParams.topMargin = 0;
                    simpleExoPlayerView.setLayoutParams(rParams);
                    // Removes the small-mode listener that kept hiding the controls, so they
                    // behave normally again.
                    simpleExoPlayerView.setControllerVisibilityListener(null);
                    simpleExoPlayerView.setOnClickListener(null);
                    llPlayerNav.setVisibility(View.VISIBLE);
                    viewPlayerCover.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the related panel for saved downloads. It lists every video record whose URL ends in
     * mp4, whatever its percent, finds the current item in that list, and shows a tile for the
     * entries on each side of it. A tap on a tile plays that entry. Entries whose stream or item
     * row is missing are skipped.
     */
    public void loadRelatedOffline()
    {
        if (llRelatedContainerInside != null)
        {
            MLog.log("Load Related Offline Called");
            ArrayList<HashMap<String, String>> recordsVideo = null;
            // Only the record type is matched, so unfinished downloads appear here too, unlike
            // findNextOffline, which also requires EXTRA_1 to be "100".
            HashMap<String, String> mapRecordType = new HashMap<>();
            mapRecordType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
            if (dbC != null && dbC.isOpen())
            {
                dbC.isAvailale();
                recordsVideo = dbC.retrieveRecords(mapRecordType);
            }
            HashMap<String, String> mapStream = null;
            ArrayList<HashMap<String, String>> arrDownloads = new ArrayList<>();
            // Keep only the mp4 records
            for (int i = 0; i < recordsVideo.size(); i++)
            {
                // The URL is lowercased before the test, so "A.MP4" counts as mp4.
                if ((recordsVideo.get(i).get(MainActivity.DB_COL_URL)).toLowerCase().endsWith("mp4"))
                {
                    arrDownloads.add(recordsVideo.get(i));
                }
            }
            int Index = 0;
            MLog.log("Related IdStream : " + idStream + " idItem : " + idItem);
            // When the current item is not in the list, Index stays 0, and only the entry at
            // position 1 gets a tile.
            for (int i = 0; i < arrDownloads.size(); i++)
            {
                MLog.log("Related Search idStream : " + (arrDownloads.get(i).get(MainActivity.DB_COL_EXTRA_2)) + " idItem : " + (arrDownloads.get(i).get(MainActivity.DB_COL_EXTRA_3)) + " Index : " + i);
                if ((arrDownloads.get(i).get(MainActivity.DB_COL_EXTRA_2)).equals("" + idStream))
                {
                    MLog.log("Related IdStream Matched : ");
                    if ((arrDownloads.get(i).get(MainActivity.DB_COL_EXTRA_3)).equals("" + idItem))
                    {
                        Index = i;
                    }

                }
            }
            llRelatedContainerInside.removeAllViews();
            MLog.log("Related Offline Videos Found : " + arrDownloads.size() + " Index : " + Index);

            // Show the entries just before and just after the current one
            for (int i = (Index - 1); i < (Index + 2); i += 2)
            {

                // Positions outside the list are skipped. For example, with 5 entries, Index 0
                // shows only entry 1, Index 4 shows only entry 3, and Index 2 shows entries 1 and
                // 3.
                if ((i < 0) || (i >= arrDownloads.size()))
                {
                    continue;
                }
                mapStream = arrDownloads.get(i);
                // The stream and item ids are stored as text in EXTRA_2 and EXTRA_3 and must parse
                // as ints.
                final int idStreamTemp = Integer.parseInt(mapStream.get(MainActivity.DB_COL_EXTRA_2));
                final int idItemTemp = Integer.parseInt(mapStream.get(MainActivity.DB_COL_EXTRA_3));
                // The title comes from the item row, which is found through its stream's local id,
                // so a download whose stream or item is gone is skipped.
                HashMap<String, String> mapRecordStreamType = new HashMap<>();
                mapRecordStreamType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
                mapRecordStreamType.put(MainActivity.DB_COL_SRV_ID, idStreamTemp + "");
                ArrayList<HashMap<String, String>> recordsStream = null;
                if (dbC != null && dbC.isOpen())
                {
                    dbC.isAvailale();
                    recordsStream = dbC.retrieveRecords(mapRecordStreamType);
                }

                if (recordsStream == null || recordsStream.size() == 0)
                {
                    continue;
                }
                mapStream = recordsStream.get(0);
                String _idStream = mapStream.get(MainActivity.DB_COL_ID);
                HashMap<String, String> mapRecordRelatedItemType = new HashMap<>();
                mapRecordRelatedItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                mapRecordRelatedItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                mapRecordRelatedItemType.put(MainActivity.DB_COL_SRV_ID, idItemTemp + "");
                ArrayList<HashMap<String, String>> recordsItems = null;
                if (dbC != null && dbC.isOpen())
                {
                    dbC.isAvailale();
                    recordsItems = dbC.retrieveRecords(mapRecordRelatedItemType);
                }
                if (recordsItems == null || recordsItems.size() == 0)
                {
                    continue;
                }
                HashMap<String, String> mapItem = recordsItems.get(0);
                String title = mapItem.get(MainActivity.DB_COL_TITLE);
                String subTitle = mapItem.get(MainActivity.DB_COL_SUB);
                String videoStrId = mapItem.get(MainActivity.DB_COL_EXTRA_1);
                MLog.log("Title = " + title);

                RelativeLayout rlContainer = new RelativeLayout(activity.context);

                LinearLayout.LayoutParams rlContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.related_height));

                rlContainerParams.setMargins(0, 0, 0, activity.dpToPixels(MainActivity.SPACING / 2));
                rlContainer.setLayoutParams(rlContainerParams);
                llRelatedContainerInside.addView(rlContainer);

                ImageView ivItem = new ImageView(activity.context);
                RelativeLayout.LayoutParams ivItemParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ivItemParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                ivItem.setLayoutParams(ivItemParams);
                ivItem.setPadding(2, 2, 2, 2);
                ivItem.setBackgroundColor(getResources().getColor(R.color.white));
                ivItem.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image id uses the list position, so Index 3 gives the ids 4002 and 4004.
                // DownloadImageTask uses the same id to find the image.
                ivItem.setId(IV_ID_PREFIX + i);
                ivItem.setCropToPadding(true);
                rlContainer.addView(ivItem);
                ImageView ivCover = new ImageView(activity.context);
                ivCover.setLayoutParams(ivItemParams);
                ivCover.setImageDrawable(getResources().getDrawable(R.drawable.title_gradient));
                ivCover.setPadding(2, 2, 2, 2);
                ivCover.setCropToPadding(true);
                rlContainer.addView(ivCover);
                TextView tvItem = new TextView(activity.context);

                RelativeLayout.LayoutParams tvItemParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvItemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                tvItemParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                tvItemParams.setMargins(activity.dpToPixels(MainActivity.SPACING / 2), 0, activity.dpToPixels(MainActivity.SPACING / 2), activity.dpToPixels(MainActivity.SPACING / 2));
                tvItem.setLayoutParams(tvItemParams);
                tvItem.setTextColor(getResources().getColor(R.color.white));
                tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                // English shows the title; every other language shows the subtitle.
                if (activity.selectedLanguage.equals(MainActivity.LANG_ENG))
                    tvItem.setText(title);
                else
                    tvItem.setText(subTitle);
                tvItem.setEllipsize(TextUtils.TruncateAt.END);
                tvItem.setLines(2);
                rlContainer.addView(tvItem);

                // The cached picture is named after the item's video id with "_0" added, the same
                // naming the audio artwork uses.
                final String pictureFile = videoStrId + "_" + 0;
                final String picturePath = MainActivity.STORAGE_PATH + pictureFile;
                String urlPicture = MainActivity.YOUTUBE_TH_PREFIX + videoStrId + MainActivity.YOUTUBE_IMG_POSTFIX;
                final String[] strArr = new String[]{urlPicture, String.valueOf(IV_ID_PREFIX + i), pictureFile};
                MLog.log("File path " + picturePath);
                try
                {
                    final File file = new File(picturePath);
                    if (file.exists())
                    {
                        MLog.log("File path exists");
                        if (file.length() > 10)
                        {
                            Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
                            if (bmp == null)
                                file.delete();
                            ivItem.setImageBitmap(bmp);
                            ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                ivItem.setCropToPadding(true);
                        }
                    }
                    // The download is started even after a local decode, so the tile is repainted
                    // from the network when the fetch succeeds.
                    new DownloadImageTask().execute(strArr);
                }
                catch (OutOfMemoryError ex)
                {

                }
                rlContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // performClick runs whatever listener viewRelated has at that moment; in
                        // fullscreen with the panel expanded, that listener collapses the panel
                        // before the switch.
                        viewRelated.performClick();
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "");
                        // Get Firebase Analytics object
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, params);
                        MLog.log("Related Idstream = " + idStreamTemp);
                        MLog.log("Related Iditem = " + idItemTemp);
                        // The placeholder carries only the video suffix, so loadLocal looks for
                        // the _video.mp4 file of the chosen item.
                        videoUrl = "temp.mp4";
                        playSong(String.valueOf(idStreamTemp), String.valueOf(idItemTemp));

                    }
                });
            }

        }

    }

    public void loadRelated()
    {
        if (llRelatedContainerInside != null)
        {
            ArrayList<HashMap<String, String>> recordsStreams = null;
            HashMap<String, String> mapRecordRelatedStreamType = new HashMap<>();
            mapRecordRelatedStreamType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
            // The query matches both record type and the current server id, so only the current
            // stream's rows are candidates.
            mapRecordRelatedStreamType.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idStream));
            if (dbC != null && dbC.isOpen())
            {
                dbC.isAvailale();
                recordsStreams = dbC.retrieveRecords(mapRecordRelatedStreamType);
            }
            if (recordsStreams != null)
            {
                HashMap<String, String> mapStream = null;
                ArrayList<HashMap<String, String>> arrStreams = new ArrayList<>();
                // Keep only the video streams
                for (int i = 0; i < recordsStreams.size(); i++)
                {
                    // Only stream names containing "video_", compared in lowercase, can supply
                    // related items.
                    if ((recordsStreams.get(i).get(MainActivity.DB_COL_NAME)).toLowerCase().contains("video_"))
                    {
                        arrStreams.add(recordsStreams.get(i));
                    }
                }
                llRelatedContainerInside.removeAllViews();
                if (arrStreams.size() > 0)
                {
                    // NUM_RELATED draws are made with replacement, so the same stream or item can
                    // appear twice, and a draw that lands on a stream with one item adds no tile.
                    for (int i = 0; i < MainActivity.NUM_RELATED; i++)
                    {
                        int lastIndex = arrStreams.size() - 1;
                        Random r = new Random();
                        // nextInt(lastIndex + 1) gives 0 to size - 1, so any kept stream can be
                        // drawn.
                        int Index = r.nextInt(lastIndex + 1);
                        mapStream = arrStreams.get(Index);
                        // streamName is overwritten with the drawn stream's name.
                        streamName = mapStream.get(MainActivity.DB_COL_NAME);
                        MLog.log("Streamname = " + streamName);
                        final int idStreamTemp = Integer.parseInt(mapStream.get(MainActivity.DB_COL_SRV_ID));
                        String _idStream = mapStream.get(MainActivity.DB_COL_ID);
                        HashMap<String, String> mapRecordRelatedItemType = new HashMap<>();
                        mapRecordRelatedItemType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                        mapRecordRelatedItemType.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                        ArrayList<HashMap<String, String>> recordsItems = null;
                        if (dbC != null && dbC.isOpen())
                        {
                            dbC.isAvailale();
                            recordsItems = dbC.retrieveRecords(mapRecordRelatedItemType);
                        }
                        // A stream needs at least two items to give a tile, so streams with a
                        // single item give nothing.
                        if (recordsItems != null && recordsItems.size() > 1)
                        {
                            int min = 0;
                            int max = recordsItems.size() - 1;

                            Random r1 = new Random();
                            // For 5 items, max is 4 and nextInt(5) gives an index from 0 to 4; the
                            // current item can be drawn too.
                            int randomIndex = r1.nextInt(max - min + 1) + min;
                            HashMap<String, String> mapItem = recordsItems.get(randomIndex);
                            final int idItemTemp = Integer.parseInt(mapItem.get(MainActivity.DB_COL_SRV_ID));
                            String title = mapItem.get(MainActivity.DB_COL_TITLE);
                            String subTitle = mapItem.get(MainActivity.DB_COL_SUB);
                            String videoStrId = mapItem.get(MainActivity.DB_COL_EXTRA_1);
                            MLog.log("Title = " + title);

                            RelativeLayout rlContainer = new RelativeLayout(activity.context);

                            LinearLayout.LayoutParams rlContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    (int) getResources().getDimension(R.dimen.related_height));

                            rlContainerParams.setMargins(0, 0, 0, activity.dpToPixels(MainActivity.SPACING / 2));
                            rlContainer.setLayoutParams(rlContainerParams);
                            llRelatedContainerInside.addView(rlContainer);

                            ImageView ivItem = new ImageView(activity.context);
                            RelativeLayout.LayoutParams ivItemParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            ivItemParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            ivItem.setLayoutParams(ivItemParams);
                            ivItem.setPadding(2, 2, 2, 2);
                            ivItem.setBackgroundColor(getResources().getColor(R.color.white));
                            ivItem.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                            ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // The loop counter, not a list position, sets the id here, so tile ids
                            // run from 4000 to 4000 + NUM_RELATED - 1.
                            ivItem.setId(IV_ID_PREFIX + i);
                            ivItem.setCropToPadding(true);
                            rlContainer.addView(ivItem);
                            ImageView ivCover = new ImageView(activity.context);
                            ivCover.setLayoutParams(ivItemParams);
                            ivCover.setImageDrawable(getResources().getDrawable(R.drawable.title_gradient));
                            ivCover.setPadding(2, 2, 2, 2);
                            ivCover.setCropToPadding(true);
                            rlContainer.addView(ivCover);
                            TextView tvItem = new TextView(activity.context);

                            RelativeLayout.LayoutParams tvItemParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvItemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            tvItemParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            tvItemParams.setMargins(activity.dpToPixels(MainActivity.SPACING / 2), 0, activity.dpToPixels(MainActivity.SPACING / 2), activity.dpToPixels(MainActivity.SPACING / 2));
                            tvItem.setLayoutParams(tvItemParams);
                            tvItem.setTextColor(getResources().getColor(R.color.white));
                            tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                            if (activity.selectedLanguage.equals(MainActivity.LANG_ENG))
                                tvItem.setText(title);
                            else
                                tvItem.setText(subTitle);
                            tvItem.setEllipsize(TextUtils.TruncateAt.END);
                            tvItem.setLines(2);
                            rlContainer.addView(tvItem);

                            // This cache file is named by the bare video id, with no "_0", and
                            // built from YOUTUBE_TH_POSTFIX, so it is a different file from the
                            // one the offline and favourites panels use.
                            final String pictureFile = videoStrId;
                            final String picturePath = MainActivity.STORAGE_PATH + pictureFile;
                            String urlPicture = MainActivity.YOUTUBE_TH_PREFIX + videoStrId + MainActivity.YOUTUBE_TH_POSTFIX;
                            final String[] strArr = new String[]{urlPicture, String.valueOf(IV_ID_PREFIX + i), pictureFile};
                            MLog.log("File path " + picturePath);
                            try
                            {
                                final File file = new File(picturePath);
                                // Unlike the offline and favourites panels, the picture is fetched
                                // only when the cache file is missing or holds 10 bytes or less.
                                if (file.exists())
                                {
                                    MLog.log("File path exists");
                                    if (file.length() > 10)
                                    {
                                        Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
                                        if (bmp == null)
                                            file.delete();
                                        ivItem.setImageBitmap(bmp);
                                        ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                            ivItem.setCropToPadding(true);
                                    }
                                    else
                                    {
                                        file.delete();
                                        new DownloadImageTask().execute(strArr);
                                    }
                                }
                                else
                                {
                                    new DownloadImageTask().execute(strArr);
                                }
                            }
                            catch (OutOfMemoryError ex)
                            {

                            }
                            // A tap sets no placeholder URL, so loadLocal uses what playSong gets
                            // from retrieveVideoUrl.
                            rlContainer.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    viewRelated.performClick();
                                    Bundle params = new Bundle();
                                    params.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "");
                                    // Get Firebase Analytics object
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, params);
                                    MLog.log("Related Idstream = " + idStreamTemp);
                                    MLog.log("Related Iditem = " + idItemTemp);
                                    playSong(String.valueOf(idStreamTemp), String.valueOf(idItemTemp));
                                }
                            });
                        }
                    }
                }

            }

        }
    }

    /**
     * Plays the next finished download of the same media kind, wrapping from the last to the
     * first. Only records with EXTRA_1 equal to "100" are read, and the activity's IS_AUDIO flag
     * keeps only mp3 or only mp4. The current item is located by its stream and item ids; when it
     * is missing, Index stays 0 and the entry at position 1 plays.
     */
    public void findNextOffline()
    {
        HashMap<String, String> mapRecordType = new HashMap<>();
        mapRecordType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
        // "100" matches finished downloads only, so partial ones are never chosen here.
        mapRecordType.put(MainActivity.DB_COL_EXTRA_1, String.valueOf(100));
        ArrayList<HashMap<String, String>> recordsVideo = null;
        if (dbC != null && dbC.isOpen())
        {
            dbC.isAvailale();
            recordsVideo = dbC.retrieveRecords(mapRecordType);
        }
        ArrayList<HashMap<String, String>> arrDownloads = new ArrayList<>();
        // Keep only the downloaded files of the current media type
        for (int i = 0; i < recordsVideo.size(); i++)
        {
            // The media kind follows the item now playing, so audio steps through audio and video
            // through video.
            if (activity.IS_AUDIO)
            {
                if ((recordsVideo.get(i).get(MainActivity.DB_COL_URL)).toLowerCase().endsWith("mp3"))
                {
                    arrDownloads.add(recordsVideo.get(i));
                }
            }
            else
            {
                if ((recordsVideo.get(i).get(MainActivity.DB_COL_URL)).toLowerCase().endsWith("mp4"))
                {
                    arrDownloads.add(recordsVideo.get(i));
                }
            }
        }
        HashMap<String, String> mapDownload;
        int Index = 0;

        // When several records share the ids, the last one found sets Index.
        for (int i = 0; i < arrDownloads.size(); i++)
        {
            if ((arrDownloads.get(i).get(MainActivity.DB_COL_EXTRA_2)).equals("" + idStream))
            {
                if ((arrDownloads.get(i).get(MainActivity.DB_COL_EXTRA_3)).equals("" + idItem))
                {
                    Index = i;
                }

            }
        }

        MLog.log("Offline Index : " + Index + " Offline Stream Size : " + arrDownloads.size());
        // For example, with 4 entries and Index 3, entry 0 plays; with Index 1, entry 2 plays.
        if (Index == arrDownloads.size() - 1)
            mapDownload = arrDownloads.get(0);
        else mapDownload = arrDownloads.get(Index + 1);
        int idStreamTemp;
        int idItemTemp;
        idStreamTemp = Integer.parseInt(mapDownload.get(MainActivity.DB_COL_EXTRA_2));
        idItemTemp = Integer.parseInt(mapDownload.get(MainActivity.DB_COL_EXTRA_3));
        // The placeholder keeps the media kind, so loadLocal builds the _audio.mp3 or _video.mp4
        // file name that this download uses.
        if (activity.IS_AUDIO)
            videoUrl = "temp.mp3";
        else
            videoUrl = "temp.mp4";
        playSong(String.valueOf(idStreamTemp), String.valueOf(idItemTemp));
    }

    /**
     * Mirror of findNextOffline: it plays the previous finished download of the same kind, and
     * from the first entry it wraps to the last.
     */
    public void findPrevOffline()
    {
        HashMap<String, String> mapRecordType = new HashMap<>();
        mapRecordType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
        mapRecordType.put(MainActivity.DB_COL_EXTRA_1, String.valueOf(100));
        ArrayList<HashMap<String, String>> recordsVideo = null;
        if (dbC != null && dbC.isOpen())
        {
            dbC.isAvailale();
            recordsVideo = dbC.retrieveRecords(mapRecordType);
        }
        ArrayList<HashMap<String, String>> arrDownloads = new ArrayList<>();
        // Keep only the downloaded files of the current media type
        for (int i = 0; i < recordsVideo.size(); i++)
        {
            if (activity.IS_AUDIO)
            {
                if ((recordsVideo.get(i).get(MainActivity.DB_COL_URL)).toLowerCase().endsWith("mp3"))
                {
                    arrDownloads.add(recordsVideo.get(i));
                }
            }
            else
            {
                if ((recordsVideo.get(i).get(MainActivity.DB_COL_URL)).toLowerCase().endsWith("mp4"))
                {
                    arrDownloads.add(recordsVideo.get(i));
                }
            }
        }
        HashMap<String, String> mapDownload;
        int Index = 0;
        for (int i = 0; i < arrDownloads.size(); i++)
        {
            if ((arrDownloads.get(i).get(MainActivity.DB_COL_EXTRA_2)).equals("" + idStream))
            {
                if ((arrDownloads.get(i).get(MainActivity.DB_COL_EXTRA_3)).equals("" + idItem))
                {
                    Index = i;
                }

            }
        }

        // For example, with 4 entries, Index 0 picks entry 3 and Index 2 picks entry 1.
        if (Index == 0)
            mapDownload = arrDownloads.get(arrDownloads.size() - 1);
        else mapDownload = arrDownloads.get(Index - 1);

        int idStreamTemp = Integer.parseInt(mapDownload.get(MainActivity.DB_COL_EXTRA_2));
        int idItemTemp = Integer.parseInt(mapDownload.get(MainActivity.DB_COL_EXTRA_3));
        if (activity.IS_AUDIO)
            videoUrl = "temp.mp3";
        else
            videoUrl = "temp.mp4";
        playSong(String.valueOf(idStreamTemp), String.valueOf(idItemTemp));
    }

    /**
     * Plays the favourite after the current one, and after the last favourite the first. The
     * current entry must match both item and stream at the same index; if no entry matches,
     * nothing plays.
     */
    public void findNextFav()
    {
        MLog.log("Find Next Fav Called");
        // Empty lists end the method, so there is no index to wrap to.
        if (arrIdStream.size() <= 0 || arrIdItem.size() <= 0)
            return;
        String tempIdStream, tempIdItem;
        MLog.log("Fav arrIdStreams size : " + arrIdStream.size() + " arrIdItem size : " + arrIdItem.size());
        for (int i = 0; i < arrIdItem.size(); i++)
        {
            // Both ids must match at the same index, because one item id can appear under
            // different streams.
            if (arrIdItem.get(i).equals(String.valueOf(idItem)) &&
                    arrIdStream.get(i).equals(String.valueOf(idStream)))
            {
                MLog.log("Fav Item Found : " + i);
                // For example, with 3 favourites and the current entry at 2, entry 0 plays; with
                // the current entry at 0, entry 1 plays.
                if (i != arrIdItem.size() - 1)
                {
                    tempIdStream = arrIdStream.get(i + 1);
                    tempIdItem = arrIdItem.get(i + 1);
                    playSong(tempIdStream, tempIdItem);
                    break;
                }
                else
                {
                    tempIdStream = arrIdStream.get(0);
                    tempIdItem = arrIdItem.get(0);
                    playSong(tempIdStream, tempIdItem);
                    break;
                }
            }
        }
    }

    /**
     * Mirror of findNextFav: the previous favourite plays, and from the first entry it wraps to
     * the last. Nothing plays when the current pair is not found.
     */
    public void findPrevFav()
    {
        if (arrIdStream.size() <= 0 || arrIdItem.size() <= 0)
            return;
        String tempIdStream, tempIdItem;
        for (int i = 0; i < arrIdItem.size(); i++)
        {
            if (arrIdItem.get(i).equals(String.valueOf(idItem)) &&
                    arrIdStream.get(i).equals(String.valueOf(idStream)))
            {
                // For example, with 3 favourites and the current entry at 0, entry 2 plays; with
                // the current entry at 2, entry 1 plays.
                if (i != 0)
                {
                    tempIdStream = arrIdStream.get(i - 1);
                    tempIdItem = arrIdItem.get(i - 1);
                    playSong(tempIdStream, tempIdItem);
                    break;
                }
                else
                {
                    tempIdStream = arrIdStream.get(arrIdStream.size() - 1);
                    tempIdItem = arrIdItem.get(arrIdItem.size() - 1);
                    playSong(tempIdStream, tempIdItem);
                    break;
                }
            }
        }
    }

    /**
     * Builds the related panel from the favourites lists, without the database: a tile for the
     * entries on each side of the current one. When the current pair is not found, Index stays 0
     * and only entry 1 is shown.
     */
    public void loadRelatedFav()
    {
        if (llRelatedContainerInside != null)
        {
            MLog.log("Load Related Fav Called");

            int Index = 0;
            MLog.log("Related IdStream : " + idStream + " idItem : " + idItem);
            // Stream matches without an item match only log; Index moves only when both ids match.
            for (int i = 0; i < arrIdStream.size(); i++)
                if ((arrIdStream.get(i)).equals("" + idStream))
                {
                    MLog.log("Related IdStream Matched : ");
                    if ((arrIdItem.get(i)).equals("" + idItem))
                    {
                        Index = i;
                    }

                }
            llRelatedContainerInside.removeAllViews();
            MLog.log("Related Offline Videos Found : " + arrIdItem.size() + " Index : " + Index);

            // Show the entries just before and just after the current one
            for (int i = (Index - 1); i < (Index + 2); i += 2)
            {

                // Bounds are checked against arrIdStream only, so the other five lists must be at
                // least as long.
                if ((i < 0) || (i >= arrIdStream.size()))
                {
                    continue;
                }

                // These ids are kept as strings and passed to playSong unchanged, which parses
                // them.
                final String idStreamTemp = arrIdStream.get(i);
                final String idItemTemp = arrIdItem.get(i);

                String _idItem = arr_idItem.get(i);
                // Title, subtitle and video id come from the lists at the same index, not from the
                // database.
                String title = arrItemTitle.get(i);
                String subTitle = arrItemSubtitle.get(i);
                String videoStrId = arrItemVideoId.get(i);
                MLog.log("Title = " + title);

                RelativeLayout rlContainer = new RelativeLayout(activity.context);

                LinearLayout.LayoutParams rlContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.related_height));

                rlContainerParams.setMargins(0, 0, 0, activity.dpToPixels(MainActivity.SPACING / 2));
                rlContainer.setLayoutParams(rlContainerParams);
                llRelatedContainerInside.addView(rlContainer);

                ImageView ivItem = new ImageView(activity.context);
                RelativeLayout.LayoutParams ivItemParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ivItemParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                ivItem.setLayoutParams(ivItemParams);
                ivItem.setPadding(2, 2, 2, 2);
                ivItem.setBackgroundColor(getResources().getColor(R.color.white));
                ivItem.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // As in the offline panel, the id comes from the list position, for example 4002
                // and 4004 around Index 3.
                ivItem.setId(IV_ID_PREFIX + i);
                ivItem.setCropToPadding(true);
                rlContainer.addView(ivItem);
                ImageView ivCover = new ImageView(activity.context);
                ivCover.setLayoutParams(ivItemParams);
                ivCover.setImageDrawable(getResources().getDrawable(R.drawable.title_gradient));
                ivCover.setPadding(2, 2, 2, 2);
                ivCover.setCropToPadding(true);
                rlContainer.addView(ivCover);
                TextView tvItem = new TextView(activity.context);

                RelativeLayout.LayoutParams tvItemParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvItemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                tvItemParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                tvItemParams.setMargins(activity.dpToPixels(MainActivity.SPACING / 2), 0, activity.dpToPixels(MainActivity.SPACING / 2), activity.dpToPixels(MainActivity.SPACING / 2));
                tvItem.setLayoutParams(tvItemParams);
                tvItem.setTextColor(getResources().getColor(R.color.white));
                tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                if (activity.selectedLanguage.equals(MainActivity.LANG_ENG))
                    tvItem.setText(title);
                else
                    tvItem.setText(subTitle);
                tvItem.setEllipsize(TextUtils.TruncateAt.END);
                tvItem.setLines(2);
                rlContainer.addView(tvItem);

                final String pictureFile = videoStrId + "_" + 0;
                final String picturePath = MainActivity.STORAGE_PATH + pictureFile;
                String urlPicture = MainActivity.YOUTUBE_TH_PREFIX + videoStrId + MainActivity.YOUTUBE_IMG_POSTFIX;
                final String[] strArr = new String[]{urlPicture, String.valueOf(IV_ID_PREFIX + i), pictureFile};
                MLog.log("File path " + picturePath);
                try
                {
                    final File file = new File(picturePath);
                    if (file.exists())
                    {
                        MLog.log("File path exists");
                        if (file.length() > 10)
                        {
                            Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
                            if (bmp == null)
                                file.delete();
                            ivItem.setImageBitmap(bmp);
                            ivItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                ivItem.setCropToPadding(true);
                        }
                    }
                    // The fetch runs whether or not the cache file was decoded, so a successful
                    // download replaces the tile image.
                    new DownloadImageTask().execute(strArr);
                }
                catch (OutOfMemoryError ex)
                {

                }
                rlContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        viewRelated.performClick();
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "");
                        // Get Firebase Analytics object
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, params);
                        MLog.log("Related Idstream = " + idStreamTemp);
                        MLog.log("Related Iditem = " + idItemTemp);
                        // The "temp.mp4" placeholder makes loadLocal treat the entry as video.
                        videoUrl = "temp.mp4";
                        playSong(idStreamTemp, idItemTemp);
                    }
                });
            }

        }
    }

    /**
     * Switches between landscape fullscreen and portrait. With true it logs a level_up event with
     * MEDIA_VIDEO, refills and shows the related panel, rotates to landscape and makes the player
     * fill the rotated screen. With false it hides the panel, rotates back and restores the 350 dp
     * and 300 dp portrait sizes. Each branch sets the fullscreen button to call the other.
     */
    public void activateFullScreenButton(Boolean value)
    {
        RelativeLayout.LayoutParams rParams;
        LinearLayout.LayoutParams lParams;
        FrameLayout.LayoutParams fParams;
        if (value)
        {

            // Each entry into fullscreen logs a level_up event with MEDIA_VIDEO.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CHARACTER, MainActivity.MEDIA_VIDEO);
            // User's level
            params.putLong(FirebaseAnalytics.Param.LEVEL, 1);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
            STATE = 1;
            activity.IS_PLAYER_BIG = true;
            activity.IS_PLAYER_SMALL = false;
            // The panel is refilled on each entry, from the same source that prev and next use.
            if (!FROM_SAVED && !FROM_FAVOURITES)
                loadRelated();
            else if (FROM_FAVOURITES)
                loadRelatedFav();
            else
                loadRelatedOffline();

            // Landscape is forced here; the layout below swaps the screen dimensions to match it.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // The panel is shown on entry and a timer asks controllerHandler to hide it after 2000
            // ms, unless the user has expanded it by then.
            if (llRelatedParent != null)
            {
                llRelatedParent.setVisibility(View.VISIBLE);
                Timer timer = new Timer();
                // The timer thread only sends a message; the hide itself runs on the handler's
                // looper.
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if (!RELATED)
                            controllerHandler.sendEmptyMessage(0);
                    }
                }, 2000);

            }
            if (ivRelatedCover != null)
            {
                ivRelatedCover.setVisibility(View.VISIBLE);
            }

            lParams = (LinearLayout.LayoutParams) viewRelated.getLayoutParams();
            // Collapsed width: the screen height, used as the landscape width, minus the
            // related_position dimension. The expanded state further down uses related_width
            // instead.
            lParams.width = MainActivity.SCREEN_HEIGHT - (int) getResources().getDimension(R.dimen.related_position);
            viewRelated.setLayoutParams(lParams);

            // Collapsed, the strip takes no clicks, so taps pass to the player until the cover
            // expands the panel.
            viewRelated.setOnClickListener(null);
            viewRelated.setClickable(false);
            viewRelated.setFocusable(false);
            // Every time the controls appear in fullscreen, the related panel appears too. It hides
            // again after the controller's own timeout unless RELATED is set. Leaving fullscreen
            // removes this listener.
            simpleExoPlayerView.setControllerVisibilityListener(
                    new PlaybackControlView.VisibilityListener()
                    {
                        @Override
                        public void onVisibilityChange(int visibility)
                        {
                            MLog.log("Visible = 0 Invisible = 4 GONE = 8");
                            MLog.log("Visibility = " + visibility);
                            MLog.log("Visibility RELATED = " + RELATED);
                            if (visibility == View.VISIBLE)
                            {
                                llRelatedParent.setVisibility(View.VISIBLE);
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (!RELATED)
                                            controllerHandler.sendEmptyMessage(0);
                                    }
                                }, simpleExoPlayerView.getControllerShowTimeoutMs());

                            }
                        }
                    }
            );

            // A tap on the cover expands the panel: RELATED stops the timers from hiding it, the
            // strip is resized to related_width and shaded, and it becomes clickable. A tap on the
            // strip collapses the panel again.
            ivRelatedCover.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MLog.log("Scroll View Clicked");
                    // Set before the panel changes, so a timer firing now no longer hides it.
                    RELATED = true;
                    ivRelatedCover.setVisibility(View.GONE);
                    LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) viewRelated.getLayoutParams();
                    lParams.width = MainActivity.SCREEN_HEIGHT - (int) getResources().getDimension(R.dimen.related_width);
                    viewRelated.setLayoutParams(lParams);

                    viewRelated.setClickable(true);
                    viewRelated.setFocusable(true);
                    viewRelated.setBackgroundColor(getResources().getColor(R.color.shadow));
                    viewRelated.setOnClickListener(null);
                    // Collapsing undoes each change made on expansion and also hides the controls,
                    // so the video is uncovered at once.
                    viewRelated.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                            RELATED = false;
                            ivRelatedCover.setVisibility(View.VISIBLE);
                            llRelatedParent.setVisibility(View.GONE);
                            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) viewRelated.getLayoutParams();
                            lParams.width = MainActivity.SCREEN_HEIGHT - (int) getResources().getDimension(R.dimen.related_position);
                            viewRelated.setLayoutParams(lParams);

                            viewRelated.setBackgroundColor(getResources().getColor(R.color.transparent));
                            viewRelated.setClickable(false);
                            viewRelated.setFocusable(false);
                            // The controls are hidden here, so the visibility listener does not
                            // reopen the panel until they are shown again.
                            simpleExoPlayerView.hideController();
                        }
                    });

                }
            });
            // Fullscreen size: the width is SCREEN_HEIGHT and the height is SCREEN_WIDTH less the
            // bottom margin, matching the landscape orientation requested above.
            fParams = (FrameLayout.LayoutParams) rlParent.getLayoutParams();
            fParams.width = MainActivity.SCREEN_HEIGHT;
            fParams.height = MainActivity.SCREEN_WIDTH - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP);
            rlParent.setLayoutParams(fParams);
            rlParent.setClickable(true);
            // The container's height is left unchanged here; only its width is set to the
            // landscape width.
            rParams = (RelativeLayout.LayoutParams) llPlayerContainer.getLayoutParams();
            rParams.width = MainActivity.SCREEN_HEIGHT;
            llPlayerContainer.setLayoutParams(rParams);

            lParams = (LinearLayout.LayoutParams) rlPlayerViewContainer.getLayoutParams();
            lParams.height = MainActivity.SCREEN_WIDTH - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP);
            lParams.width = MainActivity.SCREEN_HEIGHT;
            rlPlayerViewContainer.setLayoutParams(lParams);

            rParams = (RelativeLayout.LayoutParams) simpleExoPlayerView.getLayoutParams();
            rParams.height = MainActivity.SCREEN_WIDTH - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP);
            rParams.width = MainActivity.SCREEN_HEIGHT;
            simpleExoPlayerView.setLayoutParams(rParams);
            // The button shows the exit icon while in fullscreen, and a tap returns to portrait
            // through the false branch.
            butFullscreen.setImageDrawable(getResources().getDrawable(R.drawable.evp_action_fullscreenend));
            butFullscreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
            butFullscreen.setOnClickListener(null);
            butFullscreen.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activateFullScreenButton(false);
                }
            });
            // The nav row is hidden in fullscreen so the video fills the screen.
            llPlayerNav.setVisibility(View.GONE);
        }
        else
        {
            // Leaving fullscreen: STATE 0 and neither big nor small, so swipes stay off.
            STATE = 0;
            activity.IS_PLAYER_BIG = false;
            activity.IS_PLAYER_SMALL = false;
            if (llRelatedParent != null) llRelatedParent.setVisibility(View.GONE);
            // Removing the listener stops the panel from reappearing with the controls in
            // portrait.
            simpleExoPlayerView.setControllerVisibilityListener(null);
            // Portrait is forced back; the sizes below use SCREEN_WIDTH as the width again.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            fParams = (FrameLayout.LayoutParams) rlParent.getLayoutParams();
            fParams.width = MainActivity.SCREEN_WIDTH;
            fParams.height = MainActivity.SCREEN_HEIGHT - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP);
            rlParent.setLayoutParams(fParams);
            rlParent.setClickable(true);
            // The portrait sizes are the same 350 dp container and 300 dp player used by
            // minimizeScreen's restore branch.
            rParams = (RelativeLayout.LayoutParams) llPlayerContainer.getLayoutParams();
            rParams.height = activity.dpToPixels(350);
            rParams.width = MainActivity.SCREEN_WIDTH;
            llPlayerContainer.setLayoutParams(rParams);

            lParams = (LinearLayout.LayoutParams) rlPlayerViewContainer.getLayoutParams();
            lParams.height = activity.dpToPixels(300);
            lParams.width = MainActivity.SCREEN_WIDTH;
            rlPlayerViewContainer.setLayoutParams(lParams);

            rParams = (RelativeLayout.LayoutParams) simpleExoPlayerView.getLayoutParams();
            rParams.height = activity.dpToPixels(300);
            rParams.width = MainActivity.SCREEN_WIDTH;

            simpleExoPlayerView.setLayoutParams(rParams);
            butFullscreen.setImageDrawable(getResources().getDrawable(R.drawable.evp_action_fullscreen));
            butFullscreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
            butFullscreen.setOnClickListener(null);
            butFullscreen.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activateFullScreenButton(true);
                }
            });

            llPlayerNav.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Final cleanup when the fragment leaves the activity: it marks the return from the player,
     * lets the screen sleep again, releases the player, clears the playback flags and turns
     * syncing back on. The release comes after super.onDetach, so the player is still valid
     * through the superclass's callback.
     */
    @Override
    public void onDetach()
    {
        activity.BACK_FROM_PLAYER = true;
        // Pairs with the keep-screen-on flag set in onCreateView.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDetach();
        // The player must be released here because each instance holds decoders and network
        // connections of its own.
        splayer.release();
        simpleExoPlayerView.removeAllViews();
        activity.IS_LIST = false;
        activity.IS_AUDIO = false;
        activity.IS_PLAYING = false;
        activity.app.ENABLE_SYNC = true;
        activity.app.PREVENT_CLOSE_AND_SYNC = false;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    /**
     * Does the same player cleanup as onDetach, but leaves the fragment attached and the screen-on
     * flag set, so the caller handles removing the fragment.
     */
    public void stopPlayerAndExit()
    {
        activity.BACK_FROM_PLAYER = true;
        splayer.release();
        simpleExoPlayerView.removeAllViews();
        activity.IS_LIST = false;
        activity.IS_AUDIO = false;
        activity.IS_PLAYING = false;
        activity.app.ENABLE_SYNC = true;
        activity.app.PREVENT_CLOSE_AND_SYNC = false;
    }

    /**
     * Runs on the looper of the thread that built the fragment. It clears the activity's
     * progress-click flag and hides its loading overlay when the start-up timer fires.
     */
    Handler loaderHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            activity.IS_CLICKED_PROGRESS = false;
            activity.rlLoading.setVisibility(View.GONE);
        }
    };

    /**
     * Receives pictures from the download branch of run(). what holds the id of the target image
     * view, and -1 means no target, so the message is ignored. Each picture is first written to a
     * single temp file under STORAGE_PATH, which the zoom view later opens; then the image view
     * shows the bitmap, or the cover drawable when it is null.
     */
    protected Handler threadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what != -1)
            {
                final Bitmap bmp = (Bitmap) msg.obj;
                // The same path is used for every message, so each delivery replaces the previous
                // file.
                final String filePath = MainActivity.STORAGE_PATH + "/tempimg";
                // Save File
                final File file = new File(filePath);
                if (file.exists())
                    file.delete();
                // Writing the file before the click listeners are set means a tap can already find
                // it. A null bitmap makes compress throw inside this try; the stream is still
                // closed, the catch absorbs that and the cover drawable is shown instead.
                try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath()))
                {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Load Image
                if (bmp != null)
                {
                    // A missing view id makes iv null, so the id in the thread name must belong to
                    // a view in this layout.
                    ImageView iv = (ImageView) v.findViewById(msg.what);
                    iv.setImageBitmap(bmp);
                    iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            activity.app.ISGOINGOUTOFAPP = true;
                            Intent i = new Intent(activity, ZoomImageActivity.class);
                            i.putExtra(ZoomImageActivity.IMAGE_INTENT_KEY, filePath);
                            i.putExtra(ZoomImageActivity.IMAGE_INTENT_TRYOUT, false);
                            i.putExtra(ZoomImageActivity.IMAGE_INTENT_ZOOMABLE, zoomableStr);
                            startActivity(i);
                        }
                    });
                }
                else
                {

                    // The cover drawable is shown when the picture failed to load, and the zoom
                    // tap still opens whatever the temp file holds.
                    ImageView iv = (ImageView) v.findViewById(msg.what);
                    try
                    {
                        // getResources throws IllegalStateException when the fragment is no longer
                        // attached; the catch below lets a late message pass without a crash.
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                        iv.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                activity.app.ISGOINGOUTOFAPP = true;
                                Intent i = new Intent(activity, ZoomImageActivity.class);
                                i.putExtra(ZoomImageActivity.IMAGE_INTENT_KEY, filePath);
                                i.putExtra(ZoomImageActivity.IMAGE_INTENT_TRYOUT, false);
                                i.putExtra(ZoomImageActivity.IMAGE_INTENT_ZOOMABLE, zoomableStr);
                                startActivity(i);
                            }
                        });
                    }
                    catch (IllegalStateException ex)
                    {

                    }
                }
                if (rlLoading != null)
                    rlLoading.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Passed to ImageProcessingFunctions in run() so download progress can reach the progress bar
     * on the fragment's looper; what carries the progress value.
     */
    Handler handlerProgress = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                // A late message after detach is caught here instead of crashing.
                progress.setProgress(msg.what);
                MLog.log("Progress = " + msg.what);
            }
            catch (IllegalStateException ex)
            {
                // Do nothing
            }
        }
    };

    /**
     * Shows the view count sent by the view-count thread. Text containing "null" is treated as 0,
     * a count of 0 leaves the label unchanged, and quotes are stripped, so "\"125\"" becomes "125
     * views".
     */
    Handler viewHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            String views = (String) msg.obj;
            MLog.log("Views = " + views);
            // Any value containing "null", for example "null" itself, counts as no views.
            if (views.contains("null")) views = "0";
            // tvViews may be null if the view is gone, so the label is only set when it exists.
            if (tvViews != null && !views.equals("0"))
                tvViews.setText(views.replace("\"", "") + " views");
        }
    };

    @Override
    public void setRunFlag(Boolean value)
    {

    }

    /**
     * Worker thread body, chosen by the thread name. TH_GET_VIEWS posts the current ids to the
     * view-count API and passes the value to viewHandler. Any other name is read as "file;viewId":
     * the picture is loaded from UPLOADS with progress, sent to threadHandler, and saved under
     * STORAGE_PATH.
     */
    @Override
    public void run()
    {
        Looper.prepare();
        String tName = Thread.currentThread().getName();
        // Only the thread started from loadLocal has this name.
        if (tName.equals(MainActivity.TH_GET_VIEWS))
        {
            HttpResponse response = null;

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 6000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 6000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(MainActivity.API_GET_ITEM_VIEWS);
            // The ids are read from the fields when the thread runs, so a quick item change can
            // send the newer ids. For idStream 12 and idItem 7 the body is [{"idProject": "<PID>",
            // "idStream": "12", "idItem": "7"}].
            String jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idStream\": \"" + idStream + "\", \"idItem\": \"" + idItem + "\"}]";

            List<NameValuePair> nameValuePairs = new ArrayList<>(1);
            // The server receives the JSON as one form field named params, form-url-encoded.
            nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
            MLog.log("Stream API=" + jsonStr);
            String responseString = null;
            try
            {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Both connect and read time out after 6 seconds. Any failure is caught below,
                // leaves responseString null, and no count is shown.
                response = httpclient.execute(httppost);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
                MLog.log("Views = " + responseString);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            // The connection manager is shut down on both success and failure, since this client
            // is made fresh for each call.
            httpclient.getConnectionManager().shutdown();
            // A reply other than JSON with result equal to "success" is dropped, and a JSON parse
            // error only prints a stack trace.
            if (responseString != null)
            {
                JSONObject jsonObj = null;
                try
                {
                    jsonObj = new JSONObject(responseString);
                    // A reply missing the result key throws JSONException, which the catch below
                    // handles the same way as a parse error.
                    if ((jsonObj.getString("result")).equals("success"))
                    {
                        String views = jsonObj.getString("value");
                        Message m = new Message();
                        m.obj = views;
                        viewHandler.sendMessage(m);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // For example, a name "pic.png;4001" gives the file pic.png and the target view id
            // 4001.
            String[] strArr = tName.split(";");
            // The file part is put after UPLOADS and a slash to form the download URL.
            final String url = MainActivity.UPLOADS + "/" + strArr[0];
            // The decode runs on this worker thread and posts progress through handlerProgress
            // while the stream is read.
            final Bitmap bmp = new ImageProcessingFunctions(activity.context, handlerProgress).decodeSampledBitmapFromStreamWithProgress(url, MainActivity.IMG_DETAIL_MAX_SIZE, MainActivity.IMG_DETAIL_MAX_SIZE);
            // Send Data to Main Thread
            if (strArr.length > 1)
            {
                // The id part must parse as an int, or the thread stops here with
                // NumberFormatException before anything is saved.
                int id = Integer.parseInt(strArr[1]);
                Message m = new Message();
                m.obj = bmp;
                m.what = id;
                MLog.log("Sending message to " + id);
                threadHandler.sendMessage(m);
            }
            else
            {
                // A name without an id part sends what -1, which threadHandler ignores.
                Message m = new Message();
                m.what = -1;
                MLog.log("Sending message to -1");
                threadHandler.sendMessage(m);
            }
            // The picture is cached under its own file name beside the shared temp file that
            // threadHandler writes.
            final String filePath = MainActivity.STORAGE_PATH + "/" + strArr[0];
            final File file = new File(filePath);
            if (file.exists())
                file.delete();
            try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath()))
            {
                // PNG is lossless and ignores the quality value. A null bitmap throws inside the
                // try, the stream is still closed, and the catch leaves an empty file behind.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Timeline changes are only logged.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest)
    {
        MLog.log("Visibility Timeline Changed");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
    {

    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {

    }

    /**
     * Reacts to playback states. The first READY after initialize logs a view_item event with the
     * buffering time in whole seconds. BUFFERING shows the loader and READY hides it. ENDED picks
     * what plays next from the repeat mode: 2 goes on through the active list, 1 replays, 0 moves
     * within the stream.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        MLog.log("player state " + playbackState);
        // READY can be reached many times, after seeks and rebuffers, so the flag below keeps the
        // analytics to once per initialize.
        if (ExoPlayer.STATE_READY == playbackState)
        {
            if (!FLAG_VIDEO_START)
            {
                FLAG_VIDEO_START = true;
                videoTsEnd = System.currentTimeMillis();
                // Integer division drops the fraction: 2500 ms gives 2, and under one second gives
                // 0.
                Long bufferingTime = (videoTsEnd - videoTsStart) / 1000;
                MLog.log("Buffering Time : " + bufferingTime);

                Bundle params = new Bundle();
                if (activity.IS_AUDIO)
                {
                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, MainActivity.MEDIA_AUDIO);
                }
                else
                {
                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, MainActivity.MEDIA_VIDEO);
                }
                params.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + idItem);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "");
                params.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(bufferingTime + ""));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
            }
            // The loader is hidden on every READY, including after later rebuffering.
            progLoader.setVisibility(View.GONE);
        }
        else if (ExoPlayer.STATE_BUFFERING == playbackState)
        {
            // Shown on every rebuffer, not only at start.
            progLoader.setVisibility(View.VISIBLE);
        }
        else if (ExoPlayer.STATE_ENDED == playbackState)
        {
            // Mode 2 moves on with the same source choice as the next button.
            if (activity.REPEAT_FLAG == 2)
            {
                if (this.FROM_SAVED)
                    findNextOffline();
                else if (this.FROM_FAVOURITES)
                    findNextFav();
                else findNext();
            }
            else if (activity.REPEAT_FLAG == 1)
            {
                // Replays by rebuilding the player through playSong, not by seeking to 0, so the
                // view count and analytics run again.
                playSong(String.valueOf(this.idStream), String.valueOf(this.idItem));
            }
            else if (activity.REPEAT_FLAG == 0)
            {
                // Mode 0 stays inside the current stream and wraps from its last item to its
                // first.
                repeatNext();
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {

    }

    @Override
    public void onPositionDiscontinuity()
    {

    }

    /**
     * Fetches a thumbnail off the main thread and sets it on the image view whose id is passed in.
     * The three parameters are the URL, the view id as a string, and a file name. Any other count,
     * or an OutOfMemoryError while decoding, returns null, and the view keeps its current image.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap>
    {
        String url, filename;
        int id;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            Bitmap bitmap = null;
            // Exactly three parameters are needed; the view id must parse as an int or the task
            // fails in the background.
            if (params != null && params.length == 3)
            {
                url = params[0];
                filename = params[2];
                id = Integer.parseInt(params[1]);

                try
                {
                    // The bitmap is decoded from the URL, scaled to at most IMG_TH_MAX_SIZE on
                    // each side.
                    bitmap = new ImageProcessingFunctions().decodeSampledBitmapFromStream(params[0], MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
                }
                catch (OutOfMemoryError e)
                {
                    // Do nothing
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);
            // A null result leaves the placeholder or cached image in place.
            if (result != null)
            {
                // The view is looked up again when the task finishes. If the panel was rebuilt
                // without that id, iv is null and nothing changes.
                ImageView iv = (ImageView) v.findViewById(this.id);
                if (iv != null)
                {
                    iv.setImageBitmap(result);
                    // Audio artwork is fitted whole inside the view, while video tiles are cropped
                    // to fill theirs.
                    if (activity.IS_AUDIO)
                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    else
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        iv.setCropToPadding(true);
                }
            }
        }

    }
}
