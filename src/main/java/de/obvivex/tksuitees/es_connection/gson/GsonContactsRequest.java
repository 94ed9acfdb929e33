/*
 * Paging request body for contacts: offset and size select the slice, type and data are passed as
 * given, and requestToken starts as "empty".
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonContactsRequest {
    public String requestToken = "empty";
    public int data;
    public int offset;
    public int size;
    public int type;

    public GsonContactsRequest(int offset, int size, int type, int data) {
        this.offset = offset;
        this.size = size;
        this.type = type;
        this.data = data;
    }
}
