package de.obvivex.tksuitees.es_connection.gson;

import com.google.a.o;

public class GsonDiversionsRequest {
    private String prefixObjectId;
    public o data = new o();

    public GsonDiversionsRequest(String diversionID) {
        prefixObjectId = diversionID;
    }
}
