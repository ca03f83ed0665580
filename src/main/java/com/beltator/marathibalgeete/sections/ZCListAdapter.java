/*
 * Shows the pending download records as list rows and downloads them one at a time over HTTP,
 * resuming from whatever is already on disk. Row buttons post to main-thread handlers. These
 * start, stop or delete a download through the shared downloadTask field, and a new task starts
 * only when no earlier one is unfinished. Progress and completion come from the file's length
 * compared with the size stored in the database record, so getView, the task and the completion
 * checks all read the same row. When a file is complete, its download record is replaced by a
 * video record and the owner's handler is told to reload.
 */
package com.beltator.marathibalgeete.sections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;
import com.beltator.marathibalgeete.TextViewOutline;
import com.beltator.marathibalgeete.db.DbConnection;
import com.beltator.marathibalgeete.utilities.MLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows are identified by their index in arrRecords. That index is what every handler message
 * carries in msg.what and what DownloadTask.position holds, so reordering the list while a task
 * runs would make these indexes point at other records.
 */
public class ZCListAdapter extends BaseAdapter {
	LayoutInflater inflater;
	Context context;
	ArrayList<ZCDownloadRecord> arrRecords;
	DownloadTask downloadTask;
	ArrayList<Integer> arrProgressbarIds;
	/**
	 * Bytes asked for in each request. Because the Range end is inclusive, each request covers
	 * BLOCK_SIZE + 1 bytes; for example, bytes=0-204800 is 204801 bytes.
	 */
	int BLOCK_SIZE = 200 * 1024;
	int PROGRESS_ID_PREFIX = 8000;
	DbConnection dbC;
	View v;
	/**
	 * The owner's handler, told of changes through empty messages: 0 after a stop or a confirmed
	 * delete, 1 after a delete or a completion, and 2 as well after a completion.
	 */
	Handler handleAdapter;
	/**
	 * Starts a download for row msg.what only when there is no task or the last one has FINISHED.
	 * While a task is PENDING or RUNNING the request is ignored, which keeps downloads to one at a
	 * time.
	 */
	public Handler handleDownloadBegin = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
			int position = msg.what;
			// execute takes varargs, so the position is wrapped in a one-element array that
			// doInBackground reads as params[0].
			Integer arrInt[] = new Integer[1];
			arrInt[0] = position;
			Boolean FLAG_ON = false;
			if (downloadTask != null) {
				if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
					FLAG_ON = false;
				} else {
					FLAG_ON = true;
				}
			}
			MLog.log("Checking ongoing flag = " + FLAG_ON);
			if (!FLAG_ON) {
				notifyDataSetChanged();
				downloadTask = (DownloadTask) new DownloadTask()
						.execute(arrInt);
			}
		}
	};
	/**
	 * Runs on the main thread after the task reports a whole file. finishDownloadRecord swaps the
	 * database rows before the owner is told to reload with codes 1 and 2.
	 */
	Handler handleDownloadComplete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int position = msg.what;
			finishDownloadRecord(position);
			handleAdapter.sendEmptyMessage(1);
			handleAdapter.sendEmptyMessage(2);
		}
	};
	/**
	 * Cancels with interruption, which ends the task either during its sleep or at the next
	 * isCancelled check. The partial file is kept, so a later start resumes from its length.
	 */
	Handler handleDownloadStop = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (downloadTask != null) {
				downloadTask.cancel(true);
				handleAdapter.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * "What" in msg is the position of the item to be deleted
	 */
	Handler handleDownloadDelete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A delete needs confirmation only when it targets the row of a task that has not
			// FINISHED. A finished task, or one working on another row, counts as not on-going.
			Boolean FLAG_ON = false;
			if (downloadTask != null) {
				if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
					FLAG_ON = false;
				} else {
					if (downloadTask.position == msg.what) {
						// is on-going
						FLAG_ON = true;
					} else {
						// not the on-going download
						FLAG_ON = false;
					}
				}
			}
			MLog.log("Deleting: FLAG_ON: " + FLAG_ON);
			if (FLAG_ON) {
				// On-going..warn
				final int index = msg.what;
				final AlertDialog.Builder alert = new AlertDialog.Builder(
						context);
				alert.setMessage("Confirm Delete");
				alert.setTitle("Are you sure you want to remove the on-going download?");
				alert.setPositiveButton("Okay",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (downloadTask != null) {
									downloadTask.cancel(true);
								}
								// The record and its file are removed after the cancel. index is
								// captured as final because this listener runs later, after msg
								// has been recycled.
								deleteDownloadRecord(
										arrRecords.get(index).IdStream,
										arrRecords.get(index).IdItem);
								handleAdapter.sendEmptyMessage(0);
							}

						});
				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}

						});
				alert.show();

			} else {
				// Not on-going
				if (downloadTask != null) {
					// In this branch any existing task is cancelled too, including one working on
					// another row, before this row's record and file are removed.
					downloadTask.cancel(true);
				}
				deleteDownloadRecord(arrRecords.get(msg.what).IdStream,
						arrRecords.get(msg.what).IdItem);
				handleAdapter.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * Lets the running task redraw every row from the UI thread, so each row reads its percent
	 * again.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * The records list is stored as given, so changes the caller makes to it appear on the next
	 * notifyDataSetChanged.
	 */
	public ZCListAdapter(Context ctx, ArrayList<ZCDownloadRecord> records,
			DbConnection dbConnection, Handler handle) {
		this.context = ctx;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.arrRecords = records;
		arrProgressbarIds = new ArrayList<Integer>();
		this.dbC = dbConnection;
		this.handleAdapter = handle;
	}

	@Override
	public int getCount() {
		MLog.log("Count in adapter = " + arrRecords.size());
		return arrRecords.size();
	}

	@Override
	public ZCDownloadRecord getItem(int position) {
		return arrRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when records before it are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row still carries the previous position's listeners and tags, so both are
		// replaced below for this position.
		v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.layout_download_list_item,
					null);
		}

		String title = arrRecords.get(position).Title;
		MLog.log("Setting title = " + title + " for position " + position);
		// Loaded from assets on every call, once for each row that is bound.
		Typeface tfBold = Typeface.createFromAsset(context.getAssets(),
				"NotoSans-Bold.ttf");

		TextViewOutline tvTitle = (TextViewOutline) v.findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		tvTitle.setTypeface(tfBold);

		TextViewOutline tvDesc = (TextViewOutline) v.findViewById(R.id.tvDesc);
		tvDesc.setText(arrRecords.get(position).Name);
		tvDesc.setTypeface(tfBold);

		TextViewOutline tvSub = (TextViewOutline) v.findViewById(R.id.tvSub);
		tvSub.setTypeface(tfBold);
		// A null or blank subtitle hides the line so the row keeps no empty gap.
		if (arrRecords.get(position).SubTitle != null) {
			if (arrRecords.get(position).SubTitle.trim().length() > 0) {
				tvSub.setVisibility(View.VISIBLE);
				tvSub.setText(arrRecords.get(position).SubTitle);
			} else {
				tvSub.setVisibility(View.GONE);
				tvSub.setText(arrRecords.get(position).SubTitle);
			}
		} else {
			tvSub.setVisibility(View.GONE);
		}

		TextViewOutline tvStart = (TextViewOutline) v
				.findViewById(R.id.tvStart);
		tvStart.setTypeface(tfBold);

		tvStart.setTag(position);
		// Captured for the click listeners, which fire long after this call has returned.
		final int index = position;
		tvStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing or FINISHED task lets this row start. An unfinished task on another
				// row brings up a warning, and an unfinished task on this row is stopped, so the
				// same button acts as both download and pause.
				Boolean FLAG_START = false;
				if (downloadTask == null) {
					// Nothing is RUNNING
					FLAG_START = true;
				} else {
					// something is RUNNINg
					if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
						// The task is finished
						FLAG_START = true;
					} else {
						// The task is RUNNING
						FLAG_START = false;
					}
				}

				MLog.log("Download flag: " + FLAG_START);

				if (FLAG_START) {
					handleDownloadBegin.sendEmptyMessage(index);
				} else {
					if (downloadTask != null) {
						if (downloadTask.position != index) {
							// Something else is downloading
							final AlertDialog.Builder alert = new AlertDialog.Builder(
									context);
							alert.setMessage("Please pause the on-going download before starting a new one.");
							alert.setTitle("No Simultaneous Downloads");
							alert.setPositiveButton("Okay",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											return;
										}

									});
							alert.show();
						} else {
							// The item clicked was downloading, stopping
							handleDownloadStop.sendEmptyMessage(index);
						}
					}

				}
			}
		});

		// The pause glyph appears only while the task is RUNNING on this very row; every other row
		// shows the download glyph.
		Boolean FLAG_ON = false;
		if (downloadTask != null) {
			if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
				if (downloadTask.position == position) {
					// is on-going
					FLAG_ON = true;
				}
			}
		}

		Typeface tfControls = Typeface.createFromAsset(context.getAssets(),
				"controls.ttf");
		MLog.log("Play Flag = " + FLAG_ON);
		if (FLAG_ON) {
			tvStart.setText(Character.toString(MainActivity.FONT_CHAR_PAUSE));
		} else {
			tvStart.setText(Character
					.toString(MainActivity.FONT_CHAR_DOWNLOAD));
		}
		tvStart.setTypeface(tfControls);

		// Delete button
		TextViewOutline tvDelete = (TextViewOutline) v
				.findViewById(R.id.tvDelete);
		tvDelete.setTypeface(tfBold);
		tvDelete.setTag(position);

		tvDelete.setText(Character.toString(MainActivity.FONT_CHAR_DELETE));
		tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MLog.log("Beginning download for: " + index);
				handleDownloadDelete.sendEmptyMessage(index);
			}
		});
		tvDelete.setTypeface(tfControls);
		TextViewOutline tvInQueue = (TextViewOutline) v
				.findViewById(R.id.tvInQueue);
		tvInQueue.setTypeface(tfBold);
		TextViewOutline tvSize = (TextViewOutline) v.findViewById(R.id.tvSize);
		tvSize.setTypeface(tfBold);
		// Size is a byte count stored as text; for example, "3145728" gives 3145728 / 1048576 =
		// 3.0 MB.
		if (arrRecords.get(position).Size != null) {
			float mBytes = Long.parseLong(arrRecords.get(position).Size)
					/ (1024f * 1024);
			tvSize.setVisibility(View.VISIBLE);
			tvSize.setText(mBytes + " MB");
		} else {
			tvSize.setVisibility(View.GONE);
		}

		// ProgressBar for Downloads
		ProgressBar progress = (ProgressBar) v.findViewById(R.id.pv);
		// The percent is read fresh for each bind, from the file length on disk against the size
		// stored in the database.
		progress.setProgress(getFileDownloadPercent(
				arrRecords.get(position).IdStream,
				arrRecords.get(position).IdItem));

		// Only the first row gets a start button and a progress bar. Later rows show the in-queue
		// label, so downloads proceed from the top of the list.
		if (position > 0) {
			tvStart.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			tvInQueue.setVisibility(View.VISIBLE);
		} else {
			tvStart.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			tvInQueue.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * A FINISHED task is left alone; a PENDING or RUNNING one is cancelled with interruption.
	 */
	public void stopOngoingDownload() {
		if (downloadTask != null) {
			if (downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
				downloadTask.cancel(true);
			}
		}
	}

	/**
	 * position is set on the background thread and read on the UI thread to tell which row is
	 * downloading. It stays 0 until doInBackground has started.
	 */
	class DownloadTask extends AsyncTask<Integer, Integer, Void> {
		int position;
		String url;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			try {
				// The record's fields are read once here, so the loop keeps using them even if the
				// list changes afterwards.
				position = params[0];
				MLog.log("Beginning in background for position: " + position);
				String urlPath = arrRecords.get(position).Url;
				String filePath = arrRecords.get(position).File;
				String idStream = arrRecords.get(position).IdStream;
				String idItem = arrRecords.get(position).IdItem;
				// Each pass fetches one block. An IOException falls through to the 100 ms pause
				// and the next pass resumes from the new file length, so a network error does not
				// end the task by itself.
				while (!isCancelled()) {
					// start begins at 0 for a fresh file and becomes the number of bytes already
					// on disk.
					long start = 0;
					Boolean FLAG_PART_COMPLETE = false;
					try {
						URL url;
						url = new URL(urlPath);
						MLog.log("Filepath: " + filePath);
						File file = new File(filePath);

						if (file.exists()) {
							// A file of 10 bytes or fewer is recreated empty, so the download
							// restarts at byte 0. A larger file resumes at its length; for
							// example, a 204801-byte file asks next for bytes=204801-409601.
							if (file.length() > 10) {
								FLAG_PART_COMPLETE = true;
								start = file.length();
								// A file that already has its full size is complete; there is
								// nothing left to ask for.
								if (checkDownloadComplete(idStream, idItem)) {
									handleDownloadComplete.sendEmptyMessage(position);
									break;
								}
							} else {
								file.delete();
								file.createNewFile();
							}

						} else {
							file.createNewFile();
						}

						// Find file size
						long fileSize = getFileSize(idStream, idItem);
						// A stored size of 0 means the size is still unknown, so content-length is
						// fetched once and saved for later rounds and percent checks.
						// Without a content-length the size stays unknown and the task ends.
						if (fileSize == 0) {
							URLConnection connection = url.openConnection();
							connection.connect();
							String contentLength = connection.getHeaderField("content-length");
							((HttpURLConnection) connection).disconnect();
							fileSize = Long.parseLong(contentLength);
							updateFileSize(idStream, idItem, fileSize + "");
						}

						URLConnection connection = url.openConnection();
						connection.setRequestProperty("Range", "bytes="
								+ (start) + "-" + (start + BLOCK_SIZE));

						// Connecting to web
						connection.connect();

						// this will be useful to save the file
						InputStream input = new BufferedInputStream(
								connection.getInputStream());

						// A partial answer (206) is added after the bytes already on disk. A server
						// that ignores the range sends the whole file, which replaces them.
						BufferedOutputStream outputStream = new BufferedOutputStream(
								new FileOutputStream(filePath, ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_PARTIAL));
						// Copy buffer of 50 KB, so one full block takes at least five reads.
						byte data[] = new byte[50 * 1024];

						int count;
						// The whole response body is written, whatever its length.
						try {
							while ((count = input.read(data)) != -1) {
								// writing data to file
								outputStream.write(data, 0, count);
							}
						} finally {
							// closing streams
							input.close();
							outputStream.close();
						}

						// Read back after the block is written, so it includes this round's bytes.
						float perc = getFileDownloadPercent(idStream, idItem);

						Integer arrInt[] = new Integer[1];
						arrInt[0] = (int) perc;
						// onProgressUpdate runs on the UI thread and redraws the list while this
						// thread keeps downloading.
						publishProgress(arrInt);
						MLog.log("File size: " + fileSize + ", Progress: "
								+ (int) perc);

						// Completion needs the file length to match the stored size exactly. A
						// whole-file reply that replaced the earlier bytes therefore also counts
						// once it is complete.
						if (checkDownloadComplete(idStream, idItem)) {
							MLog.log("Download Complete");
							handleDownloadComplete.sendEmptyMessage(position);
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
						break;
					}
					// The pause spaces out requests. An interrupt from cancel(true) during it
					// jumps to the outer catch, and the task returns.
					Thread.sleep(100);
				}// while ends
			} catch (InterruptedException ire) {
				MLog.log("Thread Interrupted");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			MLog.log("Beginning updating progressbar array size: "
					+ arrProgressbarIds.size());
			MLog.log("Beginning updating progress bar: " + position);
			// refresh() rebuilds every visible row, which recomputes each percent from disk.
			refresh();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * True only when a download record exists, its stored size parses, and the file at
	 * DB_COL_PATH_ORIG has exactly that many bytes. A missing record, a closed database or an
	 * unparseable size all give false.
	 */
	Boolean checkDownloadComplete(String idStream, String idItem) {
		Boolean FLAG_COMPLETE = false;
		HashMap<String, String> mapWhere = new HashMap<String, String>();
		mapWhere.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
		mapWhere.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, idStream);
		mapWhere.put(MainActivity.DB_COL_SRV_ID, idItem);

		ArrayList<HashMap<String, String>> arrRecords = new ArrayList<HashMap<String, String>>();
		if (dbC != null) {
			if (dbC.isOpen()) {
				MLog.log("Fetching percent DB is open");
				dbC.isAvailale();
				arrRecords = dbC.retrieveRecords(mapWhere);
			}
		}
		MLog.log("Fetching percent records found: " + arrRecords.size());
		// When several records share the same ids, only the first is used.
		if (arrRecords.size() > 0) {
			HashMap<String, String> record = arrRecords.get(0);
			try {
				long fileSize = Long.parseLong(record.get(MainActivity.DB_COL_SIZE));
				MLog.log("File size: " + fileSize);
				File file = new File(record.get(MainActivity.DB_COL_PATH_ORIG));
				if (file.exists()) {
					long fileDownloaded = file.length();
					if (fileDownloaded == fileSize) {
						FLAG_COMPLETE = true;
					}
				}
			} catch (NumberFormatException nfe) {
				FLAG_COMPLETE = false;
			}
		}
		return FLAG_COMPLETE;
	}

	/**
	 * Returns 0 when there is no record, the database is closed, the file is missing or the size
	 * does not parse.
	 */
	int getFileDownloadPercent(String idStream, String idItem) {
		MLog.log("Fetching percent idstream: " + idStream + ", iditem: "
				+ idItem);
		HashMap<String, String> mapWhere = new HashMap<String, String>();
		mapWhere.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
		mapWhere.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, idStream);
		mapWhere.put(MainActivity.DB_COL_SRV_ID, idItem);

		ArrayList<HashMap<String, String>> arrRecords = new ArrayList<HashMap<String, String>>();
		if (dbC != null) {
			if (dbC.isOpen()) {
				MLog.log("Fetching percent DB is open");
				dbC.isAvailale();
				arrRecords = dbC.retrieveRecords(mapWhere);
			}
		}
		MLog.log("Fetching percent records found: " + arrRecords.size());
		float percentage = 0;
		if (arrRecords.size() > 0) {
			HashMap<String, String> record = arrRecords.get(0);
			try {
				long fileSize = Long.parseLong(record.get(MainActivity.DB_COL_SIZE));
				MLog.log("File size: " + fileSize);
				File file = new File(record.get(MainActivity.DB_COL_PATH_ORIG));
				if (file.exists()) {
					long fileDownloaded = file.length();
					MLog.log("File length: " + fileDownloaded);
					// Long integer division truncates: 409602 bytes of 1048576 gives 40960200 /
					// 1048576 = 39, not 39.06.
					percentage = ((fileDownloaded * 100) / fileSize);
				}
			} catch (NumberFormatException nfe) {
				percentage = 0;
			}
		}
		return (int) percentage;
	}

	/** 
	 * Returns the file size or 0 if not found*/
	long getFileSize(String idStream, String idItem) {
		// A result of 0 makes doInBackground ask the server for content-length. A record whose
		// size is missing (parseLong of null throws NumberFormatException) or unparseable is
		// therefore treated as unknown.
		long size = 0;
		HashMap<String, String> mapWhere = new HashMap<String, String>();
		mapWhere.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
		mapWhere.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, idStream);
		mapWhere.put(MainActivity.DB_COL_SRV_ID, idItem);

		ArrayList<HashMap<String, String>> arrRecords = new ArrayList<HashMap<String, String>>();
		if (dbC != null) {
			if (dbC.isOpen()) {
				dbC.isAvailale();
				arrRecords = dbC.retrieveRecords(mapWhere);
			}
		}
		if (arrRecords.size() > 0) {
			HashMap<String, String> record = arrRecords.get(0);
			try {
				size = Long.parseLong(record.get(MainActivity.DB_COL_SIZE));
			} catch (NumberFormatException nfe) {}
		}
		return size;
	}

	/*
	 * Stores the file size in the download record
	 */
	void updateFileSize(String idStream, String idItem, String size) {
		HashMap<String, String> mapWhere = new HashMap<String, String>();
		mapWhere.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
		mapWhere.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, idStream);
		mapWhere.put(MainActivity.DB_COL_SRV_ID, idItem);

		// Nothing is written when the database is absent or closed. The next round then sees size
		// 0 again and reads content-length once more.
		if (dbC != null) {
			if (dbC.isOpen()) {
				dbC.isAvailale();
				HashMap<String, String> mapUpdate = new HashMap<String, String>();
				mapUpdate.put(MainActivity.DB_COL_SIZE, size);
				dbC.updateRecord(mapUpdate, mapWhere);
			}
		}

	}

	/**
	 * Only a RUNNING task counts; a PENDING or FINISHED task, or no task at all, gives false.
	 */
	public Boolean isOngoingDownload() {
		Boolean FLAG_ONGOING = false;
		if (downloadTask == null) {
			FLAG_ONGOING = false;
		} else if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
			FLAG_ONGOING = true;
		} else {
			FLAG_ONGOING = false;
		}
		MLog.log("ongoing download = " + FLAG_ONGOING);
		return FLAG_ONGOING;
	}

	/**
	 * Moves a finished download from its download record to a video record keyed by the same
	 * stream and item ids, stored in EXTRA_2 and EXTRA_3.
	 */
	void finishDownloadRecord(int position) {
		HashMap<String, String> mapWhere = new HashMap<String, String>();
		mapWhere.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
		mapWhere.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID,
				arrRecords.get(position).IdStream);
		mapWhere.put(MainActivity.DB_COL_SRV_ID, arrRecords.get(position).IdItem);
		if (dbC != null) {
			if (dbC.isOpen()) {
				dbC.isAvailale();
				// Delete from download table
				dbC.deleteRecord(mapWhere);

				// These values come from arrRecords, not from the deleted row, so position must
				// still point at the same record.
				String title = arrRecords.get(position).Title;
				String subTitle = arrRecords.get(position).SubTitle;
				String url = arrRecords.get(position).Url;
				String filePath = arrRecords.get(position).File;
				String subTitlePath = "";
				String caption = "";
				String idStream = arrRecords.get(position).IdStream;
				String idItem = arrRecords.get(position).IdItem;
				String indexVideo = "0";
				Long timestamp = System.currentTimeMillis();
				String mediaType = "";

				// The media type comes only from the URL's ending; any other ending leaves it
				// empty.
				if (url.endsWith("mp4") || url.endsWith("MP4")) {
					mediaType = "Video";
				} else if (url.endsWith("mp3") || url.endsWith("MP3")) {
					mediaType = "Audio";
				}

				String percentage = "100";
				HashMap<String, String> mapInsertVideoRecord = new HashMap<String, String>();
				mapInsertVideoRecord.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
				// Single quotes are doubled, as in SQL string literals, before the title is
				// stored.
				title = title.replace("'", "''");
				mapInsertVideoRecord.put(MainActivity.DB_COL_TITLE, title);
				mapInsertVideoRecord.put(MainActivity.DB_COL_URL, url);
				mapInsertVideoRecord.put(MainActivity.DB_COL_CAPTION, caption);
				mapInsertVideoRecord.put(MainActivity.DB_COL_SUB, subTitle);
				mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_1, percentage);
				mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_2, idStream);
				mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_3, idItem);
				mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_4, indexVideo);
				mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_5, filePath);
				mapInsertVideoRecord.put(MainActivity.DB_COL_TIMESTAMP,
						String.valueOf(timestamp));
				mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_6, subTitlePath);
				mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_7, mediaType);

				// Any earlier video record with the same ids is removed first, so completing the
				// same item twice still leaves a single row.
				HashMap<String, String> mapWhereVideo = new HashMap<String, String>();
				mapWhereVideo.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
				mapWhereVideo.put(MainActivity.DB_COL_EXTRA_2, idStream);
				mapWhereVideo.put(MainActivity.DB_COL_EXTRA_3, idItem);
				if (dbC != null) {
					if (dbC.isOpen()) {
						dbC.isAvailale();
						dbC.deleteRecord(mapWhereVideo);
						dbC.insertRecord(mapInsertVideoRecord);
					}
				}
			}
		}
	}

	/**
	 * The record is read before it is deleted because its path is needed afterwards to remove the
	 * file. Swapping these steps would lose the path.
	 */
	void deleteDownloadRecord(String idStream, String idItem) {
		HashMap<String, String> mapWhere = new HashMap<String, String>();
		mapWhere.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_DOWNLOAD);
		mapWhere.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, idStream);
		mapWhere.put(MainActivity.DB_COL_SRV_ID, idItem);

		ArrayList<HashMap<String, String>> arrRecords = new ArrayList<HashMap<String, String>>();
		if (dbC != null) {
			if (dbC.isOpen()) {
				dbC.isAvailale();
				arrRecords = dbC.retrieveRecords(mapWhere);
				// delete from the DB now the record
				dbC.deleteRecord(mapWhere);
			}
		}
		// When there is no matching record, or the database is closed, the file on disk is left in
		// place.
		if (arrRecords.size() > 0) {
			HashMap<String, String> record = arrRecords.get(0);
			String path = record.get(MainActivity.DB_COL_PATH_ORIG);
			File file = new File(path);
			if (file.exists()) {
				// The file exists, delete it
				file.delete();
			}
		}
	}
}
