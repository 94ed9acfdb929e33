/*
 * Exposes the profiles table through the shared DatabaseProvider base, giving it its own log tag
 * and the content URI that the fragment and sync adapter address.
 */
package de.obvivex.tksuitees.profiles;

import android.net.Uri;

import de.obvivex.tksuitees.misc.DatabaseProvider;

public class ProfilesContentProvider extends DatabaseProvider
{
	@Override
	public String getLogTag()
	{ return "ProfilesContentProvider"; }

	public static Uri profilesUri = Uri.parse("content://de.obvivex.tksuitees.providers.profiles/profiles");
}
