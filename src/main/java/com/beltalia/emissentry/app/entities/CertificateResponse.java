package com.beltalia.emissentry.app.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Gson mapping of the enrollment server's answer to GET /certificates/{id}. The certificate is
 * null while the request is pending.
 */
public class CertificateResponse {
    @SerializedName("message")
    private String message;
    @SerializedName("certificate")
    private Certificate certificate;

    public String getMessage() {
        return message;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * The issued certificate: its id (the serial number sent back on renewal) and the base64
     * PKCS12 file.
     */
    public static class Certificate {
        @SerializedName("id")
        private String id;
        @SerializedName("certificate")
        private String certificate;

        public String getId() {
            return id;
        }

        public String getCertificate() {
            return certificate;
        }
    }
}
