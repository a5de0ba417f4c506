package com.beltalia.emissentry.app.entities;

/**
 * A stored certificate row: the server's certificate id, the base64 PKCS12 certificate, the
 * enrollment request id and the PKCS12 password.
 */
public class CertificateDAO {
    private String id;
    private String certificate;
    private String requestId;
    private char[] password;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }
}
