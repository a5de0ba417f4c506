/*
 * Gson type token for RoleFromPayload, used to decode the role claim that sits as JSON inside the
 * token payload.
 */
package com.beltalia.emissentry.app;

import com.beltalia.emissentry.app.entities.RoleFromPayload;
import com.google.gson.reflect.TypeToken;

public final class RoleFromPayloadType extends TypeToken<RoleFromPayload> {
    final AuthResponseHolder holder;

    public RoleFromPayloadType(AuthResponseHolder holder) {
        super();
        this.holder = holder;
    }
}
