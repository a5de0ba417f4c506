/*
 * Gson target for a set of token claims. Each field binds to a short JSON key such as iss, aud,
 * exp or sub through its SerializedName, and the getters and setters only read and write those
 * fields. Nothing here validates or interprets a claim, so callers get the raw values.
 */
package com.beltalia.emissentry.app.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthenticationPayload {
    /**
     * Any key that is missing from the JSON leaves its field null.
     */
    @SerializedName("iss")
    private String issuerClaim;
    @SerializedName("aud")
    private String audienceClaim;
    /**
     * Time claims are kept as strings. Gson reads a JSON number into a String field as its text,
     * so a value of 12345 arrives as "12345" and the caller must parse it.
     */
    @SerializedName("exp")
    private String expirationTimeClaim;
    @SerializedName("nbf")
    private String notBeforeClaim;
    @SerializedName("client_id")
    private String clientId;
    /**
     * scope must arrive as a JSON array. If the key holds a single bare string, Gson fails the
     * whole parse with a JsonSyntaxException.
     */
    @SerializedName("scope")
    private List<String> scope;
    @SerializedName("sub")
    private String subjectClaim;
    @SerializedName("auth_time")
    private String authenticatedTime;
    @SerializedName("idp")
    private String identityProvider;
    @SerializedName("sessionId")
    private String sessionId;
    /**
     * The role claim is bound as a plain string, so any structure inside it is left for the caller
     * to decode.
     */
    @SerializedName("role")
    private String roleFromPayload;
    /**
     * Like scope, amr is a list and needs an array in the JSON.
     */
    @SerializedName("amr")
    private List<String> authenticationMethodReference;
    @SerializedName("name")
    private String name;

    public String getIssuerClaim() {
        return issuerClaim;
    }

    public void setIssuerClaim(String issuerClaim) {
        this.issuerClaim = issuerClaim;
    }

    public String getAudienceClaim() {
        return audienceClaim;
    }

    public void setAudienceClaim(String audienceClaim) {
        this.audienceClaim = audienceClaim;
    }

    public String getExpirationTimeClaim() {
        return expirationTimeClaim;
    }

    public void setExpirationTimeClaim(String expirationTimeClaim) {
        this.expirationTimeClaim = expirationTimeClaim;
    }

    public String getNotBeforeClaim() {
        return notBeforeClaim;
    }

    public void setNotBeforeClaim(String notBeforeClaim) {
        this.notBeforeClaim = notBeforeClaim;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<String> getScope() {
        return scope;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
    }

    public String getSubjectClaim() {
        return subjectClaim;
    }

    public void setSubjectClaim(String subjectClaim) {
        this.subjectClaim = subjectClaim;
    }

    public String getAuthenticatedTime() {
        return authenticatedTime;
    }

    public void setAuthenticatedTime(String authenticatedTime) {
        this.authenticatedTime = authenticatedTime;
    }

    public String getIdentityProvider() {
        return identityProvider;
    }

    public void setIdentityProvider(String identityProvider) {
        this.identityProvider = identityProvider;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRoleFromPayload() {
        return roleFromPayload;
    }

    public void setRoleFromPayload(String roleFromPayload) {
        this.roleFromPayload = roleFromPayload;
    }

    public List<String> getAuthenticationMethodReference() {
        return authenticationMethodReference;
    }

    public void setAuthenticationMethodReference(List<String> authenticationMethodReference) {
        this.authenticationMethodReference = authenticationMethodReference;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
