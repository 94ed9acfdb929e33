/*
 * Holds voicebox entries, each with id, validity, description, variables and an `Element` with
 * limits, fill level, PIN, e-mail settings and a call group list of UUIDs. `Voicebox.toString`
 * nests the `Element`, `CallGroupList` and `Variable` strings, so printing `data` shows the whole
 * tree.
 */
package de.obvivex.tksuitees.es_connection.gson;

import java.util.Arrays;

public class GsonVoiceboxList extends AbstractEsGson {
    public class Voicebox {
        public String id;
        /**
         * `valid` and `variables` are package-private, while `id`, `description` and `element` are
         * public.
         */
        int valid;

        @Override
        public int hashCode() {
            // The hash comes from the `toString` text, which includes the element and all
            // variables, so it changes with any nested field.
            return toString().hashCode();
        }

        Variable[] variables;
        public String description;

        public Element element;

        @Override
        public String toString() {
            return "Voicebox{"
                    + description
                    + ", "
                    + element
                    + ", "
                    + id
                    + ", "
                    + valid
                    + ", "
                    + Arrays.toString(variables)
                    + "}";
        }
    }

    public class Element {

        /**
         * Left unset, `callGroupList` prints as "null" in `toString`, because string concatenation
         * handles null references.
         */
        CallGroupList callGroupList;
        public String description;
        int emailactive;
        String emailaddress;
        int emaildeleterecord;
        String extension;
        public int fillLevel;
        public int index;
        String language;
        public int limitcount;
        public int limitperrecord;
        public int limitsize;
        public String name;
        /**
         * `toString` includes the PIN, so logged output of a voicebox contains it.
         */
        public String pin;
        int pinRequired;
        public int used;

        @Override
        public String toString() {
            return "Element{"
                    + callGroupList
                    + ", "
                    + description
                    + ", "
                    + emailactive
                    + ", "
                    + emailaddress
                    + ", "
                    + emaildeleterecord
                    + ", "
                    + extension
                    + ", "
                    + fillLevel
                    + ", "
                    + index
                    + ", "
                    + language
                    + ", "
                    + limitcount
                    + ", "
                    + limitperrecord
                    + ", "
                    + limitsize
                    + ", "
                    + name
                    + ", "
                    + pin
                    + ", "
                    + pinRequired
                    + ", "
                    + used
                    + "}";
        }
    }

    public class CallGroupList {
        String[] uuids;

        @Override
        public String toString() {
            // `Arrays.toString` prints "null" for a missing `uuids` array and does not throw.
            return "CallGroupList{" + Arrays.toString(uuids) + "}";
        }
    }

    public class Variable {
        String desc;
        public String key;
        public int value;

        @Override
        public String toString() {
            // Prints description, key and value, in that order.
            return "Variable{" + desc + ", " + key + ", " + value + "}";
        }
    }

    public Voicebox[] data;

    @Override
    public String toString() {
        // A missing `data` array prints as "null"; otherwise every voicebox appears with its full
        // nested content.
        return "GsonVoiceboxList{" + status + ", " + Arrays.toString(data) + "}";
    }
}
