/*
 * Request with action `remoteRequestStart` and an empty JSON object as `data`.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonRemoteStartRequest {
    public com.google.gson.JsonObject data = new com.google.gson.JsonObject();
    public String action = "remoteRequestStart";
}
