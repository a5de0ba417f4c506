/*
 * Holds what the certificate status screen shows of the stored certificate row: common name,
 * server message, status code, renewal flag and request time. It is a plain holder with setters
 * and getters and no logic of its own, so every value is exactly what the caller last set, and a
 * field that was never set reads as null, 0 or false.
 */
package com.beltalia.emissentry.app.entities;

/**
 * What the certificate status screen shows of the stored row.
 */
public class CertificateUIModel {
    private String commonName;
    private String message;
    private int statusCode;
    private boolean renewed;
    private String dateTime;

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isRenewed() {
        return renewed;
    }

    public void setRenewed(boolean renewed) {
        this.renewed = renewed;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
