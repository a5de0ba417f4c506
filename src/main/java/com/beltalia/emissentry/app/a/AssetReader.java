/*
 * Reads a whole asset file into a string decoded with the platform's default charset, returning an
 * empty string when the asset cannot be opened or read.
 */
package com.beltalia.emissentry.app.a;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public final class AssetReader {
    public static String readAsset(Context context, String fileName){
        AssetManager manager = context.getAssets();
        String text = "";
        InputStream reader;
        try {
            reader = manager.open(fileName);
            int length = reader.available();
            byte[] buffer = new byte[length];
            reader.read(buffer);
            reader.close();
            text = new String(buffer);
        } catch (IOException ex) {
        }
        return text;
    }
}
