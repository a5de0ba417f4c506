/*
 * Holds two lists of server URL strings that Gson reads from JSON, one under the key
 * identityServers and one under enrollmentServers.
 */
package com.beltalia.emissentry.app.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AcceptedUrls {

    /**
     * If a key is missing from the JSON, its list stays null, so callers must check before
     * iterating.
     */
    @SerializedName("identityServers")
     private List<String> identityServers;

    @SerializedName("enrollmentServers")
    private List<String> enrollmentServers;


    public List<String> getIdentityServers() {
        return identityServers;
    }

    public void setIdentityServers(List<String> identityServers) {
        this.identityServers = identityServers;
    }

    public List<String> getEnrollmentServers() {
        return enrollmentServers;
    }

    public void setEnrollmentServers(List<String> enrollmentServers) {
        this.enrollmentServers = enrollmentServers;
    }
}
