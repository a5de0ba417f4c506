/*
 * Signs a request as an HMAC-SHA256 of url, user and password joined together, keyed by url and
 * user joined and reversed, and returns the MAC as lowercase hex.
 */
package com.beltalia.emissentry.app;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RequestSigner {

    public static String sign(String url, String user, String password) {
        final String data = String.format("%s%s%s", url, user, password);
        final StringBuilder sb = new StringBuilder(String.format("%s%s", url, user));
        // For url "ab" and user "c" the key is "cba".
        sb.reverse();
        return hmacSha256(data, sb.toString());
    }

    private static String hmacSha256(String data, String key) {
        String result = "";
        try {
            final Charset asciiCs = Charset.forName("US-ASCII");
            final Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            final SecretKeySpec secret_key = new SecretKeySpec(asciiCs.encode(key).array(), "HmacSHA256");

            sha256_HMAC.init(secret_key);
            final byte[] mac_data = sha256_HMAC.doFinal(asciiCs.encode(data).array());
            for (byte element : mac_data) {
                // Adding 0x100 keeps two hex digits per byte: 0x0a becomes "10a", cut to "0a".
                result += Integer.toString((element & 0xff) + 0x100, 16).substring(1);
            }

        } catch (Exception ex) {
            // Any exception leaves the result empty.
            ex.printStackTrace();
        }

        return result;
    }
}
