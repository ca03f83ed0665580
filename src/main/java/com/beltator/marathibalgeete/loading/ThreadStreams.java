/*
 * Runs on its own thread. It posts the location ids to API_STREAMS, parses the JSON reply, and,
 * only when it parses to a stream array, rebuilds the stream, item and URL records through the
 * shared DbConnection. Progress goes to the handler as text: 10 before the request, 50 after it, a
 * step after each stored stream, and always 200 at the end. Before deleting, store reads the old
 * items' EXTRA_2 and EXTRA_3 so that re-added items with the same ids get them back.
 */
package com.beltator.marathibalgeete.loading;

import android.os.Handler;
import android.os.Message;

import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.db.DbConnection;
import com.beltator.marathibalgeete.utilities.MLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the catalogue (streams, their items and the items' URLs) and stores it in the local
 * DB in the server's order, reporting progress 0..200 to the loading screen. A new catalogue keeps
 * each item's favourite flag (EXTRA_2) and local view count (EXTRA_3); other record types are left
 * alone. When the request fails the stored catalogue stays as it was.
 */
public class ThreadStreams extends Thread {

	/**
	 * Milliseconds, as taken by HttpConnectionParams: 6000 ms to connect and 6000 ms of socket
	 * silence before failing.
	 */
	public static int CONN_TIMEOUT = 6000;
	public static int SOCK_TIMEOUT = 6000;

	String countryId, stateId, cityId;
	DbConnection dbC;
	Handler progressHandler;

	public ThreadStreams(String countryId, String stateId, String cityId, DbConnection conn, Handler progressHandler) {
		this.countryId = countryId;
		this.stateId = stateId;
		this.cityId = cityId;
		this.dbC = conn;
		this.progressHandler = progressHandler;
	}

	@Override
	public void run() {
		sendProgress(10);
		try {
			JSONArray streams = fetchStreams();
			sendProgress(50);
			// fetchStreams returns null when result is not "success". Storing is then skipped and
			// the old catalogue remains.
			if (streams != null && dbC != null && dbC.isAvailale())
				store(streams);
		} catch (Exception e) {
			MLog.log("Streams not loaded: " + e);
		}
		// Sent even after an exception, so the loading screen always receives its final value.
		sendProgress(200);
	}

	JSONArray fetchStreams() throws Exception {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCK_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(MainActivity.API_STREAMS);

		JSONObject params = new JSONObject();
		params.put("idProject", MainActivity.PID);
		params.put("idCountry", countryId);
		params.put("idState", stateId);
		params.put("idCity", cityId);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		// The form has a single field, "params", whose value is a JSON array containing one object
		// with the project and location ids.
		nameValuePairs.add(new BasicNameValuePair("params", new JSONArray().put(params).toString()));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		HttpResponse response = httpclient.execute(httppost);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().writeTo(out);
		JSONObject json = new JSONObject(out.toString("UTF-8"));
		// A missing "result" key makes getString throw. run catches the exception and only logs
		// it.
		if (!json.getString("result").equals("success"))
			return null;
		// "value" holds the stream array as JSON text inside a string, so it is parsed a second
		// time.
		return new JSONArray(json.getString("value"));
	}

	void store(JSONArray streams) throws Exception {
		// Favourite flag and local view count of each item, by stream and item server ids.
		HashMap<String, String[]> kept = new HashMap<String, String[]>();
		HashMap<String, String> streamSrvIds = new HashMap<String, String>();
		for (HashMap<String, String> stream : records(MainActivity.DB_RECORD_TYPE_STREAM))
			streamSrvIds.put(stream.get(MainActivity.DB_COL_ID), stream.get(MainActivity.DB_COL_SRV_ID));
		for (HashMap<String, String> item : records(MainActivity.DB_RECORD_TYPE_ITEM))
			kept.put(streamSrvIds.get(item.get(MainActivity.DB_COL_FOREIGN_KEY)) + "/" + item.get(MainActivity.DB_COL_SRV_ID),
					new String[]{item.get(MainActivity.DB_COL_EXTRA_2), item.get(MainActivity.DB_COL_EXTRA_3)});

		// Only stream, item and URL records are cleared. Languages, media, videos and view counts
		// are left as they are.
		for (String type : new String[]{MainActivity.DB_RECORD_TYPE_STREAM, MainActivity.DB_RECORD_TYPE_ITEM, MainActivity.DB_RECORD_TYPE_URL}) {
			HashMap<String, String> where = new HashMap<String, String>();
			where.put(MainActivity.DB_COL_TYPE, type);
			dbC.deleteRecord(where);
		}

		for (int i = 0; i < streams.length(); i++) {
			JSONObject jsonStream = streams.getJSONObject(i).getJSONObject("productstream");
			JSONArray jsonItems = streams.getJSONObject(i).getJSONArray("productitems");
			String idStream = jsonStream.getString("idProductstreamContainer");

			HashMap<String, String> stream = new HashMap<String, String>();
			stream.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
			stream.put(MainActivity.DB_COL_SRV_ID, idStream);
			stream.put(MainActivity.DB_COL_NAME, jsonStream.getString("name"));
			// The new local _id becomes the foreign key of this stream's items. Old _ids are not
			// reused, so the kept map works by server ids instead.
			String _idStream = String.valueOf(dbC.insertRecord(stream));

			for (int j = 0; j < jsonItems.length(); j++) {
				JSONObject jsonItem = jsonItems.getJSONObject(j);
				String idItem = jsonItem.getString("idItem");
				// Null for an item not seen before. Its EXTRA_2 and EXTRA_3 then take the ""
				// default.
				String[] extras = kept.get(idStream + "/" + idItem);

				HashMap<String, String> item = new HashMap<String, String>();
				item.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
				item.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
				item.put(MainActivity.DB_COL_SRV_ID, idItem);
				item.put(MainActivity.DB_COL_TITLE, jsonItem.optString("title"));
				item.put(MainActivity.DB_COL_SUB, jsonItem.optString("subtitle"));
				item.put(MainActivity.DB_COL_CONTENT, jsonItem.optString("content"));
				item.put(MainActivity.DB_COL_EXTRA_1, jsonItem.optString("videoId"));
				// optLong gives 0 when "timestamp" is missing, which is stored as "0".
				item.put(MainActivity.DB_COL_TIMESTAMP, String.valueOf(jsonItem.optLong("timestamp")));
				if (extras != null) {
					item.put(MainActivity.DB_COL_EXTRA_2, extras[0]);
					item.put(MainActivity.DB_COL_EXTRA_3, extras[1]);
				}
				String _idItem = String.valueOf(dbC.insertRecord(item));

				JSONArray attachments = jsonItem.optJSONArray("attachments");
				// An item without attachments gets no URL records, so retrieveVideoUrl returns ""
				// for it.
				for (int k = 0; attachments != null && k < attachments.length(); k++) {
					HashMap<String, String> url = new HashMap<String, String>();
					url.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
					url.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
					url.put(MainActivity.DB_COL_URL, attachments.getJSONObject(k).getString("url"));
					url.put(MainActivity.DB_COL_CAPTION, attachments.getJSONObject(k).optString("caption"));
					dbC.insertRecord(url);
				}
			}
			// Integer arithmetic: with 4 streams the values are 87, 125, 162 and 200. With zero
			// streams the loop never runs, so no division by zero happens.
			sendProgress(50 + 150 * (i + 1) / streams.length());
		}
	}

	ArrayList<HashMap<String, String>> records(String type) {
		HashMap<String, String> where = new HashMap<String, String>();
		where.put(MainActivity.DB_COL_TYPE, type);
		return dbC.retrieveRecords(where);
	}

	void sendProgress(int progress) {
		if (progressHandler == null)
			return;
		Message msg = new Message();
		// Progress travels as a String in obj, so the receiving handler must parse it.
		msg.obj = String.valueOf(progress);
		progressHandler.sendMessage(msg);
	}
}
