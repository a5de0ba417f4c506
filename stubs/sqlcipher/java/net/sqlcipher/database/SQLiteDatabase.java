/*
 * Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:android-database-sqlcipher), whose native
 * libraries are built for Android and cannot load in a JVM. It hands every call on to
 * android.database.sqlite, which Robolectric runs, and does not encrypt.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** SQLCipher loads its native libraries here; the stand-in has none. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public boolean isReadOnly() {
        return database.isReadOnly();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new QueryCursor(database.rawQuery(sql, selectionArgs));
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    private static final class QueryCursor extends CursorWrapper implements Cursor {
        QueryCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
