package com.beltalia.emissentry.app;

import com.beltalia.emissentry.app.entities.RoleFromPayload;
import com.google.gson.reflect.TypeToken;

/**
 * This TypeToken subclass keeps the generic type RoleFromPayload available to Gson at runtime.
 */
public final class AuthResponseHolder$1 extends TypeToken<RoleFromPayload> {
    final AuthResponseHolder holder;

    public AuthResponseHolder$1(AuthResponseHolder holder) {
        super();
        this.holder = holder;
    }
}
