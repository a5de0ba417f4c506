package com.beltalia.emissentry.app;

import com.beltalia.emissentry.app.entities.AuthenticationPayload;
import com.google.gson.reflect.TypeToken;

/**
 * This TypeToken subclass keeps the generic type AuthenticationPayload available to Gson at
 * runtime.
 */
public final class AuthResponseHolder$2 extends TypeToken<AuthenticationPayload> {
    final AuthResponseHolder holder;

    public AuthResponseHolder$2(AuthResponseHolder holder) {
        super();
        this.holder = holder;
    }
}
