/*
 * Exposes the remote credentials table through the shared DatabaseProvider base, supplying its log
 * tag and the content URI other code uses to address it.
 */
package de.obvivex.tksuitees.remote_credentials;

import android.net.Uri;

import de.obvivex.tksuitees.misc.DatabaseProvider;

public class RemoteCredentialsContentProvider extends DatabaseProvider
{
	@Override
	public String getLogTag()
	{ return "RemoteCredentialsContentProvider"; }

	public static Uri remoteCredentialsUri = Uri.parse(
			"content://de.obvivex.tksuitees.providers.remotecredentials/remotecredentials");
}
