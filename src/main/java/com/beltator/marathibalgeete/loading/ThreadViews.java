/*
 * Uploads view counts stored in the local database on a background thread. It reads each record of
 * the item-views type, builds a one-element JSON array from the record's stream id, item id and
 * count, and posts it as the form field params to the views API. A record is deleted only after
 * its response body has been read. It runs once per start and reports nothing back to callers.
 */
package com.beltator.marathibalgeete.loading;

import android.os.Looper;

import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.db.DbConnection;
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

public class ThreadViews extends Thread {
	
	int CONN_TIMEOUT = 6000;
	int SOCK_TIMEOUT = 6000;
	/**
	 * May be null; run then skips the read, and nothing is sent.
	 */
	DbConnection dbC = null;
	
	public ThreadViews(DbConnection conn) {
		this.dbC = conn;
	}

	@Override
	public void run() {
		super.run();	
		
		MLog.log("Starting Stream thread.. ");
		// Gives this thread a looper; no loop is run on it.
		Looper.prepare();
		
		HashMap<String, String> condition = new HashMap<String, String>();
		condition.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM_VIEWS);		
		ArrayList<HashMap<String, String>> records = null;
		// Rows are read here and each one is deleted only once the server has answered its upload,
		// so a failed request keeps its count for the next start.
		if(dbC != null && dbC.isOpen()){			
			dbC.isAvailale();
			records = dbC.retrieveRecords(condition);
		}
		
		if(records != null){
			
			for (int i = 0; i < records.size(); i++){
				
				HashMap<String, String> recMap = records.get(i);		
				// Generic columns carry these values: title holds the stream id, sub the item id
				// and name the view count.
				String idStream = recMap.get(MainActivity.DB_COL_TITLE);
				String idItem = recMap.get(MainActivity.DB_COL_SUB);
				String views = recMap.get(MainActivity.DB_COL_NAME); 
				
				// Each record gets its own client with 6000 ms connect and read timeouts; its
				// connections are shut down after the request.
				HttpParams httpParameters = new BasicHttpParams();			
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, SOCK_TIMEOUT);
				
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(MainActivity.API_ADD_ITEM_VIEWS);
				
				// For example, stream 5, item 12 and 3 views give [{"idProject": "<PID>", "email":
				// "", "idStream": "5", "idItem": "12", "count": "3"}]; the values are placed in
				// the text as they are, with no escaping.
				String jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"email\": \"" + "" + "\", \"idStream\": \"" + idStream + "\", \"idItem\": \"" + idItem + "\", \"count\": \"" + views + "\"}]";
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);				
		        nameValuePairs.add(new BasicNameValuePair("params", jsonStr));			
		        MLog.log("Views API=" + jsonStr);
		                    
		        // Any failure is printed or ignored, and the loop moves on to the next record; the
		        // record stays stored.
		        try {
		        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            HttpResponse response = httpclient.execute(httppost);
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
		            String responseString = out.toString();
		            MLog.log("Views Result" + responseString);		    
		            // Deletes using the same map that was read, so the removed row is the one just
		            // sent.
		            dbC.deleteRecord(recMap);
		            
		        } catch (UnsupportedEncodingException e) {e.printStackTrace();
				} catch (ClientProtocolException e) {e.printStackTrace();
				} catch (IOException e) {e.printStackTrace();}
		        catch(Exception e){}
		        // Placed after the try so the client is shut down whether the request succeeded or
		        // failed.
		        httpclient.getConnectionManager().shutdown();
			}		
		}
	}

}
