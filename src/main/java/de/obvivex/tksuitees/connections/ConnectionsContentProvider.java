/*
 * Gives connection records a content URI and a log tag; everything else it does comes from
 * DatabaseProvider.
 */
package de.obvivex.tksuitees.connections;

import android.net.Uri;

import de.obvivex.tksuitees.misc.DatabaseProvider;

public class ConnectionsContentProvider extends DatabaseProvider {

    @Override
    public String getLogTag() {
        return "ConnectionsContentProvider";
    }

    public static Uri CONTENT_URI = Uri.parse("content://de.obvivex.tksuitees.providers.connections/connections");
}
