/*
 * A DatabaseProvider subclass that gives the users path of the users authority as its public
 * content URI and supplies its own log tag.
 */
package de.obvivex.tksuitees.users;

import android.net.Uri;

import de.obvivex.tksuitees.misc.DatabaseProvider;

/**
 * Content Provider for TkSuite users
 */
public class UsersContentProvider extends DatabaseProvider {
	public static Uri contentUri = Uri.parse("content://de.obvivex.tksuitees.providers.users/users");

	@Override
	public String getLogTag() {
		return "UsersContentProvider";
	}
}
