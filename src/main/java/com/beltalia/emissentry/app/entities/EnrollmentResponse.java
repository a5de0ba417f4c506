package com.beltalia.emissentry.app.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Gson mapping of the enrollment server's answer to POST /certificates. The id is absent when the
 * enrollment was refused.
 */
public class EnrollmentResponse {
    @SerializedName("id")
    private String id;
    @SerializedName("message")
    private String message;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
