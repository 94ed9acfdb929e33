/*
 * Request body for listing connections newer than a timestamp, where the action is preset and data
 * carries the timestamp and uuid.
 */
package de.obvivex.tksuitees.es_connection.gson;

/**
 * Template:
 * <p/>
 * {
 * "action": "listByTimestamp",
 * "data": {
 * "timestamp": 0,
 * "uuid": "tkmobile"
 * }
 * }
 */
public class GsonConnectionsRequest {
    public String action = "listByTimestamp";
    public Data data;

    public class Data {
        public int timestamp;
        public String uuid;

        Data(int timestamp, String uuid) {
            this.timestamp = timestamp;
            this.uuid = uuid;
        }
    }

    /**
     * The nested Data needs this enclosing instance, which is why the constructor creates it.
     */
    public GsonConnectionsRequest(int timestamp, String uuid) {
        data = new Data(timestamp, uuid);
    }
}
