/*
 * Stores rows of ContentValues in one SQLite table whose column types come from sample values in a
 * schema, and falls back to a capped in-memory map once a database call throws. Each public
 * operation checks mIMDB: while it is null the work goes to SQLite through getDatabase, and a
 * RuntimeException calls switchToInMemory, which creates the map and reports to the listener. Put,
 * update and new scan iterators then carry on against the map, while get, delete and clear just
 * return. Rows are read back through buildValues, and bulk reads go through Scanner, whose
 * iterator picks the cursor or the map each time it is created.
 */
package com.microsoft.azure.engagement.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.Closeable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class EngagementStorage implements Closeable {

    private final Context mContext;
    private final SQLiteManager mManager;
    private final ErrorListener mErrorListener;
    /**
     * Null while SQLite is in use; set by switchToInMemory and set back to null only by close,
     * after which the next call tries SQLite again.
     */
    private Map<Long, ContentValues> mIMDB;
    /**
     * Next oid handed out for in-memory rows; it starts at 0 and is never reset by clear, close or
     * a new map, so in-memory oids keep increasing.
     */
    private long mIMDBAutoInc;

    public EngagementStorage(final Context context, final String databaseName, final int databaseVersion, final String tableName, final ContentValues schema, final ErrorListener errorListener) {
        mContext = context;
        mManager = new SQLiteManager(context, databaseName, databaseVersion, tableName, schema);
        mErrorListener = errorListener;
    }

    /**
     * A failure on the first open deletes the database file by name, losing every stored row, and
     * then retries once. A second failure reaches the caller, which switches to memory.
     */
    private SQLiteDatabase getDatabase() throws RuntimeException {
        try {
            return mManager.getWritableDatabase();
        } catch (RuntimeException ex) {
            mContext.deleteDatabase(mManager.getDBName());
            return mManager.getWritableDatabase();
        }
    }

    /**
     * Each call builds a new empty map, so any rows held in an earlier map are dropped. Insertion
     * order is kept, and removeEldestEntry makes the 301st put evict the earliest-inserted row.
     */
    private void switchToInMemory(final String operation, final RuntimeException ex) {
        mIMDB = new LinkedHashMap<Long, ContentValues>() {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, ContentValues> eldest) {
                return size() > 300;
            }
        };
        if (mErrorListener != null)
            mErrorListener.onError(operation, ex);
    }

    /**
     * Returns the new row's oid. In SQLite mode it is the id from insertOrThrow; in memory mode it
     * is the counter.
     */
    public Long put(ContentValues value) {
        if (mIMDB == null) {
            try {
                long oid = getDatabase().insertOrThrow(mManager.getTableName(), null, value);
                // An unfiltered, unordered query counts all rows. With 300 rows, this insert makes
                // 301, so the first row the cursor returns is deleted and the count goes back to
                // 300.
                Cursor cursor = getCursor(null, null);
                try {
                    if (cursor.getCount() > 300) {
                        cursor.moveToNext();
                        // Column 0 is oid because onCreate declares it first.
                        delete(cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
                return oid;
            } catch (RuntimeException ex) {
                switchToInMemory("put", ex);
            }
        }
        // Writes the oid into the caller's own ContentValues, so get and scans return it as part
        // of the row. The post-increment means the first in-memory put returns 0.
        value.put("oid", mIMDBAutoInc);
        mIMDB.put(mIMDBAutoInc, value);
        return mIMDBAutoInc++;
    }

    public boolean update(long oid, ContentValues values) {
        if (mIMDB == null) {
            try {
                // True when at least one row has that oid.
                return getDatabase().update(mManager.getTableName(), values, "oid = ?", new String[]{String.valueOf(oid)}) > 0;
            } catch (RuntimeException ex) {
                switchToInMemory("update", ex);
            }
        }
        // Right after a switch the map is empty, so this returns false. Otherwise the stored
        // object is changed in place and keys not in values are kept.
        ContentValues value = mIMDB.get(oid);
        if (value == null)
            return false;
        value.putAll(values);
        return true;
    }

    public void delete(long oid) {
        if (mIMDB == null) {
            try {
                getDatabase().delete(mManager.getTableName(), "oid = ?", new String[] {String.valueOf(oid)});
            } catch (RuntimeException ex) {
                // Nothing is removed after a failure, since the new map starts empty.
                switchToInMemory("delete", ex);
            }
        } else {
            mIMDB.remove(oid);
        }
    }

    public ContentValues get(long oid) {
        return get("oid", oid);
    }

    /**
     * Returns the first matching row, or null when nothing matches or the SQLite query fails.
     */
    public ContentValues get(String key, Object value) {
        ContentValues cv = null;
        if (mIMDB == null) {
            try {
                Cursor cursor = getCursor(key, value);
                try {
                    if (cursor.moveToFirst())
                        cv = buildValues(cursor);
                } finally {
                    cursor.close();
                }
            } catch (RuntimeException ex) {
                switchToInMemory("get", ex);
            }
        } else {
            if ("oid".equals(key)) {
                // Map keys are Long, so a lookup only hits when value is a Long. get(long) boxes
                // to Long; an Integer 5 passed here finds nothing.
                cv = mIMDB.get(value);
            } else {
                for (ContentValues candidate : mIMDB.values()) {
                    // A linear scan in insertion order with equals, so types must match exactly:
                    // Integer 5 does not equal a stored Long 5.
                    if (value.equals(candidate.get(key))) {
                        cv = candidate;
                        break;
                    }
                }
            }
        }
        return cv;
    }

    /**
     * Asks a fresh Scanner for a single row; in SQLite mode this runs a query over the whole
     * table, and close releases that cursor.
     */
    public boolean isEmpty() {
        Scanner scanner = getScanner(null, null);
        boolean empty = !scanner.iterator().hasNext();
        scanner.close();
        return empty;
    }

    public Scanner getScanner() {
        return getScanner(null, null);
    }

    public Scanner getScanner(String key, Object value) {
        return new Scanner(key, value);
    }

    /**
     * Converts the cursor's current row. Null columns are left out, so the key is absent rather
     * than null. Schema samples pick the getter: a Boolean sample, or a column missing from the
     * schema, falls through to getString, so a stored true comes back as the string "1".
     */
    private ContentValues buildValues(Cursor cursor) {
        ContentValues output = new ContentValues();
        for(int i = 0; i < cursor.getColumnCount(); i++) {
            if (cursor.isNull(i))
                continue;
            String name = cursor.getColumnName(i);
            if (name.equals("oid")) {
                output.put(name, cursor.getLong(i));
                continue;
            }
            Object sample = mManager.getSchema().get(name);
            if (sample instanceof byte[]) {
                output.put(name, cursor.getBlob(i));
            } else if (sample instanceof Double) {
                output.put(name, cursor.getDouble(i));
            } else if (sample instanceof Float) {
                output.put(name, cursor.getFloat(i));
            } else if (sample instanceof Integer) {
                output.put(name, cursor.getInt(i));
            } else if (sample instanceof Long) {
                output.put(name, cursor.getLong(i));
            } else if (sample instanceof Short) {
                output.put(name, cursor.getShort(i));
            } else {
                output.put(name, cursor.getString(i));
            }
        }
        return output;
    }

    /**
     * A null key selects every row. The key is pasted into the WHERE clause as a column name,
     * while the value is bound as a string argument. No ordering is requested.
     */
    private Cursor getCursor(String key, Object value) throws RuntimeException {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(mManager.getTableName());
        String[] selectionArgs = null;
        if (key != null) {
            builder.appendWhere(key + " = ?");
            selectionArgs = new String[] {String.valueOf(value.toString())};
        }
        return builder.query(getDatabase(), null, null, selectionArgs, null, null, null);
    }

    public void clear() {
        if (mIMDB == null) {
            try {
                getDatabase().delete(mManager.getTableName(), null, null);
            } catch (RuntimeException ex) {
                switchToInMemory("clear", ex);
            }
        } else {
            mIMDB.clear();
        }
    }

    /**
     * In SQLite mode only the connection closes; the helper reopens it on the next
     * getWritableDatabase. In memory mode the rows are discarded and SQLite is tried again
     * afterwards.
     */
    @Override
    public void close() {
        if (mIMDB == null) {
            try {
                getDatabase().close();
            } catch (RuntimeException ex) {
                switchToInMemory("close", ex);
            }
        } else {
            mIMDB.clear();
            mIMDB = null;
        }
    }

    /**
     * Creates the table from the schema on first open and rebuilds it when the version number
     * rises.
     */
    private static class SQLiteManager extends SQLiteOpenHelper {

        private final String mDBName;
        private final String mTableName;
        private final ContentValues mSchema;

        private SQLiteManager(final Context context, final String databaseName, final int databaseVersion, final String tableName, final ContentValues schema) {
            super(context, databaseName, null, databaseVersion);
            mDBName = databaseName;
            mTableName = tableName;
            mSchema = schema;
        }

        /**
         * Builds the column types from each sample value's class. Double or Float becomes REAL,
         * any other Number or Boolean becomes INTEGER, byte[] becomes BLOB and everything else
         * becomes TEXT. Names are wrapped in backticks, and oid comes first.
         */
        @Override public void onCreate(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder("CREATE TABLE `");
            builder.append(mTableName);
            builder.append("` (oid INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, Object> column : mSchema.valueSet()) {
                builder.append(", `").append(column.getKey()).append("` ");
                Object value = column.getValue();
                if (value instanceof Double || value instanceof Float) {
                    builder.append("REAL");
                } else if (value instanceof Number || value instanceof Boolean) {
                    builder.append("INTEGER");
                } else if (value instanceof byte[]) {
                    builder.append("BLOB");
                } else {
                    builder.append("TEXT");
                }
            }
            db.execSQL(builder.append(");").toString());
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version increase discards every stored row.
            db.execSQL("DROP TABLE `" + mTableName + "`");
            onCreate(db);
        }

        public String getDBName() {
            return mDBName;
        }

        private String getTableName() {
            return mTableName;
        }

        private ContentValues getSchema() {
            return mSchema;
        }
    }

    /**
     * Reads rows through the storage's current mode. It holds at most one cursor, which the caller
     * must release with close.
     */
    public class Scanner implements Closeable, Iterable<ContentValues> {

        private final String key;
        private final Object value;
        private Cursor cursor;

        private Scanner(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Closes only the cursor, never the database.
         */
        @Override public void close() {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (RuntimeException ex) {
                    switchToInMemory("scan", ex);
                }
            }
        }

        /**
         * Each call closes the previous cursor and opens a new query, so in SQLite mode only the
         * latest iterator from a Scanner can be used. If opening fails, control falls through to
         * the map iterator below.
         */
        @Override public Iterator<ContentValues> iterator() {
            if (mIMDB == null) {
                // SQL database mode

                try {
                    close();
                    cursor = getCursor(key, value);
                    return new Iterator<ContentValues>() {

                        // Null means the cursor has not yet been moved for the next element.
                        // hasNext moves it once and caches the answer, and next resets the cache,
                        // so repeated hasNext calls skip no rows.
                        Boolean hasNext;

                        @Override public boolean hasNext() {
                            if (hasNext == null) {
                                try {
                                    hasNext = cursor.moveToNext();
                                } catch(RuntimeException ex) {
                                    // A failed move ends this iteration with false, releases the
                                    // cursor and puts the whole storage into memory mode.
                                    hasNext = false;
                                    close();
                                    cursor = null;
                                    switchToInMemory("scan", ex);
                                }
                            }
                            return hasNext;
                        }

                        @Override public ContentValues next() {
                            if (!hasNext())
                                throw new NoSuchElementException();
                            hasNext = null;
                            // Reads the row that hasNext just moved the cursor to.
                            return buildValues(cursor);
                        }

                        @Override public void remove() {
                            throw new UnsupportedOperationException();
                        }

                    };
                } catch (RuntimeException ex) {
                    switchToInMemory("scan", ex);
                }
            }

            // Else, IMDB mode

            return new Iterator<ContentValues>() {

                // Walks the live map in insertion order, so a put or delete on the storage during
                // iteration makes the LinkedHashMap iterator throw
                // ConcurrentModificationException.
                Iterator<ContentValues> iterator = mIMDB.values().iterator();

                boolean advanced;
                ContentValues next;

                // Skips forward to the next row matching key and value, where a null key matches
                // every row. The advanced flag keeps repeated calls from skipping rows, and next
                // clears it.
                @Override public boolean hasNext() {
                    if (!advanced) {
                        next = null;
                        while (iterator.hasNext()) {
                            ContentValues candidate = iterator.next();
                            if (key == null || value.equals(candidate.get(key))) {
                                next = candidate;
                                break;
                            }
                        }
                        advanced = true;
                    }
                    return (next != null);
                }

                @Override public ContentValues next() {
                    if (!hasNext())
                        throw new NoSuchElementException();
                    advanced = false;
                    return next;
                }

                @Override public void remove() {
                    throw new UnsupportedOperationException();
                }

            };
        }

    }

    public interface ErrorListener {
        void onError(String operation, RuntimeException ex);
    }

}
