/*
 * Checks the first screen and the encrypted database under Robolectric. The first test asserts the
 * toolbar items, the floating button, the Login fragment and a dialog, then prints a summary line.
 * The database tests reach the database through app.getDatabase() and DatabaseHelper. restart()
 * closes the helper, clears its static instance and reruns the application's onCreate, so the next
 * getDatabase() opens the file again. tables and count read COUNT(*) from the schema and from the
 * Certificate table.
 */
package com.beltalia.emissentry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.SQLException;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.beltalia.emissentry.a.DatabaseHelper;
import com.beltalia.emissentry.app.fragments.LoginFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, which the README's start command runs and prints.
 */
public class StartTest extends SentryTestBase {

    @Test
    public void startShowsToolbarMenuButtonAndLogin() {
        start();

        assertNotNull(activity.getSupportActionBar());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.settings).isVisible());
        assertTrue(menu.findItem(R.id.end_user_agreement).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.float_problem_add).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Login") instanceof LoginFragment);
        // The package is not signed by its maker.
        assertNotNull(dialog("Tampered Dialog"));
        // count would throw if Certificate were missing, so this shows the table exists and is
        // empty on a fresh start.
        assertEquals(0, count(app.getDatabase()));

        System.out.println("Started " + activity.getTitle() + ": toolbar menu [" + menu.findItem(R.id.settings).getTitle()
                + ", " + menu.findItem(R.id.end_user_agreement).getTitle() + "], floating button shown, screen "
                + activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName()
                + " loading " + shadowOf((WebView) activity.findViewById(R.id.login_web_view)).getLastLoadedUrl()
                + ", dialog shown: " + dialog("Tampered Dialog").getClass().getSimpleName()
                + ", database tables made from " + app.getString(R.string.patch_file_name));
    }

    @Test
    public void databaseIsEncryptedKeepsItsRowsAcrossARestartAndOpensOnlyWithTheSameId() throws Exception {
        app.getDatabase().execSQL("INSERT INTO Certificate (RequestId, StatusCode) VALUES ('request-1', 202)");
        restart();

        File file = app.getDatabasePath(app.getString(R.string.database_name));
        // ISO-8859-1 maps each byte to one char, so any plain text in the file survives into the
        // string.
        String bytes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // A plain SQLite file begins with this header; its absence and the missing row text show
        // the file is encrypted.
        assertFalse(bytes.contains("SQLite format 3"));
        assertFalse(bytes.contains("request-1"));
        assertEquals(1, count(app.getDatabase()));

        // UNIQUE_ID must exist to be deleted; without it the next getDatabase() fails with
        // SQLException, so the key depends on that file.
        assertTrue(new File(app.getApplicationInfo().dataDir, "UNIQUE_ID").delete());
        restart();
        assertThrows(SQLException.class, app::getDatabase);
    }

    void restart() {
        // Closing first frees the connection; nulling the static field makes getInstance build a
        // new helper.
        DatabaseHelper.getInstance(app).close();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        app.onCreate();
    }

    @Test
    public void patchesRunInVersionOrderAndUpgradesOnlyApplyLaterVersions() {
        SQLiteDatabase database = app.getDatabase();
        DatabaseHelper helper = DatabaseHelper.getInstance(app);

        database.execSQL("DROP TABLE Certificate");
        // Old and new version are both 1, so no patch applies and the dropped table stays gone.
        helper.onUpgrade(database, 1, 1);
        assertEquals(0, tables(database));
        // From version 0 to 1 the upgrade recreates the table.
        helper.onUpgrade(database, 0, 1);
        assertEquals(1, tables(database));

        database.execSQL("DROP TABLE Certificate");
        helper.onCreate(database);
        assertEquals(0, count(database));
    }

    static int tables(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE name = ?", new String[]{ "Certificate" });
        // COUNT(*) always yields one row, so moveToFirst needs no check.
        cursor.moveToFirst();
        int tables = cursor.getInt(0);
        cursor.close();
        return tables;
    }

    public static int count(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM Certificate", null);
        cursor.moveToFirst();
        int rows = cursor.getInt(0);
        cursor.close();
        return rows;
    }
}
