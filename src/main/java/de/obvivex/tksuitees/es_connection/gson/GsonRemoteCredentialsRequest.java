package de.obvivex.tksuitees.es_connection.gson;

/**
 * Fixed action with a new data instance per request. There are no parameters.
 */
public class GsonRemoteCredentialsRequest {
    public com.google.a.o data = new com.google.a.o();
    public String action = "remoteAppAccessCredentials";
}
