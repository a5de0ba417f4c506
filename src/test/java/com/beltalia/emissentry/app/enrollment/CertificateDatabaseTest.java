/*
 * Exercises CertificateDatabase's static helpers on the app's database, with responses parsed by
 * GsonHelper. A null response, one without an id or one with an empty id inserts nothing and
 * returns 0, while inserting an existing request id replaces its row. updateCertificate returns
 * the rows it changed, 0 for an unknown request id. getCertificateModel reads the first row, or
 * null when there are none.
 */
package com.beltalia.emissentry.app.enrollment;

import static org.junit.Assert.assertEquals;

import com.beltalia.emissentry.app.SentryTestBase;
import com.beltalia.emissentry.app.StartTest;
import com.beltalia.emissentry.app.entities.CertificateResponse;
import com.beltalia.emissentry.app.entities.EnrollmentResponse;
import com.beltalia.emissentry.app.utils.GsonHelper;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;

public class CertificateDatabaseTest extends SentryTestBase {

    @Test
    public void rowsAreInsertedWithAnIdUpdatedByRequestIdAndReadFirstRowFirst() {
        SQLiteDatabase database = app.getDatabase();

        assertEquals(0, CertificateDatabase.insertEnrollment(database, null, "cn", "pw", 202));
        assertEquals(0, CertificateDatabase.insertEnrollment(database, enrollment("{\"message\":\"refused\"}"), "cn", "pw", 400));
        assertEquals(0, CertificateDatabase.insertEnrollment(database, enrollment("{\"id\":\"\"}"), "cn", "pw", 400));
        CertificateDatabase.insertEnrollment(database, enrollment("{\"id\":\"first\"}"), "cn", "pw", 202);
        CertificateDatabase.insertEnrollment(database, enrollment("{\"id\":\"second\"}"), "cn", "pw", 203);
        CertificateDatabase.insertEnrollment(database, enrollment("{\"id\":\"first\"}"), "cn", "pw", 201);
        // The same request id replaces its row, which then comes after the other.
        assertEquals(203, CertificateDatabase.getCertificateModel(database).getStatusCode());

        CertificateResponse pending = GsonHelper.fromJson("{\"message\":\"not yet\"}", CertificateResponse.class);
        assertEquals(0, CertificateDatabase.updateCertificate(null, database, pending, "third", 202));
        // The row for second, now first in order at 203, becomes 404, which the next read returns.
        assertEquals(1, CertificateDatabase.updateCertificate(null, database, pending, "second", 404));
        assertEquals(404, CertificateDatabase.getCertificateModel(database).getStatusCode());
        // Only first and second exist; the refused inserts and the update of third added none.
        assertEquals(2, StartTest.count(database));

        CertificateDatabase.deleteCertificates(database);
        assertEquals(null, CertificateDatabase.getCertificateModel(database));
    }

    static EnrollmentResponse enrollment(String json) {
        return GsonHelper.fromJson(json, EnrollmentResponse.class);
    }
}
