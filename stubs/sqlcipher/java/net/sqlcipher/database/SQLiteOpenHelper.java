/*
 * Stand-in for SQLCipher's SQLiteOpenHelper (net.zetetic:android-database-sqlcipher), whose native
 * libraries are built for Android and cannot load in a JVM. It opens the file through
 * io.github.willena:sqlite-jdbc (SQLite3 Multiple Ciphers), keyed with the password in SQLCipher
 * 4's scheme, and keeps the version in PRAGMA user_version.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.sqlite.JDBC;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

public abstract class SQLiteOpenHelper {

    private final File file;

    private final int version;

    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        this.file = context.getDatabasePath(name);
        this.version = version;
    }

    /** Gives the open database, or opens it with the password; a wrong one fails with the driver's message. */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        file.getParentFile().mkdirs();
        try {
            Connection connection = JDBC.createConnection(JDBC.PREFIX + file.getPath(),
                    new SQLiteMCSqlCipherConfig().setLegacy(4).withKey(password).build().toProperties());
            SQLiteDatabase opened = new SQLiteDatabase(connection);
            try {
                int oldVersion = userVersion(opened);
                if (oldVersion < version) {
                    connection.setAutoCommit(false);
                    if (oldVersion == 0) {
                        onCreate(opened);
                    } else {
                        onUpgrade(opened, oldVersion, version);
                    }
                    opened.execSQL("PRAGMA user_version = " + version);
                    connection.commit();
                    connection.setAutoCommit(true);
                }
                onOpen(opened);
            } catch (RuntimeException | SQLException e) {
                connection.close();
                throw e;
            }
            database = opened;
            return database;
        } catch (SQLException e) {
            throw SQLiteDatabase.failure(e);
        }
    }

    private static int userVersion(SQLiteDatabase database) {
        net.sqlcipher.Cursor cursor = database.rawQuery("PRAGMA user_version", null);
        cursor.moveToFirst();
        int version = cursor.getInt(0);
        cursor.close();
        return version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public synchronized void close() {
        if (database != null) {
            try {
                database.connection.close();
            } catch (SQLException e) {
                throw SQLiteDatabase.failure(e);
            }
            database = null;
        }
    }
}
