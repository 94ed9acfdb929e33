/*
 * Holds users, each with object id, full name, extension and UUID, next to the inherited `status`.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonUsers extends AbstractEsGson {
    public class User {
        public String objectId;
        public String fullName;
        public String extension;
        public String uuid;

        @Override
        public int hashCode() {
            // Hash of the `toString` text, so it covers all four fields and changes if any of them
            // is reassigned.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "User{" + objectId + ", " + fullName + ", " + extension + ", " + uuid + "}";
        }
    }

    public User[] data;

    @Override
    public String toString() {
        // Reports the user count instead of the users; for example, two entries give
        // `GsonUsers{<status>, 2}`.
        return "GsonUsers{"
                + status
                + ", "
                + ((data != null) ? String.valueOf(data.length) : "NULL")
                + "}";
    }
}
