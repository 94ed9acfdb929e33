/*
 * Serves diversion rows through DatabaseProvider; CONTENT_URI is the address the fragment queries
 * and the sync adapter writes to.
 */
package de.obvivex.tksuitees.diversions;

import android.net.Uri;

import de.obvivex.tksuitees.misc.DatabaseProvider;

/**
 * ContentProvider for diversions.
 */
public class DiversionsContentProvider extends DatabaseProvider {

    public static Uri CONTENT_URI = Uri.parse("content://de.obvivex.tksuitees.providers.diversions/diversions");

    @Override
    public String getLogTag() {
        return "DiversionsContentProvider";
    }

}
