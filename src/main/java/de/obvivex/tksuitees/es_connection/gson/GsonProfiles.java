/*
 * Holds profiles, each with object id, name and an active flag, next to the inherited `status`.
 * `toString` reports only how many profiles arrived.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonProfiles extends AbstractEsGson {
    public class Profile {
        public String objectId;
        public String name;
        public boolean active;

        @Override
        public int hashCode() {
            // The hash comes from the `toString` text, so two profiles with equal id, name and
            // flag hash alike.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "Profile{" + objectId + ", " + name + ", " + active + "}";
        }
    }

    public Profile[] data;

    @Override
    public String toString() {
        return "GsonProfiles{"
                + status
                + ", "
                + ((data != null) ? String.valueOf(data.length) : "NULL")
                + "}";
    }
}
