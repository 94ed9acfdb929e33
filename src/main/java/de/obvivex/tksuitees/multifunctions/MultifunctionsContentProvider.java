/*
 * Holds the content URI that the multifunctions fragment and sync adapter use to read and write
 * rows; all other behaviour comes from DatabaseProvider.
 */
package de.obvivex.tksuitees.multifunctions;

import android.net.Uri;

import de.obvivex.tksuitees.misc.DatabaseProvider;

public class MultifunctionsContentProvider extends DatabaseProvider {
    public static Uri contentUri = Uri.parse("content://de.obvivex.tksuitees.providers.multifunctions/multifunctions");

    @Override
    public String getLogTag() {
        return "MultifunctionsContentProvider";
    }
}
