/*
 * Exercises EngagementStorage against a Robolectric application, walking one table through insert,
 * update, lookups by id and by column value, a full scan, a single delete and a clear. The result
 * is checked after each step. row builds the two-column values used both as the sample row given
 * to the constructor and as the inserted data.
 */
package com.microsoft.azure.engagement.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngagementStorageTest {

  private static ContentValues row(String name, int count) {
    ContentValues values = new ContentValues();
    values.put("name", name);
    values.put("count", count);
    return values;
  }

  @Test
  public void putUpdateGetScanAndClear() {
    // The sample row is not stored as data, since the store is still empty on the next line.
    EngagementStorage storage = new EngagementStorage(RuntimeEnvironment.getApplication(), "engagement.db", 1,
        "events", row("", 0), null);
    assertTrue(storage.isEmpty());
    long first = storage.put(row("open", 1));
    long second = storage.put(row("close", 2));

    assertTrue(storage.update(first, row("open", 5)));
    assertEquals(Integer.valueOf(5), storage.get(first).getAsInteger("count"));
    // A lookup by column value returns the whole row, including the generated id under the oid
    // key, which must equal what put returned.
    assertEquals(Long.valueOf(second), storage.get("name", "close").getAsLong("oid"));
    assertNull(storage.get("name", "missing"));

    List<String> names = new ArrayList<>();
    EngagementStorage.Scanner scanner = storage.getScanner();
    for (ContentValues values : scanner) {
      names.add(values.getAsString("name"));
    }
    scanner.close();
    assertEquals(2, names.size());
    assertTrue(names.contains("open") && names.contains("close"));

    storage.delete(second);
    assertNull(storage.get(second));
    storage.clear();
    assertTrue(storage.isEmpty());
    // Updating an id that clear removed reports false rather than inserting a new row.
    assertFalse(storage.update(first, row("gone", 0)));
    storage.close();
  }
}
