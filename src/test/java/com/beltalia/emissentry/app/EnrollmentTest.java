/*
 * Drives enrollment end to end against a local EnrollmentServer that accepts one passcode and
 * issues certificates valid for a set number of days. Each test signs in with a token for ROLE and
 * then acts through the real UI: the floating button's popup, the passcode form and the toolbar
 * sync item. It checks the status text and image, toasts, popups and the rows of the Certificate
 * table. Network replies arrive on Volley threads, so tests poll with await, which idles the main
 * looper between checks. The stored helper writes a row directly, to start from a certificate
 * close to expiry or already expired.
 */
package com.beltalia.emissentry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.beltalia.emissentry.app.enrollment.CertificateDatabase;
import com.beltalia.emissentry.app.enrollment.CertificateRequest;
import com.beltalia.emissentry.app.enrollment.EnrollDeviceRequest;
import com.beltalia.emissentry.app.enrollment.EnrollmentCallback;
import com.beltalia.emissentry.app.enrollment.EnrollmentUtils;
import com.beltalia.emissentry.app.enrollment.RequestQueueManager;
import com.sun.net.httpserver.HttpServer;

import enrollmentserver.EnrollmentServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Against the enrollment server stand-in: certificate status, enrollment with and
 * without a passcode, sync, renewal and expiry.
 */
public class EnrollmentTest extends SentryTestBase {

    /**
     * The only passcode the server accepts; the tests use "999999" as a wrong one.
     */
    static final String PASSCODE = "246810";

    /**
     * Created per test, and stopped in stopServer so its port is released.
     */
    EnrollmentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Passing null resets the JVM default time zone, undoing the Tokyo zone set by
        // expiredCertificateIsDeleted.
        TimeZone.setDefault(null);
    }

    /** Signs in with the app pointed at a stand-in whose certificates last the given days. */
    void signedIn(int validDays) throws Exception {
        // Port 0 lets the system choose a free port; baseUrl() then reports the real one.
        server = new EnrollmentServer(0, PASSCODE, validDays);
        // The URL is written to preferences before the activity starts.
        useEnrollmentServer(server.baseUrl());
        start();
        signIn(token("Ann Smith", ROLE));
    }

    void useEnrollmentServer(String baseUrl) {
        app.getSharedPreferences(app.getString(R.string.com_beltalia_sentry_server_details), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.sharedpreferences_enrollment_server_url), baseUrl).commit();
    }

    Fragment status() {
        // The status screen is whatever fragment currently fills the container, so this returns
        // another fragment, such as the form, while that is on top.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    void shows(int text, int image) {
        assertEquals(app.getString(text), ((TextView) activity.findViewById(R.id.certificate_status)).getText().toString());
        ImageView statusImage = activity.findViewById(R.id.certificate_status_image);
        // The image is compared by the drawable resource it was created from, not by its pixels.
        assertEquals(image, shadowOf(statusImage.getDrawable()).getCreatedFromResId());
    }

    void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toast record stops a later awaitToast with the same text from matching
        // this toast again, and idle then runs the work posted after it.
        ShadowToast.reset();
        idle();
    }

    void choose(int option) {
        // Each option is reached through the "FloatAdd" popup that the floating button opens, so
        // every step idles the looper before the next click.
        activity.findViewById(R.id.float_problem_add).performClick();
        idle();
        dialog("FloatAdd").requireView().findViewById(option).performClick();
        idle();
    }

    void enrollWith(String passcode) {
        choose(R.id.float_enter_passcode_layout);
        ((EditText) activity.findViewById(R.id.edit_passcode)).setText(passcode);
        activity.findViewById(R.id.btn_submit).performClick();
    }

    void sync() {
        shadowOf(activity).clickMenuItem(R.id.sync_icon);
    }

    /**
     * Moves to the first row and fails if the table is empty; the caller must close the cursor.
     */
    Cursor row() {
        Cursor cursor = app.getDatabase().rawQuery("SELECT * FROM Certificate", null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    /** Stores a certificate row as an earlier enrollment left it. */
    void stored(Date expiry) {
        // The row carries an id, password and certificate, as an installed one does, with status
        // 200.
        ContentValues values = new ContentValues();
        values.put("RequestId", "earlier-request");
        values.put("Id", "5e1a1");
        values.put("Password", "pw");
        values.put("Certificate", "MIIB");
        values.put("StatusCode", 200);
        values.put("DateTime", "01-Dec-2026 10:00");
        // Date.toString() writes the expiry in the current default time zone, which is what the
        // expiry test depends on.
        values.put("ExpiryDate", expiry.toString());
        // A conflict algorithm of 0 is SQLiteDatabase.CONFLICT_NONE.
        app.getDatabase().insertWithOnConflict("Certificate", null, values, 0);
    }

    @Test
    public void statusShowsEachStateFromTheDatabase() throws Exception {
        signedIn(365);
        shows(R.string.no_certificates_installed, R.drawable.please_enroll);

        // A row with status 202, no id and no certificate stands for a request waiting for
        // approval.
        app.getDatabase().execSQL("INSERT INTO Certificate (RequestId, StatusCode, DateTime) VALUES ('r', 202, '02-Dec-2026 09:30')");
        controller.pause().resume();
        shows(R.string.certificate_pending_approval, R.drawable.pending);
        assertEquals(app.getString(R.string.request_made) + " 02-Dec-2026 09:30",
                ((TextView) activity.findViewById(R.id.request_date)).getText().toString());
        // A new screen reads the row again, which has no password, as an error response leaves it.
        controller.recreate();
        activity = controller.get();
        idle();
        shows(R.string.certificate_pending_approval, R.drawable.pending);

        // Status 200 with isRenewed set to 1 selects the renewed text, while the image stays the
        // installed one.
        app.getDatabase().execSQL("UPDATE Certificate SET StatusCode = 200, isRenewed = 1");
        controller.pause().resume();
        shows(R.string.certificate_renewed, R.drawable.installed);
    }

    @Test
    public void enrollWithPasscodeInstallsTheCertificateAcrossRotations() throws Exception {
        signedIn(365);
        // Rotating before the form opens checks that the recreated activity can still start an
        // enrollment.
        controller.recreate();
        activity = controller.get();
        idle();

        enrollWith(PASSCODE);
        // A rotation while the request runs keeps the form on screen, and the download goes on.
        controller.recreate();
        activity = controller.get();
        awaitToast("Certificate request successful");
        // The form is still shown after success; going back brings up the status screen.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RequestCertificate"));
        activity.onBackPressed();
        idle();

        shows(R.string.certificate_installed, R.drawable.installed);
        Cursor row = row();
        assertEquals(200, row.getInt(row.getColumnIndex("StatusCode")));
        assertNotNull(row.getString(row.getColumnIndex("ExpiryDate")));
        // The stored password is RequestSigner.sign over the common name, the Cdb value 50123 from
        // ROLE, and the device's unique id from the "Device_Id" preferences.
        assertEquals(RequestSigner.sign(app.getString(R.string.cert_common_name), "50123",
                app.getSharedPreferences("Device_Id", Context.MODE_PRIVATE).getString("UniqueId", null)),
                row.getString(row.getColumnIndex("Password")));
        row.close();
    }

    @Test
    public void passcodeRules() throws Exception {
        signedIn(365);

        // An empty passcode is rejected before any request is sent, so only the toast appears and
        // no row is written.
        enrollWith("");
        assertEquals(app.getString(R.string.no_passcode_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, StartTest.count(app.getDatabase()));

        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.edit_passcode)).setText("999999");
        activity.findViewById(R.id.btn_submit).performClick();
        // The user leaves the app while the request runs, and comes back to the form.
        controller.pause().stop();
        awaitToast("An error occurred");
        controller.start().resume();
        activity.onBackPressed();
        idle();
        // A refused request leaves no row, so the status screen still asks the user to enroll.
        assertEquals(0, StartTest.count(app.getDatabase()));
        shows(R.string.no_certificates_installed, R.drawable.please_enroll);
    }

    @Test
    public void floatingButtonBeforeSignInOpensNoFormAndSendsNothing() throws Exception {
        // The server is created but its URL is never stored, and no sign-in happens.
        server = new EnrollmentServer(0, PASSCODE, 365);
        start();

        choose(R.id.float_request_certificate_layout);
        choose(R.id.float_enter_passcode_layout);
        // Both options leave the login screen in place and never open the form.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Login"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RequestCertificate"));
    }

    @Test
    public void successWithAnEmptyBodyAnswersAndStoresNothing() throws Exception {
        // Slot 0 counts onComplete calls and slot 1 counts onInvalidCertificate calls.
        int[] completed = new int[2];
        EnrollmentCallback callback = new EnrollmentCallback() {
            public void onComplete(int statusCode, JSONObject response) {
                completed[0]++;
            }

            public void onFailure() {
            }

            public void onInvalidCertificate() {
                completed[1]++;
            }
        };

        // Volley hands an empty body on as a null JSONObject.
        new EnrollDeviceRequest(EnrollmentUtils.buildEnrollmentBody(null, "Ann Smith", 50123), callback).onResponse(null);
        new CertificateRequest("earlier-request", callback).onResponse(null);
        assertEquals(2, completed[0]);

        // A 200 with no body carries no certificate to install.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 tells HttpServer to send no body with the 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        useEnrollmentServer("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + empty.getAddress().getPort());
        CertificateRequest certificateRequest = new CertificateRequest("earlier-request", callback);
        // The headers are set by hand because no one is signed in to supply them.
        certificateRequest.headers = EnrollmentUtils.buildRequestHeaders("token", "Ann Smith", 50123, null);
        RequestQueueManager.getRequestQueue(app).add(certificateRequest.request);
        // A 200 with no body ends in onInvalidCertificate; onComplete stays at 2 and no row is
        // written.
        await(() -> completed[1] == 1);
        empty.stop(0);
        assertEquals(2, completed[0]);
        assertEquals(0, StartTest.count(app.getDatabase()));
    }

    @Test
    public void requestWithoutPasscodeIsPendingAndSyncInstallsItOnceApproved() throws Exception {
        signedIn(365);

        // Without a passcode the server holds the request, so the row stays pending and the sync
        // item is shown.
        choose(R.id.float_request_certificate_layout);
        awaitToast("Request not authorised yet");
        shows(R.string.certificate_pending_approval, R.drawable.pending);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.sync_icon).isVisible());

        sync();
        awaitToast("Request not authorised yet");
        shows(R.string.certificate_pending_approval, R.drawable.pending);

        // The server is told to approve by the request id that the app stored.
        server.approve(CertificateDatabase.getRequestId(app.getDatabase()));
        sync();
        awaitToast(app.getString(R.string.certificate_request_successful));
        shows(R.string.certificate_installed, R.drawable.installed);
        // Once the certificate is installed, the sync item is hidden again.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.sync_icon).isVisible());
    }

    @Test
    public void syncOfARevokedRequestRemovesTheRowsAndAlertsThatThePendingRecordIsGone() throws Exception {
        signedIn(365);
        choose(R.id.float_request_certificate_layout);
        awaitToast("Request not authorised yet");

        server.revoke(CertificateDatabase.getRequestId(app.getDatabase()));
        sync();
        // The rows are deleted when the sync answer arrives on a network thread, so the test polls
        // for it.
        await(() -> StartTest.count(app.getDatabase()) == 0);
        idle();

        shows(R.string.no_certificates_installed, R.drawable.please_enroll);
        // The alert is a child of the status fragment, not of the activity.
        assertNotNull(status().getChildFragmentManager().findFragmentByTag("AlertPopup"));
    }

    @Test
    public void certificateExpiringWithinFifteenDaysIsRenewed() throws Exception {
        // Certificates valid for 10 days fall inside the 15-day window, so a renewal starts right
        // after the first install.
        signedIn(10);

        enrollWith(PASSCODE);
        awaitToast("Certificate request successful");
        String firstSerial = CertificateDatabase.getCertificateDao(app.getDatabase()).getId();
        awaitToast(app.getString(R.string.certificate_renewal_successful));

        shows(R.string.certificate_renewed, R.drawable.installed);
        Cursor row = row();
        assertEquals(1, row.getInt(row.getColumnIndex("isRenewed")));
        assertNotNull(row.getString(row.getColumnIndex("RenewalDate")));
        // The renewed certificate replaces the row's id with a different serial.
        assertFalse(firstSerial.equals(row.getString(row.getColumnIndex("Id"))));
        row.close();
    }

    @Test
    public void failedRenewalOffersTryAgainWhichAsksAgain() throws Exception {
        // The stand-in does not know this request: the renewal is refused.
        stored(new Date(System.currentTimeMillis() + 5L * 24 * 60 * 60 * 1000));
        signedIn(365);

        await(() -> status().getChildFragmentManager().findFragmentByTag("sync_error") != null);
        androidx.fragment.app.DialogFragment popup = (androidx.fragment.app.DialogFragment)
                status().getChildFragmentManager().findFragmentByTag("sync_error");
        // The refused renewal's popup offers "try again" and "cancel" under the "sync_error" tag.
        assertEquals(app.getString(R.string.try_again),
                ((TextView) popup.requireView().findViewById(R.id.discard_popup_action_discard)).getText().toString());
        assertEquals(app.getString(R.string.cancel),
                ((TextView) popup.requireView().findViewById(R.id.discard_popup_action_cancel)).getText().toString());

        popup.requireView().findViewById(R.id.discard_popup_action_discard).performClick();
        idle();
        // Try again sends a new request, so a different popup instance must appear under the same
        // tag.
        await(() -> status().getChildFragmentManager().findFragmentByTag("sync_error") != null
                && status().getChildFragmentManager().findFragmentByTag("sync_error") != popup);
    }

    @Test
    public void expiredCertificateIsDeleted() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // The row expired a minute ago and was written in the Tokyo zone, so reading it back must
        // use that zone.
        stored(new Date(System.currentTimeMillis() - 60 * 1000));
        signedIn(365);

        assertEquals(0, StartTest.count(app.getDatabase()));
        shows(R.string.no_certificates_installed, R.drawable.please_enroll);
        // Reading the expiry date leaves the device's time zone as it was.
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }
}
