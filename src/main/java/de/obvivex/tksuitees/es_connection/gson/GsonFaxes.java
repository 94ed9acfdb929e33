/*
 * Target class for a fax-list response: the status plus an array of Fax records filled by key
 * name.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonFaxes extends AbstractEsGson {
    public Fax[] data;

    public class Fax {
        public String caller;
        public String callerid;
        public String date;
        public String faxbox;
        public String faxid;
        public String file;
        public String line;
        public int pages;

        /**
         * The hash comes from toString, so it follows every listed field, including pages.
         */
        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            // file is printed first, and pages prints 0 when it is absent.
            return "Fax{" +
                    file + ", " + caller + ", " + callerid + ", " + date + ", " +
                    faxbox + ", " + faxid + ", " + line + ", " + pages +
                    "}";
        }
    }

    public String toString() {
        return null;
    }
}
