/*
 * Starts the app under device conditions changed one at a time from the base setup, and checks
 * which popup the activity shows and whether closing it finishes the activity. A rooted build, a
 * missing lock screen and a package signed by another key each lead to a dialog fragment found by
 * its tag. A debugger is faked with a shadow of Debug, and the main looper clock is moved by hand
 * to reach the check period exactly. The last test checks only KeyGenerator's output shape and
 * determinism.
 */
package com.beltalia.emissentry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.beltalia.emissentry.app.controller.SentryActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

/**
 * Root detection, the lock-screen check, the tamper check and the debugger watch,
 * and the rules of the database key.
 */
public class DeviceSecurityTest extends SentryTestBase {

    @Test
    public void rootedDeviceGetsTheRootedDialogWhoseCloseEndsTheApp() {
        // Build tags of "test-keys" replace the base's "release-keys", and that is what makes the
        // device count as rooted here.
        ShadowBuild.setTags("test-keys");
        start();

        DialogFragment rooted = dialog("SentryActivity");
        // The rooted dialog hides its settings button, so closing is the only way out.
        assertEquals(View.GONE, rooted.requireView().findViewById(R.id.unsecured_device_popup_settings).getVisibility());
        rooted.requireView().findViewById(R.id.unsecured_device_popup_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cleanDeviceWithALockScreenGetsNoDialog() {
        start();

        // The base setup gives a secure lock screen and release tags, so nothing is shown under
        // the "SentryActivity" tag.
        assertNull(dialog("SentryActivity"));
    }

    @Test
    public void deviceWithoutALockScreenIsAskedForOneOnEveryResume() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        start();

        DialogFragment unsecured = dialog("SentryActivity");
        unsecured.requireView().findViewById(R.id.unsecured_device_popup_settings).performClick();
        // The settings button opens the system settings screen, and after the looper runs, the
        // popup is gone.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        idle();
        assertNull(dialog("SentryActivity"));

        // Pausing and resuming repeats the lock-screen check, so the popup comes back while the
        // lock screen is still missing.
        controller.pause().resume();
        idle();
        dialog("SentryActivity").requireView().findViewById(R.id.unsecured_device_popup_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void packageSignedByAnotherKeyGetsTheTamperedDialog() {
        // No changes are needed, because the base setup already signs the package with the
        // "Another signer" certificate.
        start();

        DialogFragment tampered = dialog("Tampered Dialog");
        // The tampered dialog cannot be cancelled with back or an outside touch, so its close
        // button is the only way out.
        assertFalse(tampered.isCancelable());
        tampered.requireView().findViewById(R.id.unsecured_device_popup_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = AttachedDebugger.class)
    public void attachedDebuggerEndsTheAppAfterTenSecondsOnlyWithTheDefaultIdentityServer() {
        // The check period comes from the app's resources, so this test follows any change to that
        // value.
        int period = app.getResources().getInteger(R.integer.int_10000);
        long started = SystemClock.uptimeMillis();
        start();
        // Showing the screen moves the clock on by a few frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + period - 1 - SystemClock.uptimeMillis()));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());

        // A screen that a rotation destroyed checks no more.
        start();
        SentryActivity rotated = activity;
        // After recreate, the old instance must not be finished by a check that was still pending,
        // while the new instance is.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(period));
        assertFalse(rotated.isFinishing());
        assertTrue(controller.get().isFinishing());

        // With the identity server URL pointing at a testing path, three whole periods pass
        // without the activity finishing.
        app.getSharedPreferences(app.getString(R.string.com_beltalia_sentry_server_details), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.sharedpreferences_identity_server_url),
                        "https://login.beltalia.example/testing/connect/authorize").commit();
        start();
        for (int check = 0; check < 3; check++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(period));
            assertFalse(activity.isFinishing());
        }
    }

    /** A debugger is attached. */
    @Implements(Debug.class)
    public static class AttachedDebugger {
        @Implementation
        protected static boolean isDebuggerConnected() {
            return true;
        }
    }

    @Test
    public void databaseKeyIsStableForOneIdAndDiffersForAnother() {
        String key = KeyGenerator.getKey("1f0e4c2a-id");

        assertEquals(key, KeyGenerator.getKey("1f0e4c2a-id"));
        assertNotEquals(key, KeyGenerator.getKey("1f0e4c2a-other"));
        // Sixty-four lowercase hex digits means the key is 32 bytes, written as hex.
        assertTrue(key.matches("[0-9a-f]{64}"));
    }
}
