/*
 * Target class for a diversion-list response: the status plus an array of Diversion records, which
 * Gson builds through GsonDiversionDeserializer.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonDiversions extends AbstractEsGson {
    public Diversion[] data;

    /**
     * The package-private constructor lets code in this package, such as the deserializer's shared
     * instance, create the outer object.
     */
    GsonDiversions() {
    }

    public class Diversion {

        public String objectId;
        public int active;
        public int mode;
        public String source;
        public String sourceCallGroupName;
        public int sourceExtension;
        public String sourceUserUUID;
        public String target;
        public String targetCallGroupName;
        public String targetContactId;
        public String targetContactName;
        public String targetDescription;
        public int targetExtension;
        public int targetType;
        public String targetUserUUID;

        /**
         * The deserializer creates instances through the shared outer object with
         * GSON_DIVERSIONS.new Diversion().
         */
        Diversion() {
        }

        /**
         * The hash follows toString, which covers every field, so diversions that differ in any
         * field usually hash differently.
         */
        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return "Diversion{" +
                    objectId + ", " + active + ", " + mode + ", " + source + ", " +
                    sourceCallGroupName + ", " + sourceExtension + ", " + sourceUserUUID + ", " +
                    target + ", " + targetCallGroupName + ", " + targetExtension + ", " +
                    targetType + ", " + targetUserUUID + ", " + targetDescription + ", " +
                    targetContactId + ", " + targetContactName +
                    "}";
        }
    }

    /**
     * Only the status and the record count are printed, for example "GsonDiversions{ok, NULL}"
     * when data is absent.
     */
    public String toString() {
        return "GsonDiversions{" +
                status + ", " +
                (data != null ? String.valueOf(data.length) : "NULL") +
                "}";
    }
}
