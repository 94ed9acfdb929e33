/*
 * Request with an empty JSON object as `data` and a model prefix stored by the constructor.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonVoiceboxDataRequest {
    public com.google.gson.JsonObject data = new com.google.gson.JsonObject();
    private String modelPrefix;

    public GsonVoiceboxDataRequest(String modelPrefix) {
        this.modelPrefix = modelPrefix;
    }
}
