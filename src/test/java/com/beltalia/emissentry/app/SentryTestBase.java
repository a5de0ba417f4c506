/*
 * Base of the Robolectric tests: before each test it sets up a device with release tags and a
 * secure lock screen, and signs the package with a certificate issued from a shared key pair.
 * After each test it stops the Volley queue and clears the static queue and database helper, so
 * the next test begins with neither. Helpers start the activity and run the main looper, poll for
 * a condition, find dialogs by tag, build a signed access token, and feed that token to the login
 * screen's WebView the way the identity flow hands it over.
 */
package com.beltalia.emissentry.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.beltalia.emissentry.a.DatabaseHelper;
import com.beltalia.emissentry.app.controller.SentryActivity;
import com.beltalia.emissentry.app.enrollment.RequestQueueManager;

import com.android.volley.RequestQueue;

import enrollmentserver.EnrollmentServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * A clean, locked, release-signed device (signed with a key other than the maker's), on which
 * each test starts the app as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SentryTestBase {

    /**
     * Made once and kept for every test in the run; it signs both the package certificate and the
     * tokens.
     */
    static KeyPair keys;

    protected EmisSentryApplication app;

    ActivityController<SentryActivity> controller;

    SentryActivity activity;

    @Before
    public void cleanDevice() throws Exception {
        if (keys == null) {
            keys = EnrollmentServer.newKeyPair();
        }
        app = (EmisSentryApplication) RuntimeEnvironment.getApplication();
        ShadowBuild.setTags("release-keys");
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // The package certificate is issued to "Another signer", so tests see it as signed by a
        // key other than the app's own.
        signPackage("Another signer");
    }

    /** Android starts each test's app in a new process: nothing static stays. */
    @After
    public void endProcess() {
        // The queue's threads are stopped before the field is cleared, so they do not keep running
        // into the next test.
        RequestQueue queue = ReflectionHelpers.getStaticField(RequestQueueManager.class, "requestQueue");
        if (queue != null) {
            queue.stop();
        }
        ReflectionHelpers.setStaticField(RequestQueueManager.class, "requestQueue", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    void signPackage(String signer) throws Exception {
        // The certificate is valid for 365 days; its encoded bytes become the package's only
        // signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{ new Signature(EnrollmentServer.issue(signer, keys, 365).getEncoded()) };
    }

    SentryActivity start() {
        // setup() runs create, start, resume and visible; idle() then runs the work those posted.
        controller = Robolectric.buildActivity(SentryActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    DialogFragment dialog(String tag) {
        // Returns null when no fragment has the tag; it throws ClassCastException when one does
        // but is not a DialogFragment.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** An access token as the identity server signs it, for the given user and role claim. */
    static String token(String name, String role) throws Exception {
        // The token is header.payload.signature, each part base64url-encoded without padding.
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
        payload.addProperty("name", name);
        payload.addProperty("auth_time", 1765940000);
        payload.add("amr", new com.google.gson.Gson().toJsonTree(new String[]{ "pwd" }));
        // The role claim is a JSON string that itself holds JSON, such as ROLE.
        payload.addProperty("role", role);
        String signed = url.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        // SHA256withRSA is computed over the ASCII bytes of "header.payload", as the header's
        // RS256 states.
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + url.encodeToString(signature.sign());
    }

    /**
     * Cdb 50123 comes back in the certificate password that EnrollmentTest checks.
     */
    static final String ROLE = "{\"OrganisationGuid\":\"9b2f0c1e-org\",\"UserInRoleId\":41,"
            + "\"UserInRoleRoleProfileId\":7,\"Cdb\":50123,\"Password\":\"hashed-pw\"}";

    /** The identity server posts its answer to the redirect URI: the login screen reads the token. */
    void signIn(String accessToken) {
        WebView webView = activity.findViewById(R.id.login_web_view);
        // Loading the redirect URI makes the login screen evaluate JavaScript; the test then
        // answers that call itself.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, app.getString(R.string.redirect_uri_value));
        // The token is wrapped in quotes because evaluateJavascript returns its result as a JSON
        // value.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + accessToken + "\"");
        idle();
    }
}
