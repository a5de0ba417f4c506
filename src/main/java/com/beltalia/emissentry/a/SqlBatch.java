package com.beltalia.emissentry.a;

import java.util.ArrayList;
import java.util.List;

/**
 * 		A list of SQL Statements run while patching.
 */
final class SqlBatch {


    //<editor-fold desc="Class fields">

    int order = 0;
    /**
     * Each statement is run by its own execSQL call, in list order.
     */
    List<String> statements = new ArrayList<String>();

    //</editor-fold>


    //<editor-fold desc="Class constructor">

    SqlBatch(){
        // Default constructor
    }

    //</editor-fold>

}
