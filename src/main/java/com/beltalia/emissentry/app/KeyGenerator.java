package com.beltalia.emissentry.app;

/**
 * The key comes from native code, so native-lib must be loaded first.
 */
public class KeyGenerator {

    /**
     * Returns an encryption key for the database.
     */
    public static native String getKey(String uniqueId);
}
