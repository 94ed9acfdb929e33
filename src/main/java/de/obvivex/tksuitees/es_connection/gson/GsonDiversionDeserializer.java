/*
 * Gson deserializer for a single diversion, registered by EsGsonRequest, that copies each known
 * key from the JSON object into a new Diversion. Keys that are absent or JSON null leave the field
 * at its Java default, which is null for strings and 0 for ints. Unknown keys are ignored. The
 * "active" value is accepted as a number or as a boolean.
 */
package de.obvivex.tksuitees.es_connection.gson;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class GsonDiversionDeserializer implements JsonDeserializer<GsonDiversions.Diversion> {
    /**
     * Diversion is an inner class, so creating one needs an enclosing GsonDiversions instance.
     * This one shared instance serves every call, and its own fields are never set.
     */
    private static final GsonDiversions GSON_DIVERSIONS = new GsonDiversions();
    private static final String TAG = "DiversionsDeserializer";

    @Override
    public GsonDiversions.Diversion deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // At verbose level the whole incoming element is logged.
        Log.v(TAG, "deserialize(" + json + ", " + typeOfT + ")");
        final GsonDiversions.Diversion diversion = GSON_DIVERSIONS.new Diversion();
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object, such
        // as an array or a bare string.
        final JsonObject jsonObject = json.getAsJsonObject();
        // Only fields that are present and not null are taken over
        if (jsonObject.has("objectId") && !jsonObject.get("objectId").isJsonNull())
            diversion.objectId = jsonObject.get("objectId").getAsString();
        if (jsonObject.has("source") && !jsonObject.get("source").isJsonNull())
            diversion.source = jsonObject.get("source").getAsString();
        if (jsonObject.has("sourceCallGroupName") && !jsonObject.get("sourceCallGroupName").isJsonNull())
            diversion.sourceCallGroupName = jsonObject.get("sourceCallGroupName").getAsString();
        if (jsonObject.has("sourceUserUUID") && !jsonObject.get("sourceUserUUID").isJsonNull())
            diversion.sourceUserUUID = jsonObject.get("sourceUserUUID").getAsString();
        if (jsonObject.has("target") && !jsonObject.get("target").isJsonNull())
            diversion.target = jsonObject.get("target").getAsString();
        if (jsonObject.has("targetCallGroupName") && !jsonObject.get("targetCallGroupName").isJsonNull())
            diversion.targetCallGroupName = jsonObject.get("targetCallGroupName").getAsString();
        if (jsonObject.has("targetUserUUID") && !jsonObject.get("targetUserUUID").isJsonNull())
            diversion.targetUserUUID = jsonObject.get("targetUserUUID").getAsString();
        if (jsonObject.has("targetDescription") && !jsonObject.get("targetDescription").isJsonNull())
            diversion.targetDescription = jsonObject.get("targetDescription").getAsString();
        if (jsonObject.has("targetContactId") && !jsonObject.get("targetContactId").isJsonNull())
            diversion.targetContactId = jsonObject.get("targetContactId").getAsString();
        if (jsonObject.has("targetContactName") && !jsonObject.get("targetContactName").isJsonNull())
            diversion.targetContactName = jsonObject.get("targetContactName").getAsString();
        if (jsonObject.has("mode") && !jsonObject.get("mode").isJsonNull())
            diversion.mode = jsonObject.get("mode").getAsInt();
        if (jsonObject.has("sourceExtension") && !jsonObject.get("sourceExtension").isJsonNull())
            diversion.sourceExtension = jsonObject.get("sourceExtension").getAsInt();
        if (jsonObject.has("targetExtension") && !jsonObject.get("targetExtension").isJsonNull())
            diversion.targetExtension = jsonObject.get("targetExtension").getAsInt();
        if (jsonObject.has("targetType") && !jsonObject.get("targetType").isJsonNull())
            diversion.targetType = jsonObject.get("targetType").getAsInt();
        if (jsonObject.has("active") && !jsonObject.get("active").isJsonNull()) {
            final JsonElement activeElement = jsonObject.get("active");
            // "active" may come as a number or as a boolean
            try {
                // For a number, getAsInt returns it directly, and a string "1" parses to 1. For
                // true, getAsInt tries to parse "true" and throws NumberFormatException, so the
                // catch maps true to 1 and false to 0.
                diversion.active = activeElement.getAsInt();
            } catch (NumberFormatException e) {
                diversion.active = activeElement.getAsBoolean() ? 1 : 0;
            }
        }
        return diversion;
    }
}
