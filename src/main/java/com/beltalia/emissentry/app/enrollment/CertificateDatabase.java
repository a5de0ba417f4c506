/*
 * Keeps enrollment and certificate state in a SQLCipher table named Certificate, which both
 * enrollment requests read and write. insertEnrollment writes a row when the enrollment call
 * returns an id. updateCertificate later fills that row, matched by RequestId, with the issued
 * certificate. The getters read back the first row the query returns. getPassword supplies the
 * stored PKCS12 password that updateCertificate needs to open the certificate, so a row must
 * already hold a password before a certificate arrives; deleteCertificates clears every row.
 */
package com.beltalia.emissentry.app.enrollment;

import android.content.ContentValues;
import android.text.TextUtils;

import com.beltalia.emissentry.app.utils.AppUtils;
import com.beltalia.emissentry.app.entities.CertificateDAO;
import com.beltalia.emissentry.app.entities.CertificateResponse;
import com.beltalia.emissentry.app.entities.CertificateUIModel;
import com.beltalia.emissentry.app.entities.EnrollmentResponse;

import java.security.cert.X509Certificate;
import java.util.Date;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class CertificateDatabase {

    /**
     * Returns the new row id, or 0 when the response is null or has no id, in which case nothing
     * is written. CONFLICT_REPLACE makes a row that clashes with a unique constraint of the table
     * replace the old row instead of failing.
     */
    static long insertEnrollment(SQLiteDatabase database, EnrollmentResponse responseModel, String commonName, String p12Password, int statusCode) {
        long id = 0L;
        if (responseModel != null
                && responseModel.getId() != null && !responseModel.getId().isEmpty()) {

            ContentValues enrollmentFields = new ContentValues();
            enrollmentFields.put("CommonName", commonName);
            enrollmentFields.put("RequestId", responseModel.getId());//ID/Request ID for Enrollment
            enrollmentFields.put("Password", p12Password);
            enrollmentFields.put("Message", responseModel.getMessage());
            enrollmentFields.put("StatusCode", statusCode);
            // Stored as text with day, abbreviated month name, year and 24-hour time, so it serves
            // for display and does not sort by time.
            enrollmentFields.put("DateTime", AppUtils.formatDate(new Date(), "dd-MMM-yyyy HH:mm"));
            id = database.insertWithOnConflict("Certificate", null, enrollmentFields, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return id;
    }

    /**
     * Returns the number of rows whose RequestId matches. Message, status code and time are
     * rewritten on every call, the certificate columns only when the response holds a certificate.
     */
    static int updateCertificate(String certificateSerialNumber, SQLiteDatabase database,
                                 CertificateResponse responseModel, String requestId, int statusCode) {
        ContentValues certificateValues = new ContentValues();
        certificateValues.put("Message", responseModel.getMessage());
        certificateValues.put("StatusCode", statusCode);
        certificateValues.put("DateTime", AppUtils.formatDate(new Date(), "dd-MMM-yyyy HH:mm"));

        //insert the certificate if returned
        if (responseModel.getCertificate() != null) {
            certificateValues.put("Id", responseModel.getCertificate().getId());
            certificateValues.put("Certificate", responseModel.getCertificate().getCertificate().trim());
            // The password comes from the first row read, not from the row with this RequestId,
            // and it must be the one the certificate was packed with for loadCertificate to open
            // it.
            String password = getPassword(database);
            X509Certificate certificate = AppUtils.loadCertificate(responseModel.getCertificate().getCertificate().trim(), password.toCharArray());
            // Stores the end of the validity period as Date.toString text.
            certificateValues.put("ExpiryDate", certificate.getNotAfter().toString());

            // A non-empty serial number marks this update as a renewal; a caller passing null, as
            // the error path does, never sets isRenewed.
            if (!TextUtils.isEmpty(certificateSerialNumber)) {
                certificateValues.put("RenewalDate", new Date().toString());
                certificateValues.put("isRenewed", 1);
            }
        }

        // Update new certificate id, certificate and message.
        return database.update("Certificate", certificateValues, "RequestId=?", new String[]{requestId});
    }

    public static CertificateUIModel getCertificateModel(SQLiteDatabase database) {
        // Has no WHERE or ORDER BY, so with several rows the one returned is whichever SQLite
        // yields first; returns null when the table is empty.
        Cursor cursor = database.rawQuery("SELECT CommonName, Message, StatusCode, isRenewed, DateTime FROM Certificate", null);
        CertificateUIModel certificate = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                certificate = new CertificateUIModel();
                certificate.setCommonName(cursor.getString(cursor.getColumnIndex("CommonName")));
                certificate.setMessage(cursor.getString(cursor.getColumnIndex("Message")));
                certificate.setStatusCode(cursor.getInt(cursor.getColumnIndex("StatusCode")));
                // Any stored value other than 1 reads as not renewed.
                certificate.setRenewed(cursor.getInt(cursor.getColumnIndex("isRenewed")) == 1);
                certificate.setDateTime(cursor.getString(cursor.getColumnIndex("DateTime")));
            }
            cursor.close();
        }
        return certificate;
    }

    public static String getRequestId(SQLiteDatabase database) {
        String requestId = null;
        // Returns null when the table has no rows.
        Cursor cursor = database.rawQuery("SELECT RequestId FROM Certificate", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                requestId = cursor.getString(cursor.getColumnIndex("RequestId"));
            }
            cursor.close();
        }
        return requestId;
    }

    private static String getPassword(SQLiteDatabase database) {
        String password = null;
        Cursor cursor = database.rawQuery("SELECT Password FROM Certificate", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                password = cursor.getString(cursor.getColumnIndex("Password"));
            }
            cursor.close();
        }
        return password;
    }

    public static CertificateDAO getCertificateDao(SQLiteDatabase database) {
        CertificateDAO certificate = null;
        // Returns null for an empty table; otherwise a DAO built from the first row, with its
        // password turned into a char array.
        Cursor cursor = database.rawQuery("SELECT Certificate,Id,Password, RequestId FROM Certificate", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                certificate = new CertificateDAO();
                certificate.setId(cursor.getString(cursor.getColumnIndex("Id")));
                certificate.setCertificate(cursor.getString(cursor.getColumnIndex("Certificate")));
                certificate.setRequestId(cursor.getString(cursor.getColumnIndex("RequestId")));
                // A row stored from an error response has no password, which stays null here.
                String password = cursor.getString(cursor.getColumnIndex("Password"));
                certificate.setPassword(password != null ? password.toCharArray() : null);
            }
            cursor.close();
        }
        return certificate;
    }

    public static void deleteCertificates(SQLiteDatabase database) {
        // Removes all rows, so every getter returns null afterwards until insertEnrollment runs
        // again.
        database.delete("Certificate", null, null);
    }
}
