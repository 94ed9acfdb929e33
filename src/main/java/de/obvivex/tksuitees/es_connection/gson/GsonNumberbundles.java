/*
 * Holds number bundles, each with object id, type, name and a list of numbers, next to the
 * inherited `status`.
 */
package de.obvivex.tksuitees.es_connection.gson;

import java.util.Arrays;

public class GsonNumberbundles extends AbstractEsGson {
    public class Numberbundle {
        public String objectId;
        public String type;
        public String[] numberList;
        public String name;

        @Override
        public int hashCode() {
            // Hash of the full `toString` text, so it follows every printed field, including each
            // entry of `numberList`.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "Numberbundle{"
                    + objectId
                    + ", "
                    + type
                    + ", "
                    + ((numberList != null) ? Arrays.toString(numberList) : "NULL")
                    + ", "
                    + name
                    + "}";
        }
    }

    public Numberbundle[] data;

    @Override
    public String toString() {
        // Prints only the bundle count, not the bundles themselves; for example, three entries
        // give `GsonNumberbundles{<status>, 3}`, and an absent array gives NULL.
        return "GsonNumberbundles{"
                + status
                + ", "
                + ((data != null) ? String.valueOf(data.length) : "NULL")
                + "}";
    }
}
