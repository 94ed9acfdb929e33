/*
 * Content provider for push registration data that adds nothing to DatabaseProvider but its own
 * log tag.
 */
package de.obvivex.tksuitees.notifications;

import de.obvivex.tksuitees.misc.DatabaseProvider;

public class PushRegistrationContentProvider extends DatabaseProvider {

    @Override
    public String getLogTag() {
        return "PushRegistrationContentProvider";
    }
}
