/*
 * Body for switching one diversion, where data pairs the diversion's objectId with the wanted
 * active state.
 */
package de.obvivex.tksuitees.es_connection.gson;

/**
 * Request that switches a diversion on or off.
 */
public class GsonDiversionsSwitchRequest {
    /**
     * Gson writes private fields by default, so when serialized that way the body carries
     * prefixObjectId "/" next to action and data.
     */
    private String prefixObjectId = "/";
    public String action = "toggle";
    public Data data;

    public class Data {
        public String objectId;
        public boolean active;

        Data(String objectId, boolean active) {
            this.objectId = objectId;
            this.active = active;
        }
    }

    public GsonDiversionsSwitchRequest(String objectId, boolean active) {
        data = new Data(objectId, active);
    }
}
