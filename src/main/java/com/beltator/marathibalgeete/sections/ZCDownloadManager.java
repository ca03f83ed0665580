/*
 * A download queue screen that lists download records from the local DB and drives an adapter that
 * runs them. On create it switches the header, keeps the screen on, turns sync off and clears
 * video records not marked "100". If mapInit is set, DownloadSize fetches the item's size, inserts
 * it when absent and sends message 1. That message reloads the list and starts the first download.
 * Otherwise the list is just loaded. handleAdapter is the callback shared with ZCListAdapter.
 * onDetach stops any download and restores the title, screen flag and sync flags.
 */
package com.beltator.marathibalgeete.sections;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.beltator.marathibalgeete.FragmentMeta;
import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;
import com.beltator.marathibalgeete.utilities.MLog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class ZCDownloadManager extends FragmentMeta{

	View v;
	
	/**
	 * Must be set before the view is created. It names the item to queue, and it is also the row
	 * inserted into the DB once its size is added.
	 */
	public HashMap<String, String> mapInit;
	public ArrayList<ZCDownloadRecord> arrRecords;
	
	public ListView lvContainer;
	public ZCListAdapter adp;
	
	/**
	 * fromSidebar decides whether the menu header is restored; fromSearch decides whether message
	 * 2 re-queries the search screen.
	 */
	public Boolean fromSidebar = false;
	public Boolean fromSearch = false;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.layout_download_manager, container, false);
		
		// Change to back button
		activity.setHeadBack();
		// Saved so onDetach can put the previous title back.
		activity.lastTitle = activity.tvHeadTitle.getText().toString();
		activity.tvHeadTitle.setText("Manage Downloads");
		
		activity.validatePermissions();
		
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		lvContainer = (ListView)v.findViewById(R.id.lv_container);
		arrRecords = new ArrayList<ZCDownloadRecord>();
		
		MLog.log("Map init = "+mapInit);
		
		new ClearOldDownloadsTask().execute();
		
		if(mapInit != null)
			addToQueue();
		else
			loadFromLocalDb(false);
		
		// Both flags stay like this while the screen is attached; onDetach reverses them.
		activity.app.ENABLE_SYNC = false;
		activity.app.PREVENT_CLOSE_AND_SYNC = true;
		
		return v;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Stops a running download so it doesn't outlive the screen.
		if(adp != null)
			adp.stopOngoingDownload();
		
		activity.tvHeadTitle.setText(activity.lastTitle);
		
		if(fromSidebar)
			activity.setHeadMenu();
		
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		activity.app.ENABLE_SYNC = true;
		activity.app.PREVENT_CLOSE_AND_SYNC = false;
	}
	
	/**
	 * Returns false until the first list load has created the adapter.
	 */
	public Boolean checkOngoingDownload(){
		if(adp != null)
			return adp.isOngoingDownload();
		
		return false;
	}
	
	public void loadFromLocalDb(Boolean START_DOWNLOAD){
		activity.rlLoading.setVisibility(View.VISIBLE);
		
		// The flag is wrapped in an array to pass it as AsyncTask's varargs parameter.
		Boolean arr[] = {START_DOWNLOAD};
		new PopulateFromDb().execute(arr);
	}
	
	class PopulateFromDb extends AsyncTask<Boolean, Void, Void>{

		Boolean START = false;
		
		@Override
		protected Void doInBackground(Boolean...params) {
			// Set on the background thread and read again in onPostExecute to decide whether to
			// start downloading.
			START = params[0];
			
			MLog.log("Loading from Local DB");
			
			final HashMap<String, String> mapWhere = new HashMap<>();
			mapWhere.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
			
			ArrayList<HashMap<String, String>> arrDownloadRecords = new ArrayList<HashMap<String,String>>();
			
			// A null or closed DB leaves the list empty, which leads to the empty-queue dialog.
			if(dbC != null){
				MLog.log("DB not null");
				if(dbC.isOpen()){
					dbC.isAvailale();
					
					MLog.log("DB available");
					dbC.printRecords();
					
					arrDownloadRecords = dbC.retrieveRecords(mapWhere);
				}
			}
			
			// A new list, so the adapter on screen keeps reading its own until onPostExecute sets
			// the next one.
			arrRecords = new ArrayList<ZCDownloadRecord>();
			
			MLog.log("Download records = "+arrDownloadRecords.size());
			
			if(arrDownloadRecords.size() > 0){
				for(int i=0; i<arrDownloadRecords.size(); i++){
					
					HashMap<String, String> mapDownloads = arrDownloadRecords.get(i);
					
					String title = mapDownloads.get(MainActivity.DB_COL_TITLE);
					String subtitle = mapDownloads.get(MainActivity.DB_COL_SUB);
					String name = mapDownloads.get(MainActivity.DB_COL_NAME);
					String file = mapDownloads.get(MainActivity.DB_COL_PATH_ORIG);
					String url = mapDownloads.get(MainActivity.DB_COL_URL);
					String size = mapDownloads.get(MainActivity.DB_COL_SIZE);
					String idStream = mapDownloads.get(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID);
					String idItem = mapDownloads.get(MainActivity.DB_COL_SRV_ID);
					
					ZCDownloadRecord record = new ZCDownloadRecord();
					
					record.Title = title;
					record.SubTitle = subtitle;
					record.Name = name;
					record.File = file;
					record.Url = url;
					record.Size = size;
					record.IdStream = idStream;
					record.IdItem = idItem;
					
					MLog.log("Record found title = "+title);
					MLog.log("Record found subtitle = "+subtitle);
					MLog.log("Record found url = "+url);
					MLog.log("Record found file = "+file);
					
					arrRecords.add(record);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// BadTokenException, thrown when the dialog is shown after the activity's window is
			// gone, is swallowed; the steps after the failing call are then skipped.
			try {
				activity.rlLoading.setVisibility(View.GONE);
				
				// An empty list still gets an adapter below. The dialog's Okay button pops this
				// screen off the back stack.
				if(arrRecords.size() == 0){

					AlertDialog.Builder alert = new AlertDialog.Builder(activity.context);
					
					alert.setTitle("Section is Empty");
					alert.setMessage("The download queue is empty!");
					
					alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(fromSidebar)
								activity.setHeadMenu();
							
							activity.fragMgr.popBackStack();
						}
					});
					
					alert.show();
				}
				
				adp = new ZCListAdapter(activity.context, arrRecords,dbC, handleAdapter);
				lvContainer.setAdapter(adp);
				
				// START is true only for message 1. It starts the first download through the
				// adapter's handler, and only if there is a record.
				if(START && arrRecords.size() > 0){
					adp.handleDownloadBegin.sendEmptyMessage(0);
				}
			} catch (WindowManager.BadTokenException e) {
			}
		}
	}
	
	public void addToQueue(){
		
		// The reload happens in DownloadSize.onPostExecute, after the insert, so the new row is in
		// the list.
		new DownloadSize().execute();
	}
	
	class DownloadSize extends AsyncTask<Void, Integer, Void>{
		
		String url;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void...params) {
			
			try {
				
				if(mapInit != null){
					String urlPath = mapInit.get(MainActivity.DB_COL_URL);
					
					MLog.log("Url to add = "+urlPath);
					
					if(urlPath != null){
						
						URL url = new URL(urlPath);
						
						URLConnection connection = url.openConnection();
						connection.connect();
						
						// The size is taken from the Content-Length header and stored as a decimal
						// string. Without the header the item isn't queued.
						String contentLength = connection.getHeaderField("content-length");
						((HttpURLConnection) connection).disconnect();
						Long fileSize = Long.parseLong(contentLength);
						
						MLog.log("File size = "+fileSize);
						
						mapInit.put(MainActivity.DB_COL_SIZE, fileSize+"");
						
						// Type, server id and stream server id identify the item. A match means it
						// is already queued, so it isn't inserted twice.
						final HashMap<String, String> mapWhere = new HashMap<>();
						mapWhere.put(MainActivity.DB_COL_TYPE, mapInit.get(MainActivity.DB_COL_TYPE));
						mapWhere.put(MainActivity.DB_COL_SRV_ID, mapInit.get(MainActivity.DB_COL_SRV_ID));
						mapWhere.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, mapInit.get(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID));
						
						if(dbC != null && dbC.isOpen()){
							dbC.isAvailale();
							
							// This local list hides the field of the same name, so the list on
							// screen is untouched.
							ArrayList<HashMap<String, String>> arrRecords = dbC.retrieveRecords(mapWhere);
							
							MLog.log("File size records search found: = "+arrRecords.size());
							
							if(arrRecords.size() == 0){
								MLog.log("File size records adding: = "+mapInit);
								dbC.insertRecord(mapInit);
							}
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Sent even when the size lookup failed. The list then reloads and the start is tried
			// with whatever records exist.
			handleAdapter.sendEmptyMessage(1);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * 0 reloads the list, 1 reloads and starts downloading, and 2 refreshes the item list and, if
	 * opened from search, the search results.
	 */
	Handler handleAdapter = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 0:
				loadFromLocalDb(false);
				break;
			case 1:
				loadFromLocalDb(true);
				break;
			case 2:
				
				Fragment fs = activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_LIST);
				if(fs != null){
					FragmentSectionsItemsList f = (FragmentSectionsItemsList) fs;
					
					// Resets the item list to its first page before reloading from the DB.
					f.START = 0;
					f.loadFromLocalDBProduct();
				}
				
				if(fromSearch){
					fs = activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_SEARCH);
					
					if(fs != null){
						FragmentSectionsSearched f = (FragmentSectionsSearched)fs;
						// The retry count is reset so the new query starts afresh.
						MainActivity.SEARCH_RETRY_COUNT = 0;
						
						f.prepareQuery();
					}
				}
				
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Deletes video records and their files unless the record's extra1 is exactly "100".
	 */
	class ClearOldDownloadsTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			final HashMap<String, String> mapVideoRecord = new HashMap<>();
			mapVideoRecord.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
			
			ArrayList<HashMap<String, String>> arrVideoRecords = new ArrayList<>();
			
			if(dbC != null && dbC.isOpen()){
				dbC.isAvailale();
				
				arrVideoRecords = dbC.retrieveRecords(mapVideoRecord);
			}
			
			for(int i=0; i<arrVideoRecords.size(); i++){
				
				final HashMap<String, String> mapRecord = arrVideoRecords.get(i);
				String extra1 = mapRecord.get(MainActivity.DB_COL_EXTRA_1);
				final String _id = mapRecord.get(MainActivity.DB_COL_ID);
				
				Boolean FLAG_DELETE = false;
				
				// For example, extra1 of null, "", "  " or "42" marks the record for deletion;
				// only "100" keeps it.
				if(extra1 == null)
					FLAG_DELETE = true;
				
				if(extra1 != null && extra1.trim().length() == 0)
					FLAG_DELETE = true;
				
				if(!FLAG_DELETE){
					if(!extra1.equals("100"))
						FLAG_DELETE = true;
				}
				
				if(FLAG_DELETE){
					
					String filePath = mapRecord.get(MainActivity.DB_COL_EXTRA_5);
					
					File file = new File(filePath);
					// The file is removed before the DB row, so a failed row delete can leave a
					// row pointing at no file.
					if(file.exists())
						file.delete();
					
					final HashMap<String, String> mapDelete = new HashMap<>();
					// The delete condition is the row's id alone.
					mapDelete.put(MainActivity.DB_COL_ID, _id);
					
					if(dbC != null && dbC.isOpen()){
						dbC.isAvailale();
						
						dbC.deleteRecord(mapDelete);
					}
				}
			}
			
			return null;
		}
		
	}
}
