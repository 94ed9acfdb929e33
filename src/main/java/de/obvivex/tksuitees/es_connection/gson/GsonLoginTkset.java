/*
 * Target class for a login response that carries both an outer status and an inner data status.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonLoginTkset extends AbstractEsGson {
    public Data data;

    public class Data {
        public String status;

        public String toString() {
            return "Data{" +
                    status +
                    "}";
        }
    }

    public boolean loginOkay() {
        // Both checks must hold: the outer status is exactly "ok" and the inner status is exactly
        // "Login Ok".
        return statusOkay() && data.status.equals("Login Ok");
    }

    /**
     * The inner Data prints through its own toString, or as "NULL" when absent.
     */
    public String toString() {
        return "GsonLoginTkset{" +
                status + ", " +
                (data != null ? data : "NULL") +
                "}";
    }
}
