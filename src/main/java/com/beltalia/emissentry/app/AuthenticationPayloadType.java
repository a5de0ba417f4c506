/*
 * Gson type token for AuthenticationPayload, passed to GsonHelper.fromJson when decoding a token
 * payload; the holder is only stored.
 */
package com.beltalia.emissentry.app;

import com.beltalia.emissentry.app.entities.AuthenticationPayload;
import com.google.gson.reflect.TypeToken;

public final class AuthenticationPayloadType extends TypeToken<AuthenticationPayload> {
    final AuthResponseHolder holder;

    public AuthenticationPayloadType(AuthResponseHolder holder) {
        super();
        this.holder = holder;
    }
}
