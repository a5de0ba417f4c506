/*
 * Parses JSON into the given type with a default Gson instance built on each call; the caller
 * chooses T to match type.
 */
package com.beltalia.emissentry.app.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public final class GsonHelper {

    public static <T> T fromJson(String json, Type type) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, type);
    }
}
