package de.obvivex.tksuitees.es_connection.gson;

import com.google.gson.JsonObject;

/**
 * This class has to provide a field data which is itself a JSON object.
 */
public class GsonDataRequest {
    public JsonObject data = new JsonObject();
}
