/*
 * Holds multifunction entries, each an id plus an element with a name and a state, next to the
 * inherited `status`. The outer `toString` prints the status and every entry, or NULL when `data`
 * is absent.
 */
package de.obvivex.tksuitees.es_connection.gson;

import java.util.Arrays;

public class GsonMultifunctions extends AbstractEsGson {
    public class Multifunction {
        public String id;
        public Element element;

        @Override
        public int hashCode() {
            // The hash is that of the `toString` text, so it changes whenever `id`, `element`,
            // name or state is reassigned.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "Multifunction{" + id + ", " + element + "}";
        }

        public class Element {
            public String name;
            public String state;

            @Override
            public String toString() {
                return "Element{" + name + ", " + state + "}";
            }
        }
    }

    public Multifunction[] data;

    @Override
    public String toString() {
        return "GsonMultifunctions{"
                + status
                + ", "
                + ((data != null) ? Arrays.toString(data) : "NULL")
                + "}";
    }
}
