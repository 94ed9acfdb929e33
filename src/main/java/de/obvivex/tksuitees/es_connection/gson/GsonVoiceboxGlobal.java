/*
 * Holds voicebox entries, each an id plus an `Element` with languages, size limit, location, name,
 * prefix and version, next to the inherited `status`. The outer `toString` prints every entry
 * through the nested `toString` methods.
 */
package de.obvivex.tksuitees.es_connection.gson;

import java.util.Arrays;

public class GsonVoiceboxGlobal extends AbstractEsGson {
    public class Element {
        public String[] languages;
        public int limitsize;
        public String location;
        public String name;
        public String prefix;
        public String version;

        @Override
        public String toString() {
            // `Arrays.toString` prints "null" when `languages` is absent instead of throwing.
            return "Element{"
                    + Arrays.toString(languages)
                    + ", "
                    + limitsize
                    + ", "
                    + location
                    + ", "
                    + name
                    + ", "
                    + prefix
                    + ", "
                    + version
                    + "}";
        }
    }

    public class Voicebox {
        public String id;
        public Element element;

        @Override
        public String toString() {
            // Prints the element before the id.
            return "Voicebox{" + element + ", " + id + "}";
        }
    }

    public Voicebox[] data;

    @Override
    public String toString() {
        // When `data` is absent, `Arrays.toString` yields "null", unlike the NULL marker used by
        // sibling response classes.
        return "GsonVoiceboxGlobal{" + status + ", " + Arrays.toString(data) + "}";
    }
}
