/*
 * Shows search results for a text query. onCreateView starts prepareQuery, which builds a JSON
 * request and starts a worker thread whose body is this fragment's run(). run() posts the request
 * and hands the response text to queryHandler. queryHandler parses it and builds one clickable row
 * per found item. Each row gets its media URL from local database records and has favourite and
 * download buttons. Failed requests are retried through prepareQuery until the activity-wide retry
 * counter reaches its maximum, after which the activity is told to close the search.
 */
package com.beltator.marathibalgeete.sections;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathibalgeete.FragmentMeta;
import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;
import com.beltator.marathibalgeete.interfaces.ZCFragmentLifecycle;
import com.beltator.marathibalgeete.interfaces.ZCRunnable;
import com.beltator.marathibalgeete.loading.ThreadStreams;
import com.beltator.marathibalgeete.utilities.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the Runnable passed to new Thread(this). Every search attempt therefore
 * runs this class's run() on a fresh thread, and the attempts share the fields below with the UI
 * thread.
 */
public class FragmentSectionsSearched extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable {

    /**
     * Holds every result row, the trailing spacer and the "No Items Found" label. It is emptied
     * only when a response reports success, so a failed or non-success response leaves earlier
     * rows in place.
     */
    LinearLayout llContainer;
    ScrollView sc;

    public int FILTER = 0;
    /**
     * Must be set before onCreateView runs, because the header text, the analytics event and the
     * query are all built from it. The default empty string is sent as an empty search.
     */
    public String searchString = "";
    public String ID = "";
    /**
     * Tag put in front of each worker thread's name. run() only performs a request when the part
     * of the name before the first ';' equals this tag.
     */
    String TH_SEARCHED = "search";
    /**
     * Replaced on every attempt. A retry assigns a new thread here while the failed one is still
     * finishing its run().
     */
    Thread thQuery;
    Thread thPictDownload;
    Boolean RUN_FLAG = false;

    int offset = 0;

    ArrayList<HashMap<String, String>> recordsBannerItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_section_searched, container, false);

        // Switches the shared header to back-button mode and hides the search bar. onDetach undoes
        // the header change with setHeadMenu.
        activity.lastCreatedActivity = MainActivity.SCREEN_SECTION_CATEGORIES;
        activity.setHeadBack();
        activity.llSearch.setVisibility(View.GONE);
        activity.tvHeadTitle.setText("Search Results - '" + searchString + "'");

        // Resets the activity-wide attempt counter, so each newly created results screen gets the
        // full number of retries.
        MainActivity.SEARCH_RETRY_COUNT = 0;

        storeClassVariables();
        initUIHandles();
        initUIListeners();
        formatUI();
        // Set to 1 while a search is showing. queryHandler changes it to 2 when a successful
        // response contains no items.
        activity.searchFlag = 1;

        // Logs the opening of the results screen under a breadcrumb-style item name built from the
        // search text.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Home > Search >" + searchString);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "search");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        offset = 0;
        // prepareQuery returns as soon as the worker thread starts, so the view is returned before
        // any results exist. Rows are added to llContainer later, when queryHandler receives the
        // response.
        try {
            prepareQuery();
        } catch (IllegalStateException e) {
        }


        return v;
    }

    /**
     * Restores the header menu that onCreateView replaced with the back header.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity.setHeadMenu();
    }

    /**
     * Starts one search attempt, or gives up once the activity-wide counter has reached
     * SEARCH_RETRY_MAX. It is called from onCreateView on the UI thread and again from run() on
     * the failing worker thread.
     */
    void prepareQuery() {
        if (MainActivity.SEARCH_RETRY_COUNT < MainActivity.SEARCH_RETRY_MAX) {
            // The counter is incremented before the attempt starts. For example, with a maximum of
            // 3, the first three calls start requests and the fourth call goes to the else branch.
            MainActivity.SEARCH_RETRY_COUNT++;

            //Prepare JSON
            String query = "[" +
                    "{" +
                    "\"idProject\":" + " \"" + MainActivity.PID + "\"," +
                    " \"searchString\":" + " " + JSONObject.quote(searchString.replace("\n", " ")) +
                    "}" +
                    "]";


            // The request body is a one-element JSON array holding idProject and searchString.
            // JSONObject.quote adds the surrounding quotes and escapes the text, and newlines are
            // first turned into spaces. The whole JSON is carried to the worker in its thread name
            // as "search;<json>", because run() has no other input.
            thQuery = new Thread(this);
            thQuery.setName(TH_SEARCHED + ";" + query);
            thQuery.start();
        } else {
            // Once retries are used up, no further thread is started and the activity's
            // search-close handler gets an empty message. When the give-up follows a failed
            // request, this message is sent from the worker thread.
            activity.handlerSearchClose.sendEmptyMessage(0);
        }
    }

    @Override
    public void initUIHandles() {
        llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
        sc = (ScrollView) v.findViewById(R.id.scrollView);
    }

    @Override
    public void formatUI() {
        activity.app.ENABLE_SYNC = true;
    }

    @Override
    public void storeClassVariables() {

    }

    @Override
    public void initUIListeners() {
    }

    @Override
    public void run() {
        // Gives the worker thread its own Looper, which Android requires before a Handler can be
        // created on that thread. Each attempt is a new thread, so this runs once per thread.
        Looper.prepare();

        String tName = Thread.currentThread().getName();
        // Thread name is "<tag>;<query>"; the query itself may contain ';'
        String[] strArr = tName.split(";", 2);
        // A thread whose name does not start with the tag does nothing and ends.
        if (strArr[0].equals(TH_SEARCHED)) {

            String query = strArr[1];

            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect and socket timeouts are set to twice the values used elsewhere in
            // ThreadStreams.
            int timeoutConnection = ThreadStreams.CONN_TIMEOUT * 2;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = ThreadStreams.SOCK_TIMEOUT * 2;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(MainActivity.API_STREAMS_SEARCH);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The JSON is sent as a single form field named "params" in a URL-encoded POST body.
            nameValuePairs.add(new BasicNameValuePair("params", query));

            MLog.log("SEARCH URL=" + MainActivity.API_STREAMS_SEARCH);
            MLog.log("SEARCH API=" + query);

            String responseString = null;
            try {
                // The form body is encoded as UTF-8, so non-ASCII search text such as Devanagari
                // reaches the server intact.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole response body is buffered in memory. toString() then decodes it with
                // the platform's default charset.
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
                MLog.log(responseString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Each failure path starts the next attempt from this thread. responseString stays
                // null here, so the failed attempt itself sends nothing to queryHandler.
                prepareQuery();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                prepareQuery();
            } catch (IOException e) {
                e.printStackTrace();

                prepareQuery();
            }
            // The client is shut down after both success and failure, so every attempt releases
            // its connections before the thread ends.
            httpclient.getConnectionManager().shutdown();
            // Only a successful read posts a message. The String goes in msg.obj, and
            // queryHandler, bound to the Looper of the thread that built the fragment, handles it
            // there.
            if (responseString != null) {
                Message msg = new Message();
                msg.obj = responseString;
                msg.what = 1;
                queryHandler.sendMessage(msg);
            }
        }
    }

    public void setRunFlag(Boolean value) {
        RUN_FLAG = value;
    }

    int IV_ID_PREFIX = 4000;
    /**
     * Shows a bitmap in an ImageView whose view id arrives as msg.what. If the id matches no view,
     * the lookup returns null, and the resulting NullPointerException is caught and logged with
     * the id.
     */
    protected Handler threadHandler = new Handler() {
        public void handleMessage(Message msg) {

            MLog.log("Displaying = " + msg.what);

            try {
                try {
                    Bitmap bmp = (Bitmap) msg.obj;
                    if (bmp != null) {

                        // Ids above 8000 are looked up in the activity's whole view tree; all
                        // others are looked up only inside this fragment's view v.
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
                        // A null bitmap shows the cover placeholder drawable instead, always
                        // looked up inside the fragment's view.
                        ImageView iv = (ImageView) v.findViewById(msg.what);
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                    }
                } catch (IllegalStateException e) {
                }
            } catch (NullPointerException e) {
                MLog.log("Null pointer " + msg.what);
            }

        }
    };

    /**
     * Builds the results list from the response text on the handler's thread. Any
     * IllegalStateException while building returns at once, before the loading overlay is hidden.
     */
    Handler queryHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            try {
                TextView tvHead = new TextView(activity.context);
                LinearLayout.LayoutParams lParamsTvHead = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvHead.setLayoutParams(lParamsTvHead);
                tvHead.setPadding(0, MainActivity.SPACING / 2, 0, MainActivity.SPACING / 2);
                tvHead.setGravity(Gravity.CENTER);
                tvHead.setTypeface(activity.tfNormal);
                tvHead.setText("Search Results - '" + searchString + "'");
                tvHead.setBackgroundColor(getResources().getColor(R.color.black));
                tvHead.setTextColor(getResources().getColor(R.color.black));
                tvHead.setTextSize(MainActivity.TEXT_SIZE_LARGE);

                // The response must be a JSON object whose "result" is "success" and whose "value"
                // is the array of matches. Any other result leaves the list untouched, and
                // malformed JSON is only printed by the JSONException catch.
                String response = (String) msg.obj;

                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(response);
                    if (jsonObj.getString("result").equals("success")) {

                        String value = jsonObj.getString("value");

                        MLog.log("Value = " + value);

                        // "value" is read as text and then parsed again as an array. Each element
                        // is expected to hold a "productstream" object and a "productitems" array.
                        final JSONArray jsonArr = new JSONArray(value);

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchString);
                        FirebaseAnalytics.getInstance(activity).logEvent("view_search_results", bundle);


                        // Clears only after success has been confirmed, so earlier results stay
                        // visible if a later response fails.
                        llContainer.removeAllViews();


                        // Becomes 1 as soon as any element has at least one item. An empty array,
                        // or elements with empty item arrays, leave it 0 and lead to the "No Items
                        // Found" label.
                        int foundFlag = 0;
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObjResult = jsonArr.getJSONObject(i);
                            JSONObject jsonObjStream = jsonObjResult.getJSONObject("productstream");
                            JSONArray jsonArrItems = jsonObjResult.getJSONArray("productitems");

                            // Each item in each element becomes one row. The stream id below is
                            // read from the enclosing element, so it is the same for every item of
                            // that element.
                            for (int j = 0; j < jsonArrItems.length(); j++) {


                                final String idStream = jsonObjStream.getString("idProductstreamContainer");

                                //Item
                                final JSONObject jsonObjItem = jsonArrItems.getJSONObject(j);

                                MLog.log("Search Result : " + jsonObjItem.toString());

                                final String idItem = jsonObjItem.getString("idItem");
                                final String title = jsonObjItem.getString("title");
                                String content = jsonObjItem.getString("foundString");
                                MLog.log("Title = " + title);
                                MLog.log("Foundstring = " + content);

                                foundFlag = 1;

                                //Display
                                LinearLayout llRowC = new LinearLayout(activity.context);
                                llRowC.setOrientation(LinearLayout.HORIZONTAL);
                                llRowC.setBackgroundColor(getResources().getColor(R.color.translucent));
                                LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                paramsLL.setMargins(MainActivity.SPACING / 2, MainActivity.SPACING / 2, MainActivity.SPACING / 2, 0);
                                llRowC.setLayoutParams(paramsLL);
                                llContainer.addView(llRowC);

                                // Stays empty unless every step of the database lookup below
                                // succeeds. An empty URL means no media icon and no label, and an
                                // empty mediaType in the button handlers.
                                String videoUrl = "";
                                //Get Extra info

                                ArrayList<HashMap<String, String>> recordsStreams = null;
                                // Three chained lookups find the media URL. First the stream
                                // record is matched by server id. Its local id is then the foreign
                                // key for the item record with this server id. That item's local
                                // id is in turn the foreign key for the URL records, and the first
                                // URL found is used.
                                HashMap<String, String> mapStreams = new HashMap<>();
                                mapStreams.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
                                mapStreams.put(MainActivity.DB_COL_SRV_ID, idStream);
                                if (dbC != null && dbC.isOpen()) {
                                    dbC.isAvailale();
                                    recordsStreams = dbC.retrieveRecords(mapStreams);
                                }

                                // If the stream is not in the local database, the row is still
                                // drawn, with an empty URL.
                                if (recordsStreams != null && recordsStreams.size() > 0) {
                                    HashMap<String, String> streamRecord = recordsStreams.get(0);
                                    String _idStream = streamRecord.get(MainActivity.DB_COL_ID);

                                    ArrayList<HashMap<String, String>> recordItem = null;
                                    HashMap<String, String> mapItem = new HashMap<>();
                                    mapItem.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                                    mapItem.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                                    mapItem.put(MainActivity.DB_COL_SRV_ID, idItem);
                                    if (dbC != null && dbC.isOpen()) {
                                        dbC.isAvailale();
                                        recordItem = dbC.retrieveRecords(mapItem);
                                    }

                                    // Only the first matching item record is used when several
                                    // share the same server id.
                                    if (recordItem.size() > 0) {
                                        HashMap<String, String> itemRecord = recordItem.get(0);
                                        String _idItem = itemRecord.get(MainActivity.DB_COL_ID);

                                        ArrayList<HashMap<String, String>> recordUrls = null;
                                        HashMap<String, String> mapUrls = new HashMap<>();
                                        mapUrls.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
                                        mapUrls.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC != null && dbC.isOpen()) {
                                            dbC.isAvailale();
                                            recordUrls = dbC.retrieveRecords(mapUrls);
                                        }

                                        // When an item has several URL records, the first one
                                        // returned is the one used.
                                        if (recordUrls.size() > 0) {
                                            HashMap<String, String> mapUrl = recordUrls.get(0);
                                            videoUrl = mapUrl.get(MainActivity.DB_COL_URL);
                                        }
                                    }
                                }

                                // Copied into a final local so the click listeners below can
                                // capture this row's URL.
                                final String finalVideoUrl = videoUrl;
                                MLog.log("Search videoUrl : " + videoUrl);

                                // A tap on the row opens the player for this item. Any existing
                                // player fragment is removed first, in its own transaction, and
                                // the new one is then added into ll_down under the same tag, so
                                // only one player exists.
                                llRowC.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        FragmentSectionExo fragment = (FragmentSectionExo) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_PLAYER);
                                        if (fragment != null) {
                                            activity.fragMgr.beginTransaction().remove(fragment).commit();
                                        }

                                        MLog.log("Commiting Fragment Transaction");
                                        FragmentSectionExo fragment1 = new FragmentSectionExo();
                                        // The server ids arrive as strings and are parsed here, at
                                        // tap time. A non-numeric id throws NumberFormatException
                                        // from the click handler.
                                        fragment1.idItem = Integer.parseInt(idItem);
                                        fragment1.idStream = Integer.parseInt(idStream);
                                        fragment1.videoUrl = finalVideoUrl;
                                        activity.fragMgr.beginTransaction().add(R.id.ll_down, fragment1, MainActivity.SCREEN_SECTION_ITEM_PLAYER).commit();


                                    }
                                });

                                //Display
                                LinearLayout llText = new LinearLayout(activity.context);
                                // The text column and the button column both have zero width and
                                // weights 5 and 1, so the text gets five sixths of the row width
                                // and the buttons one sixth.
                                LinearLayout.LayoutParams lParamsText = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                                lParamsText.weight = 5;
                                llText.setLayoutParams(lParamsText);
                                llText.setOrientation(LinearLayout.VERTICAL);
                                llText.setPadding(MainActivity.SPACING, MainActivity.SPACING / 2, MainActivity.SPACING, MainActivity.SPACING / 2);
                                llRowC.addView(llText);

                                //Display
                                TextView tvTitle = new TextView(activity.context);
                                LinearLayout.LayoutParams lParamsTvTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                tvTitle.setLayoutParams(lParamsTvTitle);
                                tvTitle.setPadding(0, 0, 0, MainActivity.SPACING / 4);
                                tvTitle.setGravity(Gravity.LEFT);
                                tvTitle.setTypeface(activity.tfNormal);
                                tvTitle.setText(title);
                                tvTitle.setTextColor(getResources().getColor(R.color.cleanwhite));
                                tvTitle.setTextSize(MainActivity.TEXT_SIZE_LARGE);
                                llText.addView(tvTitle);

                                //Display
                                TextView tvDesc = new TextView(activity.context);
                                LinearLayout.LayoutParams lParamsTvDesc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                tvDesc.setLayoutParams(lParamsTvDesc);
                                tvDesc.setGravity(Gravity.LEFT);
                                tvDesc.setTypeface(activity.tfNormal);
                                tvDesc.setText(content);
                                tvDesc.setLineSpacing(0, 1.2f);
                                // The found snippet is always given three lines of height,
                                // whatever its length.
                                tvDesc.setLines(3);
                                tvDesc.setTextColor(getResources().getColor(R.color.light_gray));
                                tvDesc.setTextSize(MainActivity.TEXT_SIZE_TILE + 2);
                                llText.addView(tvDesc);


                                //Display
                                TextView tvMediaIcon = new TextView(activity.context);
                                LinearLayout.LayoutParams lParamsTvMediaIcon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                tvMediaIcon.setLayoutParams(lParamsTvMediaIcon);
                                tvMediaIcon.setGravity(Gravity.LEFT);
                                tvMediaIcon.setTypeface(activity.tfControls);

                                // The type check is a case-insensitive test of how the URL ends.
                                // For example, ".../song.MP3" shows the music glyph and "(Audio)".
                                // A URL ending in anything else leaves both views empty.
                                if (videoUrl.toLowerCase().endsWith("mp4")) {
                                    tvMediaIcon.setText(Character.toString(MainActivity.FONT_CHAR_FILM));
                                } else if (videoUrl.toLowerCase().endsWith("mp3")) {
                                    tvMediaIcon.setText(Character.toString(MainActivity.FONT_CHAR_MUSIC));
                                }
                                tvMediaIcon.setTextColor(getResources().getColor(R.color.light_gray));
                                tvMediaIcon.setTextSize(MainActivity.TEXT_SIZE_TILE + 6);
                                llText.addView(tvMediaIcon);

                                //Display
                                TextView tvMedia = new TextView(activity.context);
                                LinearLayout.LayoutParams lParamsTvMedia = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                tvMedia.setLayoutParams(lParamsTvMedia);
                                tvMedia.setGravity(Gravity.LEFT);
                                tvMedia.setTypeface(activity.tfNormal);

                                if (videoUrl.toLowerCase().endsWith("mp4")) {
                                    tvMedia.setText("(Video)");
                                } else if (videoUrl.toLowerCase().endsWith("mp3")) {
                                    tvMedia.setText("(Audio)");
                                }


                                tvMedia.setLineSpacing(0, 1.2f);
                                tvMedia.setLines(1);
                                tvMedia.setTextColor(getResources().getColor(R.color.light_gray));
                                tvMedia.setTextSize(MainActivity.TEXT_SIZE_TILE + 2);
                                llText.addView(tvMedia);


                                //Display
                                RelativeLayout rlButtons = new RelativeLayout(activity.context);
                                // The buttons column fills the row's height, so the favourite and
                                // download glyphs pinned to its top and bottom line up with the
                                // row's edges.
                                LinearLayout.LayoutParams lParamsButtons = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                                lParamsButtons.weight = 1;
                                rlButtons.setLayoutParams(lParamsButtons);
                                rlButtons.setPadding(0, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                                llRowC.addView(rlButtons);

                                //Display
                                TextView tvFav = new TextView(activity.context);
                                RelativeLayout.LayoutParams rParamsTvFav = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                // RelativeLayout.TRUE pins the favourite button to
                                // the top. The download button below uses it to pin to the bottom.
                                rParamsTvFav.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                tvFav.setLayoutParams(rParamsTvFav);
                                tvFav.setGravity(Gravity.CENTER);
                                tvFav.setTypeface(activity.tfControls);

                                // The initial glyph comes from the activity's stored favourite
                                // state for this stream/item pair.
                                if (activity.isFavourite(idStream, idItem)) {
                                    tvFav.setText(Character.toString(MainActivity.FONT_CHAR_LIKED));
                                } else {
                                    tvFav.setText(Character.toString(MainActivity.FONT_CHAR_LIKE));
                                };
                                tvFav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Boolean FLAG_LIKED = false;
                                        String mediaType = "";

                                        if (finalVideoUrl.toLowerCase().endsWith("mp4")) {
                                            mediaType = MainActivity.MEDIA_VIDEO;
                                        } else if (finalVideoUrl.toLowerCase().endsWith("mp3")) {
                                            mediaType = MainActivity.MEDIA_AUDIO;
                                        }


                                        // The current state is read back from the glyph on screen
                                        // rather than from storage, so the glyph and the stored
                                        // favourite must stay in step. Every branch below changes
                                        // both together.
                                        if (tvFav.getText().toString().equals(Character.toString(MainActivity.FONT_CHAR_LIKED))) {
                                            FLAG_LIKED = true;
                                        }

                                        if (FLAG_LIKED) {
                                            activity.setFavourite(idStream, idItem, false);
                                            tvFav.setText(Character.toString(MainActivity.FONT_CHAR_LIKE));
                                            // Toasts are shown only for the two known languages.
                                            // Any other selectedLanguage value changes the state
                                            // silently.
                                            if (activity.selectedLanguage.equals(MainActivity.LANG_ENG)) {
                                                Toast.makeText(activity, "Removed from Favourites", Toast.LENGTH_SHORT).show();
                                            } else if (activity.selectedLanguage.equals(MainActivity.LANG_OTHER)) {
                                                Toast.makeText(activity, "फेव्हरेट्स् मधून काढले", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // An analytics event is logged only when an item is
                                            // added to favourites, not when it is removed.
                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mediaType);
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + idItem);
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                                            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                                            FirebaseAnalytics.getInstance(activity).logEvent("add_to_wishlist", bundle);

                                            activity.setFavourite(idStream, idItem, true);
                                            tvFav.setText(Character.toString(MainActivity.FONT_CHAR_LIKED));
                                            if (activity.selectedLanguage.equals(MainActivity.LANG_ENG)) {
                                                Toast.makeText(activity, "Added to Favourites", Toast.LENGTH_SHORT).show();
                                            } else if (activity.selectedLanguage.equals(MainActivity.LANG_OTHER)) {
                                                Toast.makeText(activity, "फेव्हरेट्स् मध्ये समाविष्ट", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                                tvFav.setTextColor(getResources().getColor(R.color.light_gray));
                                tvFav.setTextSize(MainActivity.TEXT_SIZE_LARGE);
                                rlButtons.addView(tvFav);

                                //Display
                                TextView tvDLoad = new TextView(activity.context);
                                RelativeLayout.LayoutParams rParamsTvDL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                rParamsTvDL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                tvDLoad.setLayoutParams(rParamsTvDL);
                                tvDLoad.setGravity(Gravity.CENTER);
                                tvDLoad.setTypeface(activity.tfControls);
                                // A downloaded item shows the delete glyph, and the click handler
                                // below uses that glyph to decide between deleting and
                                // downloading.
                                if (activity.isDownloaded(idStream, idItem)) {
                                    tvDLoad.setText(Character.toString(MainActivity.FONT_CHAR_DELETE));
                                } else {
                                    tvDLoad.setText(Character.toString(MainActivity.FONT_CHAR_DOWNLOAD));
                                };
                                tvDLoad.setTextColor(getResources().getColor(R.color.light_gray));
                                tvDLoad.setTextSize(MainActivity.TEXT_SIZE_LARGE);
                                rlButtons.addView(tvDLoad);
                                tvDLoad.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Boolean FLAG_DOWNLOADED = false;
                                        String mediaType = "";
                                        if (finalVideoUrl.toLowerCase().endsWith("mp4")) {
                                            mediaType = MainActivity.MEDIA_VIDEO;
                                        } else if (finalVideoUrl.toLowerCase().endsWith("mp3")) {
                                            mediaType = MainActivity.MEDIA_AUDIO;
                                        }
                                        // As with favourites, the downloaded state is taken from
                                        // the glyph currently shown.
                                        if (tvDLoad.getText().toString().equals(Character.toString(MainActivity.FONT_CHAR_DELETE))) {
                                            FLAG_DOWNLOADED = true;
                                        };
                                        if (FLAG_DOWNLOADED) {

                                            // Deleting needs confirmation. Only the "Yes" button
                                            // deletes the download and switches the glyph back,
                                            // and "No" just closes the dialog.
                                            AlertDialog.Builder alert = new AlertDialog.Builder(activity.context);
                                            alert.setTitle("Confirm Delete");
                                            alert.setMessage("Are you sure?");
                                            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    activity.deleteDownload(idStream, idItem);
                                                    tvDLoad.setText(Character.toString(MainActivity.FONT_CHAR_DOWNLOAD));
                                                }
                                            });

                                            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // close dialog
                                                }
                                            });

                                            alert.show();
                                        } else {

                                            // The local file name is built from the stream and
                                            // item ids. For example, stream "12", item "7" and a
                                            // URL containing "mp3" give STORAGE_PATH +
                                            // "12_7_audio.mp3".
                                            String filepath = MainActivity.STORAGE_PATH + idStream + "_" + idItem;

                                            // This test is case-sensitive and matches "mp3"
                                            // anywhere in the URL. Every other URL, including an
                                            // empty one, gets the "_video.mp4" suffix.
                                            if (finalVideoUrl.contains("mp3")) {
                                                filepath = filepath + "_audio.mp3";
                                            } else {
                                                filepath = filepath + "_video.mp4";
                                            }

                                            // Stream and item names and subtitles are copied from
                                            // the database into the download record that
                                            // ZCDownloadManager receives through mapInit.
                                            HashMap<String, String> recordItem = activity.getItemRecordFromDB(idStream, idItem);
                                            HashMap<String, String> recordStream = activity.getStreamRecordFromDB(idStream);

                                            HashMap<String, String> map = new HashMap<>();
                                            map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
                                            map.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, "" + idStream);
                                            map.put(MainActivity.DB_COL_SRV_ID, idItem);
                                            map.put(MainActivity.DB_COL_NAME, recordStream.get(MainActivity.DB_COL_NAME));
                                            map.put(MainActivity.DB_COL_TITLE, recordItem.get(MainActivity.DB_COL_TITLE));
                                            map.put(MainActivity.DB_COL_SUB, recordItem.get(MainActivity.DB_COL_SUB));
                                            map.put(MainActivity.DB_COL_URL, finalVideoUrl);
                                            map.put(MainActivity.DB_COL_PATH_ORIG, filepath);
                                            map.put(MainActivity.DB_COL_EXTRA_1, mediaType);
                                            // The download screen is added over ll_body and pushed
                                            // onto the back stack, so Back returns to these
                                            // results. The glyph on this row is not changed when
                                            // the download screen opens.
                                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                            ZCDownloadManager fragment = new ZCDownloadManager();
                                            fragment.mapInit = map;
                                            fragment.fromSearch = true;
                                            fragmentTransaction.add(R.id.ll_body, fragment, MainActivity.SCREEN_SECTION_DOWNLOAD).addToBackStack(MainActivity.SCREEN_SECTION_DOWNLOAD).commit();
                                        }


                                    }
                                });
                            }


                        }


                        // A half-spacing gap is added after the last row, or before the
                        // empty-result label when nothing was found.
                        View spacing = new View(activity.context);
                        LinearLayout.LayoutParams spacingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.SPACING / 2);
                        spacing.setLayoutParams(spacingParams);
                        llContainer.addView(spacing);

                        // Shown only when no element had any items. It also sets searchFlag to 2
                        // so the activity can tell an empty search from one with results.
                        if (foundFlag == 0) {
                            activity.searchFlag = 2;
                            TextView tvTitle = new TextView(activity.context);
                            LinearLayout.LayoutParams lParamsTvTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvTitle.setLayoutParams(lParamsTvTitle);
                            tvTitle.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                            tvTitle.setGravity(Gravity.LEFT);
                            tvTitle.setTypeface(activity.tfNormal);
                            tvTitle.setText("No Items Found");
                            tvTitle.setTextColor(getResources().getColor(R.color.light_gray));
                            tvTitle.setTextSize(MainActivity.TEXT_SIZE_LARGE);
                            llContainer.addView(tvTitle);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }




            } catch (IllegalStateException e) {
                // Leaves without hiding the loading overlay.
                return;
            }
            // The loading overlay is hidden after any response that reaches this point, including
            // a non-success result or malformed JSON.
            try {
                activity.rlLoading.setVisibility(View.GONE);
            } catch (IllegalStateException e) {

            }
        }
    };


}
