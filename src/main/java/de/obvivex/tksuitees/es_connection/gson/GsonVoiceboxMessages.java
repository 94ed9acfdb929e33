/*
 * Holds voicebox messages, each an id plus an `Element` with caller line and name, sender,
 * mailbox, file name, state, duration and time, next to the inherited `status`. `toString` on the
 * outer object prints every message with all its element fields.
 */
package de.obvivex.tksuitees.es_connection.gson;

import java.util.Arrays;

public class GsonVoiceboxMessages extends AbstractEsGson {
    public class Element {
        public String action;
        public String callingline;
        public String callingname;
        public String description;
        public int duration;
        public String filename;
        public String lineobjectid;
        public String mailbox;
        public String peercallid;
        public String sender;
        public String state;
        public int time;

        @Override
        public int hashCode() {
            // Hash of the `toString` text, so it follows all twelve element fields; for example, a
            // changed `state` gives another hash.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "Element{"
                    + action
                    + ", "
                    + callingline
                    + ", "
                    + callingname
                    + ", "
                    + description
                    + ", "
                    + duration
                    + ", "
                    + filename
                    + ", "
                    + lineobjectid
                    + ", "
                    + mailbox
                    + ", "
                    + peercallid
                    + ", "
                    + sender
                    + ", "
                    + state
                    + ", "
                    + time
                    + "}";
        }
    }

    public class Message {
        public String id;
        public Element element;

        @Override
        public String toString() {
            // Prints the element first and the id last.
            return "Message{" + element + ", " + id + "}";
        }
    }

    public Message[] data;

    @Override
    public String toString() {
        // A missing `data` array prints as "null" through `Arrays.toString`.
        return "GsonVoiceboxMessages{" + status + ", " + Arrays.toString(data) + "}";
    }
}
