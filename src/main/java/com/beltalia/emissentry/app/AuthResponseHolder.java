package com.beltalia.emissentry.app;

import com.beltalia.emissentry.app.entities.AuthenticationResponse;

/**
 * Holds a single AuthenticationResponse. The public field is null until it is assigned.
 */
public final class AuthResponseHolder {
    public AuthenticationResponse response;
}
