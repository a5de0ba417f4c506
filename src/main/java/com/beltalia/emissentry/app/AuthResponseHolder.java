package com.beltalia.emissentry.app;

import android.text.TextUtils;

import com.beltalia.emissentry.app.entities.AuthenticationPayload;
import com.beltalia.emissentry.app.entities.AuthenticationResponse;
import com.beltalia.emissentry.app.entities.RoleFromPayload;
import com.beltalia.emissentry.app.utils.Base64Decoder;
import com.beltalia.emissentry.app.utils.GsonHelper;

/**
 * Holds a single AuthenticationResponse. The public field is null until it is assigned.
 */
public final class AuthResponseHolder {
    public AuthenticationResponse response;

    /**
     * Decodes the payload of an access token (a JWT) into a response, kept in the response field.
     * Returns null for anything that does not decode.
     */
    public AuthenticationResponse decodeAuthenticationResponse(String accessToken) {
        try {
            // JWT segments are base64url: '-' and '_' stand for '+' and '/'.
            String payloadJson = Base64Decoder.decodeBase64(accessToken.split("\\.")[1].replace('-', '+').replace('_', '/'));
            AuthenticationPayload payload = GsonHelper.fromJson(payloadJson, new AuthenticationPayloadType(this).getType());
            // The role claim is itself a JSON string.
            RoleFromPayload role = GsonHelper.fromJson(payload.getRoleFromPayload(), new RoleFromPayloadType(this).getType());

            AuthenticationResponse decoded = new AuthenticationResponse();
            decoded.setAccessToken(accessToken);
            decoded.setUserName(payload.getName());
            decoded.setCdbNumber(role.getCdb());
            decoded.setOrganisationGuid(role.getOrganisationGuid());
            decoded.setUserInRoleId(role.getUserInRoleId());
            decoded.setUserInRoleProfileId(role.getUserInRoleProfileId());
            decoded.setHashedCredentials(role.getPassword());
            decoded.setLastLogin(payload.getAuthenticatedTime());
            if (payload.getAuthenticationMethodReference() != null) {
                decoded.setLastLoginMode(TextUtils.join(",", payload.getAuthenticationMethodReference()));
            }
            response = decoded;
            return response;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
