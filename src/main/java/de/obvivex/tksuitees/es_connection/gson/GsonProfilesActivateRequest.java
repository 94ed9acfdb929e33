/*
 * Request with action `activate` whose `data` wraps one profile object id. It also keeps the
 * prefix of that id.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonProfilesActivateRequest {
    public class ObjectId {
        public String objectId;

        ObjectId(String objectId) {
            this.objectId = objectId;
        }
    }

    public ObjectId data;
    public String action = "activate";
    private String prefixObjectId;

    public GsonProfilesActivateRequest(String objectId) {
        this.data = new ObjectId(objectId);
        // Keeps the text before the first "/3:", so "a/b/3:c" gives "a/b". The id must contain
        // "/3:", or `indexOf` returns -1 and `substring` throws `StringIndexOutOfBoundsException`.
        // A null id throws `NullPointerException`.
        this.prefixObjectId = objectId.substring(0, objectId.indexOf("/3:"));
    }
}
