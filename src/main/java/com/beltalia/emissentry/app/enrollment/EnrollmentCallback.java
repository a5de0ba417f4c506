/*
 * Receives the outcome of an enrollment or certificate request; each reply in the shown requests
 * triggers exactly one of the three methods.
 */
package com.beltalia.emissentry.app.enrollment;

import org.json.JSONObject;

public interface EnrollmentCallback {
    void onComplete(int statusCode, JSONObject response);

    void onFailure();

    /**
     * Called only by CertificateRequest, when a 200 reply has no certificate or one that fails to
     * open.
     */
    void onInvalidCertificate();
}
