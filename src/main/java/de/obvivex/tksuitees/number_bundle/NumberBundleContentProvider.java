/*
 * Content provider for number bundles that differs from DatabaseProvider only in its log tag.
 */
package de.obvivex.tksuitees.number_bundle;

import android.net.Uri;

import de.obvivex.tksuitees.misc.DatabaseProvider;

public class NumberBundleContentProvider extends DatabaseProvider {
    /**
     * The URI that the number bundle sync adapter queries and writes through.
     */
    public static Uri CONTENT_URI = Uri.parse("content://de.obvivex.tksuitees.providers.numberbundle/numberbundle");

    @Override
    public String getLogTag() {
        return "NumberBundleContentProvider";
    }
}
