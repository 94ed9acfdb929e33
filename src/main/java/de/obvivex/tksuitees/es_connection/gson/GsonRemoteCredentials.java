/*
 * Holds remote access credentials, meaning two integer states plus a login and a password, next to
 * the inherited `status`.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonRemoteCredentials extends AbstractEsGson {
    public class RemoteCredentials {
        public int appAccessState;
        public int currentRemoteState;
        public String login;
        public String password;

        @Override
        public String toString() {
            // Prints the login and password verbatim, so any logged output of this object contains
            // both.
            return "RemoteCredentials{" + appAccessState + ", " + currentRemoteState + ", " + login + ", " + password + "}";
        }
    }

    public RemoteCredentials data;

    @Override
    public String toString() {
        return "GsonRemoteCredentials{" + status + ", " + data + "}";
    }
}
