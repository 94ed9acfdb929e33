/*
 * Target class for a connection-list response: the shared status plus an array of Connection
 * records, whose public fields are filled by matching JSON keys.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonConnections extends AbstractEsGson {
    public Connection[] data;

    public class Connection {
        public int start;
        public String callState;
        public String callDirection;
        public String uuid;
        public String transto;
        public String extension;
        public int duration;
        public int mbxDuration;
        public String filename;
        public String faxFilename;
        public String imageRef;
        public String file;
        public String lineId;
        public String lineNo;
        public String mailbox;
        public String peerNo;
        public String pName;
        public String pickupName;
        public String pickupNumber;

        /**
         * The hash comes from the toString text, so it changes whenever any field listed there
         * changes.
         */
        public int hashCode() {
            return toString().hashCode();
        }

        /**
         * Every field is listed, with start last; null strings print as "null".
         */
        public String toString() {
            return "Connection{" +
                    uuid + ", " + callDirection + ", " + extension + ", " + callState + ", " +
                    transto + ", " + duration + ", " + mbxDuration + ", " + filename + ", " + imageRef +
                    ", " + file + ", " + faxFilename + ", " + lineId + ", " + lineNo + ", " + mailbox +
                    ", " + peerNo + ", " + pName + ", " + pickupName + ", " + pickupNumber + ", " + start +
                    "}";
        }
    }

    /**
     * Only the status and the record count are printed, for example "GsonConnections{ok, 3}", or
     * "NULL" in place of the count when data is absent.
     */
    public String toString() {
        return "GsonConnections{" +
                status + ", " +
                (data != null ? String.valueOf(data.length) : "NULL") +
                "}";
    }
}
