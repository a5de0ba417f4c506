/*
 * Decodes standard Base64 text and reads the resulting bytes as UTF-8. Malformed input throws
 * IllegalArgumentException.
 */
package com.beltalia.emissentry.app.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class Base64Decoder {

    public static String decodeBase64(String encodedString) {
        byte[] dataDec = Base64.decode(encodedString, Base64.DEFAULT);
        return new String(dataDec, StandardCharsets.UTF_8);
    }
}
