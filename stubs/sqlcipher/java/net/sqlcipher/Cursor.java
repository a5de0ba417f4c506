/*
 * Stand-in for SQLCipher (net.zetetic:android-database-sqlcipher), whose native libraries are
 * built for Android and cannot load in a JVM; see database/SQLiteDatabase.
 */
package net.sqlcipher;

/**
 * A query result, as android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
