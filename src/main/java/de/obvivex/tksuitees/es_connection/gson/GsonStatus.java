/*
 * Response that carries only the inherited `status`, which `toString` prints.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonStatus extends AbstractEsGson {
    @Override
    public String toString() {
        return "GsonStatus{" + status + "}";
    }
}
