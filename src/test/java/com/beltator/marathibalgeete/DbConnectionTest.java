/*
 * Checks the rules of the application's shared DbConnection on one set of three records: matching
 * on several conditions at once, result order, empty values for unset columns, id lookup, and
 * updates and deletes limited to the matching rows.
 */
package com.beltator.marathibalgeete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beltator.marathibalgeete.db.DbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** The rules of the local store. */
@RunWith(RobolectricTestRunner.class)
public class DbConnectionTest {

	/**
	 * Pairs alternating key and value arguments. An odd count throws on the last key.
	 */
	static HashMap<String, String> map(String... keysAndValues) {
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	@Test
	public void recordsAreMatchedByAllConditionsInIdOrderWithEmptyUnsetColumns() {
		DbConnection db = ((ZonConApplication) RuntimeEnvironment.getApplication()).conn;
		// The first record inserted has server id 2, so its coming back first shows that results
		// follow insertion id, not server id. The apostrophe in the title checks that values are
		// stored with quoting intact.
		db.insertRecord(map(MainActivity.DB_COL_TYPE, "item", MainActivity.DB_COL_SRV_ID, "2", MainActivity.DB_COL_TITLE, "it's b"));
		db.insertRecord(map(MainActivity.DB_COL_TYPE, "item", MainActivity.DB_COL_SRV_ID, "1"));
		db.insertRecord(map(MainActivity.DB_COL_TYPE, "stream", MainActivity.DB_COL_SRV_ID, "1"));

		ArrayList<HashMap<String, String>> items = db.retrieveRecords(map(MainActivity.DB_COL_TYPE, "item"));
		assertEquals(2, items.size());
		assertEquals("2", items.get(0).get(MainActivity.DB_COL_SRV_ID));
		assertEquals("it's b", items.get(0).get(MainActivity.DB_COL_TITLE));
		// A column never set comes back as an empty string, not null, even the last extra column.
		assertEquals("", items.get(1).get(MainActivity.DB_COL_TITLE));
		assertEquals("", items.get(1).get(MainActivity.DB_COL_EXTRA_10));

		HashMap<String, String> both = map(MainActivity.DB_COL_TYPE, "item", MainActivity.DB_COL_SRV_ID, "1");
		assertEquals(items.get(1).get(MainActivity.DB_COL_ID), db.retrieveId(both));
		// retrieveId gives null when no record matches.
		assertNull(db.retrieveId(map(MainActivity.DB_COL_TYPE, "url")));

		// Only the one record matching both conditions changes. The other item keeps an empty
		// DB_COL_EXTRA_2.
		assertEquals(1, db.updateRecord(map(MainActivity.DB_COL_EXTRA_2, "_"), both));
		assertEquals("_", db.retrieveRecords(both).get(0).get(MainActivity.DB_COL_EXTRA_2));
		assertEquals("", db.retrieveRecords(map(MainActivity.DB_COL_SRV_ID, "2")).get(0).get(MainActivity.DB_COL_EXTRA_2));

		// The delete removes only the matching record, leaving one item and the stream.
		assertEquals(1, db.deleteRecord(both));
		assertEquals(1, db.retrieveRecords(map(MainActivity.DB_COL_TYPE, "item")).size());
		assertEquals(1, db.retrieveRecords(map(MainActivity.DB_COL_TYPE, "stream")).size());
	}
}
