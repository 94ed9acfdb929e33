/*
 * Body for requesting diversions: data starts as an empty JSON object, and prefixObjectId is taken
 * from the constructor.
 */
package de.obvivex.tksuitees.es_connection.gson;

import com.google.gson.JsonObject;

public class GsonDiversionsRequest {
    private String prefixObjectId;
    public JsonObject data = new JsonObject();

    public GsonDiversionsRequest(String prefixObjectId) {
        this.prefixObjectId = prefixObjectId;
    }
}
