/*
 * Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:android-database-sqlcipher), whose native
 * libraries are built for Android and cannot load in a JVM. It replaces SQLCipher with
 * io.github.willena:sqlite-jdbc (SQLite3 Multiple Ciphers), which encrypts the file with SQLCipher
 * 4's scheme. Every value and where-argument is bound as a parameter.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = 5;

    final Connection connection;

    SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /** Loads the driver's native library, as SQLCipher loads its own. */
    public static void loadLibs(Context context) {
        try {
            // The context is ignored and the JDBC driver's native library is loaded instead of
            // SQLCipher's; a failure surfaces as UnsatisfiedLinkError, as a missing library would.
            org.sqlite.SQLiteJDBCLoader.initialize();
        } catch (Exception e) {
            throw new UnsatisfiedLinkError(e.getMessage());
        }
    }

    public void execSQL(String sql) {
        execute(sql, new ArrayList<>());
    }

    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    public boolean isReadOnly() {
        try {
            return connection.isReadOnly();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = prepare(sql, selectionArgs == null ? new ArrayList<>() : Arrays.asList(selectionArgs));
             ResultSet results = statement.executeQuery()) {
            ResultSetMetaData columns = results.getMetaData();
            String[] names = new String[columns.getColumnCount()];
            for (int column = 0; column < names.length; column++) {
                names[column] = columns.getColumnLabel(column + 1);
            }
            MatrixCursor rows = new MatrixCursor(names);
            while (results.next()) {
                Object[] row = new Object[names.length];
                for (int column = 0; column < names.length; column++) {
                    row[column] = results.getObject(column + 1);
                }
                rows.addRow(row);
            }
            return new QueryCursor(rows);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * nullColumnHack is ignored here, so empty values give invalid SQL instead of a row with a
     * NULL column as in SQLCipher. Every conflict algorithm other than CONFLICT_REPLACE runs as a
     * plain INSERT, where SQLCipher also applies IGNORE, ABORT, FAIL and ROLLBACK.
     */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        List<Object> arguments = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : values.keySet()) {
            columns.append(columns.length() == 0 ? "" : ", ").append(column);
            marks.append(marks.length() == 0 ? "?" : ", ?");
            arguments.add(values.get(column));
        }
        execute((conflictAlgorithm == CONFLICT_REPLACE ? "INSERT OR REPLACE INTO " : "INSERT INTO ") + table
                + " (" + columns + ") VALUES (" + marks + ")", arguments);
        try (PreparedStatement statement = connection.prepareStatement("SELECT last_insert_rowid()");
             ResultSet results = statement.executeQuery()) {
            return results.getLong(1);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Empty values are not refused with IllegalArgumentException as in SQLCipher; here they give
     * an SQL error instead.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        List<Object> arguments = new ArrayList<>();
        StringBuilder assignments = new StringBuilder();
        for (String column : values.keySet()) {
            assignments.append(assignments.length() == 0 ? "" : ", ").append(column).append(" = ?");
            arguments.add(values.get(column));
        }
        return execute("UPDATE " + table + " SET " + assignments + where(whereClause, whereArgs, arguments), arguments);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        List<Object> arguments = new ArrayList<>();
        return execute("DELETE FROM " + table + where(whereClause, whereArgs, arguments), arguments);
    }

    private static String where(String whereClause, String[] whereArgs, List<Object> arguments) {
        if (whereArgs != null) {
            arguments.addAll(Arrays.asList(whereArgs));
        }
        return whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause;
    }

    private int execute(String sql, List<?> arguments) {
        try (PreparedStatement statement = prepare(sql, arguments)) {
            statement.execute();
            return statement.getUpdateCount();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    private PreparedStatement prepare(String sql, List<?> arguments) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int index = 0; index < arguments.size(); index++) {
            statement.setObject(index + 1, arguments.get(index));
        }
        return statement;
    }

    static android.database.SQLException failure(SQLException e) {
        return new android.database.SQLException(e.getMessage(), e);
    }

    private static final class QueryCursor extends CursorWrapper implements Cursor {
        QueryCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
