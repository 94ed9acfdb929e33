package de.obvivex.tksuitees.es_connection.gson;

public class GsonProfilesRequest {
    public com.google.a.o data = new com.google.a.o();
    private String prefixObjectId;

    /**
     * Only stores the prefix. Each request gets its own new data instance.
     */
    public GsonProfilesRequest(String prefixObjectId) {
        this.prefixObjectId = prefixObjectId;
    }
}
