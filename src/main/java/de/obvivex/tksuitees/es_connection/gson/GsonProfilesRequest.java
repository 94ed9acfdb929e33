/*
 * Request with an empty JSON object as `data` and a prefix object id stored by the constructor.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonProfilesRequest {
    public com.google.gson.JsonObject data = new com.google.gson.JsonObject();
    private String prefixObjectId;

    public GsonProfilesRequest(String prefixObjectId) {
        this.prefixObjectId = prefixObjectId;
    }
}
