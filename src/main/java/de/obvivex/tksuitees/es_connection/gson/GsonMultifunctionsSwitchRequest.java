/*
 * Builds a request with action `MultifuncSetIntValue` that sets the value under `variableKey` for
 * one multifunction object id, taking the value from a boolean.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonMultifunctionsSwitchRequest {
    public class Data {
        public String multifuncObjId;
        public String variableKey = "MultiAction_1_0";
        public int setValue;

        Data(String multifuncObjId, boolean setValue) {
            this.multifuncObjId = multifuncObjId;
            // The boolean becomes an integer: true gives 1 and false gives 0.
            this.setValue = setValue ? 1 : 0;
        }
    }

    public Data data;
    public String action = "MultifuncSetIntValue";

    public GsonMultifunctionsSwitchRequest(String multifunctionsObjectId, boolean setValue) {
        this.data = new Data(multifunctionsObjectId, setValue);
    }
}
