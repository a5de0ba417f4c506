package com.beltalia.emissentry.app;

import android.app.Application;
import android.content.Context;

import com.beltalia.emissentry.a.DatabaseHelper;
import com.beltalia.emissentry.app.utils.UniqueIdStore;

import net.sqlcipher.database.SQLiteDatabase;

public class EmisSentryApplication extends Application {

    private static EmisSentryApplication instance;

    private DatabaseHelper dbHelper;

    private SQLiteDatabase database;

    public static EmisSentryApplication getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The static instance is set first so getInstance works during the rest of startup.
        instance = this;

        // The unique id and native libraries must be ready before any database is opened with a
        // derived key.
        initLibraries(this);

        dbHelper = DatabaseHelper.getInstance(this);
    }


    public final SQLiteDatabase getDatabase() {

        // if database is closed or readonly - then we need to open a new one
        if (database == null || !database.isOpen() || database.isReadOnly()) {
            // The database is reopened when it is missing, closed or read-only, with the key
            // derived again from the unique id.
            database = dbHelper.getWritableDatabase(KeyGenerator.getKey(UniqueIdStore.getUniqueId()));
        }
        return database;
    }


    /**
     * Initialisation that needs to be done on app startup.
     *
     * @param context context used to load the unique id and libraries
     */
    public static void initLibraries(Context context) {

        // read the unique device id
        UniqueIdStore.loadUniqueId(context);

        // SQLCipher's native libraries must be loaded before any database opens.
        SQLiteDatabase.loadLibs(context);

        System.loadLibrary("native-lib");
    }
}
