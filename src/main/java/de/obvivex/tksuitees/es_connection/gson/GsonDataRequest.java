package de.obvivex.tksuitees.es_connection.gson;

import com.google.a.o;

/**
 * This class has to provide a field data which is itself a JSON object.
 */
public class GsonDataRequest {
    public o data = new o();
}
