/*
 * Opens an encrypted SQLCipher database named and versioned by string resources, and builds its
 * schema from patches read from an asset file. The constructor parses the patches once and sorts
 * them by version. onCreate runs all of them, and onUpgrade runs only those between the old and
 * new versions, each through applyPatch.
 */
package com.beltalia.emissentry.a;

import android.content.Context;

import com.beltalia.emissentry.a.ResourceIds.Ids;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 *      Designed to manage the overall database for
 * 		the EMIS Sentry Android application.
 * <p>
 * 		The implementation also contains functionality
 * 		for the automatic patching of the database.
 * </p>
 */
public final class DatabaseHelper extends SQLiteOpenHelper {


    //<editor-fold desc="Class fields">

    private static DatabaseHelper instance  = null;
    private static List<Patch>    patches   = null;

    //</editor-fold>


    //<editor-fold desc="Class methods">

    private DatabaseHelper(Context context) {
        // The version resource must parse as an int, or the constructor throws
        // NumberFormatException.
        super(context, context.getResources().getString(Ids.databaseName),
                null,
                Integer.parseInt(context.getResources().getString(Ids.databaseVersion)));

        this.patches = new PatchParser(context).parse();
        Collections.sort(patches, new Comparator<Patch>(){
            @Override
            public final int compare(Patch patch1, Patch patch2)
            {
                return patch1.version - patch2.version;
            }
        });
    }

    /**
     *      Retrieve the single instance of the database helper.
     */
    public static DatabaseHelper getInstance(Context context) {
        // The first caller's context builds the helper; contexts passed later are ignored.
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public final void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        // Foreign key enforcement is a per-connection SQLite setting that starts off, so it is
        // switched on each time the database opens.
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        for (Patch patch : patches) {
            applyPatch(db, patch);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<Patch> patchesToApply = new ArrayList<Patch>();

        for (Patch patch : patches) {
            int version = patch.version;
            // Selects versions in the half-open range (oldVersion, newVersion]. Upgrading from 2
            // to 4 runs patches 3 and 4 but not 2, in the ascending order the constructor sorted.
            if (version > oldVersion && version <= newVersion) {
                patchesToApply.add(patch);
            }
        }

        for (Patch patch : patchesToApply) {
            applyPatch(db, patch);
        }
    }

    private void applyPatch(SQLiteDatabase db, Patch patch)
    {
        // Order in execution order
        List<SqlBatch> batches = patch.batches;
        if (batches != null && batches.size() > 0) {
            // Sorts the patch's own batch list in place, so a batch with order 1 runs before one
            // with order 2. Null or empty lists run nothing.
            Collections.sort(batches, new Comparator<SqlBatch>() {
                @Override
                public final int compare(SqlBatch batch1, SqlBatch batch2) {
                    return batch1.order - batch2.order;
                }
            });

            for (SqlBatch batch : batches)
            {
                List<String> statements = batch.statements;
                if (statements != null && statements.size() > 0) {
                    for (String statement : statements) {
                        db.execSQL(statement);
                    }
                }
            }
        }
    }

    public static void reset(Context applicationContext) {
        // Closing first releases the open connection before its file is deleted.
        if (instance != null) {
            instance.close();
        }
        applicationContext.deleteDatabase(applicationContext.getResources().getString(Ids.databaseName));
    }
    //</editor-fold>

}
