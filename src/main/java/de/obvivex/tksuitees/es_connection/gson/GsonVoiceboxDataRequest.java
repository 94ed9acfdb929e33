package de.obvivex.tksuitees.es_connection.gson;

public class GsonVoiceboxDataRequest {
    public com.google.a.o data = new com.google.a.o();
    private String modelPrefix;

    /**
     * Only stores modelPrefix. Each request gets its own new data instance.
     */
    public GsonVoiceboxDataRequest(String modelPrefix) {
        this.modelPrefix = modelPrefix;
    }
}
