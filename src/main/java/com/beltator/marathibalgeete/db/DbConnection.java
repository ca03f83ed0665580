/*
 * Keeps every record of the app in one SQLite table. Its columns are all text with an empty
 * default, plus an integer _id. Callers describe rows as maps of column to value. whereClause
 * turns a map into "col = ?" terms with the values as bind arguments, and values turns a map into
 * ContentValues; both write null as "". open must run before the query methods, which use db
 * directly; isAvailale reopens the database on demand.
 */
package com.beltator.marathibalgeete.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.utilities.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's local store: one table of records, each a type and text columns. A column never set
 * reads as "". Conditions are equalities joined with AND, values are passed as parameters, and
 * rows come back in _id order. The methods are synchronized so the worker threads can share it.
 */
public class DbConnection extends SQLiteOpenHelper {

	public static final String DB_NAME = "zoncon.db";
	public static final int DB_VERSION = 1;
	public static final String TABLE = "records";

	/** Every column but _id. */
	public static final String[] COLUMNS = {
			MainActivity.DB_COL_TYPE, MainActivity.DB_COL_SRV_ID, MainActivity.DB_COL_FOREIGN_KEY,
			MainActivity.DB_COL_NAME, MainActivity.DB_COL_TITLE, MainActivity.DB_COL_SUB,
			MainActivity.DB_COL_CONTENT, MainActivity.DB_COL_URL, MainActivity.DB_COL_CAPTION,
			MainActivity.DB_COL_PATH_ORIG, MainActivity.DB_COL_SIZE, MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID,
			MainActivity.DB_COL_TIMESTAMP, MainActivity.DB_COL_EXTRA_1, MainActivity.DB_COL_EXTRA_2,
			MainActivity.DB_COL_EXTRA_3, MainActivity.DB_COL_EXTRA_4, MainActivity.DB_COL_EXTRA_5,
			MainActivity.DB_COL_EXTRA_6, MainActivity.DB_COL_EXTRA_7, MainActivity.DB_COL_EXTRA_10 };

	SQLiteDatabase db;

	public DbConnection(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Builds "CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL
		// DEFAULT '', ...)", with one text column for each entry in COLUMNS.
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + MainActivity.DB_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String col : COLUMNS)
			sql.append(", ").append(col).append(" TEXT NOT NULL DEFAULT ''");
		database.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

	public synchronized void open() {
		// The first call creates the file and runs onCreate.
		db = getWritableDatabase();
	}

	public synchronized Boolean isOpen() {
		return db != null && db.isOpen();
	}

	/** Makes sure the database can be used now, reopening it if it was closed. */
	public synchronized Boolean isAvailale() {
		if (!isOpen())
			open();
		return isOpen();
	}

	public synchronized ArrayList<HashMap<String, String>> retrieveRecords(HashMap<String, String> where) {
		ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		// Null columns selects every column. Ordering by _id returns rows in insertion order.
		Cursor c = db.query(TABLE, null, whereClause(where, args), args.toArray(new String[0]), null, null, MainActivity.DB_COL_ID);
		try {
			while (c.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++)
					map.put(c.getColumnName(i), c.getString(i));
				records.add(map);
			}
		} finally {
			c.close();
		}
		return records;
	}

	/** The _id of the first record that matches, or null. */
	public synchronized String retrieveId(HashMap<String, String> where) {
		ArrayList<HashMap<String, String>> records = retrieveRecords(where);
		return records.size() > 0 ? records.get(0).get(MainActivity.DB_COL_ID) : null;
	}

	public synchronized long insertRecord(HashMap<String, String> map) {
		// Returns the new row's _id, or -1 when the insert fails.
		return db.insert(TABLE, null, values(map));
	}

	public synchronized int updateRecord(HashMap<String, String> what, HashMap<String, String> where) {
		ArrayList<String> args = new ArrayList<String>();
		return db.update(TABLE, values(what), whereClause(where, args), args.toArray(new String[0]));
	}

	public synchronized int deleteRecord(HashMap<String, String> where) {
		ArrayList<String> args = new ArrayList<String>();
		return db.delete(TABLE, whereClause(where, args), args.toArray(new String[0]));
	}

	public synchronized void printRecords() {
		for (HashMap<String, String> record : retrieveRecords(new HashMap<String, String>()))
			MLog.log("Record: " + record);
	}

	static String whereClause(HashMap<String, String> where, ArrayList<String> args) {
		// A null or empty map gives a null clause, which matches every row. retrieveRecords then
		// returns all rows, updateRecord changes all rows, and deleteRecord removes all rows.
		if (where == null || where.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : where.entrySet()) {
			if (sb.length() > 0)
				sb.append(" AND ");
			// Example: {type=item, srv_id=5} gives "type = ? AND srv_id = ?" with args [item, 5].
			// The term order follows HashMap iteration, and args are added in the same loop so
			// each value stays aligned with its "?". Keys go into the SQL text as they are, so
			// they must be column names.
			sb.append(e.getKey()).append(" = ?");
			args.add(e.getValue() == null ? "" : e.getValue());
		}
		return sb.toString();
	}

	static ContentValues values(HashMap<String, String> map) {
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, String> e : map.entrySet())
			cv.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
		return cv;
	}
}
