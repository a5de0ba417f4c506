package com.beltalia.emissentry.a;

import com.beltalia.emissentry.app.R;

/**
 * 		Used to store the resource <b>IDs</b> used by the database code.
 * <p>
 * 		Currently is holds identifiers for the following:
 * </p>
 * 		<li>{@link Ids#databaseName}    - The name of the database for the application</li>
 * 		<li>{@link Ids#databaseVersion} - The version of the database for the application</li>
 * 		<li>{@link Ids#patchFileName}   - The name of the asset file used to hold SQL data</li>
 */
public final class ResourceIds {


    /**
     * 		String resource identifiers.
     */
    public static final class Ids {

        /**
         * These are string resource ids. database_version must hold integer text, and
         * patch_file_name names a file under assets.
         */
        public static final int databaseName    = R.string.database_name;
        public static final int databaseVersion = R.string.database_version;
        public static final int patchFileName   = R.string.patch_file_name;
    }

}
