package com.beltalia.emissentry.a;

import java.util.ArrayList;
import java.util.List;

/**
 * 		A patch is a collection of SQL Batches
 * 		for a specific database version.
 */
final class Patch {


    //<editor-fold desc="Class fields">

    /*package*/ int version = 0;
    /*package*/ List<SqlBatch> batches = new ArrayList<SqlBatch>();

    //</editor-fold>


    //<editor-fold desc="Class constructor">

    Patch()
    {
        // Default constructor
    }

    //</editor-fold>

}
