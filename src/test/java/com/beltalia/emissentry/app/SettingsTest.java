/*
 * Tests the server settings popup and the end-user agreement screen through the activity's menu.
 * The save helper opens the popup, types both URLs, presses save, and returns either the warning
 * text or null when the popup closed. The tests read the stored URLs back from the server-details
 * preferences and check what the login WebView loaded. They cover how URLs are normalised, which
 * hosts and paths are refused, what a reset does, and how the agreement screen changes the action
 * bar and returns to the login screen.
 */
package com.beltalia.emissentry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.beltalia.emissentry.app.fragments.EulaFragment;

import org.junit.Test;

/**
 * Server settings, with the rules of what they accept, and the end-user agreement.
 */
public class SettingsTest extends SentryTestBase {

    /**
     * The identity URL ends in a testing path, the kind the settings accept.
     */
    static final String IDENTITY = "https://login.beltalia.example/testing/connect/authorize";
    static final String ENROLLMENT = "https://enrollment.beltalia.example/api";

    /**
     * The same preferences file in which the app keeps both server URLs.
     */
    SharedPreferences servers() {
        return app.getSharedPreferences(app.getString(R.string.com_beltalia_sentry_server_details), Context.MODE_PRIVATE);
    }

    DialogFragment openSettings() {
        shadowOf(activity).clickMenuItem(R.id.settings);
        idle();
        return dialog("SettingsPopup");
    }

    /** Types both URLs and saves; returns the warning shown, or null when the popup closed. */
    String save(String identity, String enrollment) {
        // A new popup is opened for each call, because the previous one has been dismissed.
        DialogFragment settings = openSettings();
        ((EditText) settings.requireView().findViewById(R.id.settings_popup_identity_server_edit_text)).setText(identity);
        ((EditText) settings.requireView().findViewById(R.id.settings_popup_enrollment_server_edit_text)).setText(enrollment);
        settings.requireView().findViewById(R.id.settings_popup_save).performClick();
        idle();
        if (dialog("SettingsPopup") == null) {
            return null;
        }
        String warning = ((TextView) settings.requireView().findViewById(R.id.settings_popup_warning)).getText().toString();
        // The popup is dismissed so that it is not still open on the next call.
        settings.dismiss();
        idle();
        return warning;
    }

    @Test
    public void savedServersResetTheDatabaseAndRestartSignIn() {
        start();
        app.getDatabase().execSQL("INSERT INTO Certificate (RequestId, StatusCode) VALUES ('request-1', 200)");

        // A trailing slash is dropped, and the enrollment URL is trimmed and lowercased, so both
        // are stored as the constants.
        assertNull(save(IDENTITY + "/", " " + ENROLLMENT.toUpperCase()));

        assertEquals(IDENTITY, servers().getString(app.getString(R.string.sharedpreferences_identity_server_url), null));
        assertEquals(ENROLLMENT, servers().getString(app.getString(R.string.sharedpreferences_enrollment_server_url), null));
        // Saving new servers empties the Certificate table, and the login page reloads from the
        // new identity URL.
        assertEquals(0, StartTest.count(app.getDatabase()));
        WebView login = activity.findViewById(R.id.login_web_view);
        assertTrue(shadowOf(login).getLastLoadedUrl().startsWith(IDENTITY + "?"));

        DialogFragment settings = openSettings();
        assertEquals(IDENTITY, ((EditText) settings.requireView()
                .findViewById(R.id.settings_popup_identity_server_edit_text)).getText().toString());
        // Reset stores an empty identity URL, so sign-in goes back to the built-in identity server
        // base URL.
        settings.requireView().findViewById(R.id.settings_popup_reset).performClick();
        idle();
        assertEquals("", servers().getString(app.getString(R.string.sharedpreferences_identity_server_url), null));
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.login_web_view)).getLastLoadedUrl()
                .startsWith(app.getString(R.string.identity_server_base_url) + "?"));
    }

    @Test
    public void settingsRules() {
        start();

        assertEquals(app.getString(R.string.settings_invalid_url), save("not a url", ""));
        assertEquals(app.getString(R.string.settings_invalid_url), save("", "http://"));
        // A foreign host, an ftp scheme or a loopback URL without a testing path each gets the
        // unknown-host warning.
        assertEquals(app.getString(R.string.settings_host_unknown), save("https://login.elsewhere.example/connect/authorize", ""));
        assertEquals(app.getString(R.string.settings_host_unknown), save("", "ftp://enrollment.beltalia.example/api"));
        assertEquals(app.getString(R.string.settings_host_unknown), save("", "http://127.0.0.1:8080/elsewhere"));
        // An unchanged pair only closes the popup.
        assertNull(save("", ""));
        assertNull(servers().getString(app.getString(R.string.sharedpreferences_identity_server_url), null));
        // A URL on this machine passes the testing pattern.
        assertNull(save("", "http://127.0.0.1:8080/testing/enrollment"));
    }

    @Test
    public void endUserAgreementShowsWithAnUpArrowThatGoesBack() {
        start();

        shadowOf(activity).clickMenuItem(R.id.end_user_agreement);
        idle();

        // The agreement replaces the fragment in the container, and the action bar shows its title
        // and an up arrow.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EulaFragment);
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(app.getString(R.string.eula_title), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The agreement is loaded as data into its WebView, not from a URL.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.eula_web_view)).getLastLoadData().data
                .contains("End user agreement"));

        // The up arrow is the android.R.id.home menu item; it brings the login screen back and
        // restores the app name as the title.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Login").isVisible());
        assertEquals(app.getString(R.string.app_name), actionBar.getTitle());
    }
}
