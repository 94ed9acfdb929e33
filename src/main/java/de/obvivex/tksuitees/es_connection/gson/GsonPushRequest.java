/*
 * Request with action `activatePushRequest`, carrying a topic user and a user UUID in `data`.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonPushRequest {
    public class Data {
        /**
         * Package-private fields, set only through the constructor below.
         */
        String toTopicsUser;
        String userUuid;

        Data(String toTopicsUser, String userUuid) {
            this.toTopicsUser = toTopicsUser;
            this.userUuid = userUuid;
        }
    }

    public Data data;
    /**
     * Preset to the literal "empty"; no constructor parameter changes it.
     */
    public String requestToken = "empty";
    public String action = "activatePushRequest";

    public GsonPushRequest(String toTopicsUser, String userUuid) {
        data = new Data(toTopicsUser, userUuid);
    }
}
