package de.obvivex.tksuitees.contacts;

import de.obvivex.tksuitees.misc.DatabaseProvider;

/**
 * Content provider for contacts, based on {@link DatabaseProvider}
 */
public class ContactsContentProvider extends DatabaseProvider {

    /** Logger tag */
    @Override
    public String getLogTag() { return "ContactsContentProvider"; }

}
