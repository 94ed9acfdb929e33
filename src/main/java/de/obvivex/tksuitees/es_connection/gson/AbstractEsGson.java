/*
 * Base class for parsed server responses: it holds the shared status field, makes hashCode follow
 * the subclass's toString, and shortens text for log messages.
 */
package de.obvivex.tksuitees.es_connection.gson;

public abstract class AbstractEsGson {
    private static final String STATUS_OK = "ok";
    private static final short MAX_RESPONSE_LOG_LENGTH = 42;

    public String status;

    public static String shortenToString(Object o) {
        // A 50-character text becomes its first 41 characters plus "...", with line breaks
        // removed. Text of 42 characters or fewer is kept whole, minus its line breaks.
        return o.toString().length() > MAX_RESPONSE_LOG_LENGTH
                ? o.toString().substring(0, MAX_RESPONSE_LOG_LENGTH - 1).replace("\n", "").concat("...")
                : o.toString().replace("\n", "");
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public abstract String toString();

    public boolean statusOkay() {
        // The check is exact and case-sensitive against "ok", and a missing status counts as not
        // okay.
        return status != null && status.equals(STATUS_OK);
    }
}
