/*
 * Collects what is needed to build one Volley request: the endpoint, a product type derived from
 * it, a request name that is used as URL, and either a byte future or a Gson future with a body
 * and a response class. createRequest returns an EsGsonRequest when a Gson future is set,
 * otherwise an EsByteRequest when a byte future is set, and otherwise null. setRequestName must be
 * called before createRequest, because both request types pass the name to Volley as their URL.
 */
package de.obvivex.tksuitees.es_connection.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;

import de.obvivex.tksuitees.es_connection.gson.AbstractEsGson;

/**
 * Data class for constructing a request
 */
public class ProtoRequest {

    public enum ProductType {
        TKSUITE, TKSET
    }

    private final String endpoint;
    private final ProductType productType;
    private RequestFuture<byte[]> byteListener;
    private RequestFuture<AbstractEsGson> gsonListener;
    private Class responseClass;
    private String requestName;
    private String body;

    private ProtoRequest(String endpoint) {
        this.endpoint = endpoint;
        // An endpoint containing "tkset" (case-sensitive) gives TKSET, and any other endpoint
        // gives TKSUITE. A null endpoint throws NullPointerException.
        productType = endpoint.contains("tkset") ? ProductType.TKSET : ProductType.TKSUITE;
    }

    public ProtoRequest(String endpoint, RequestFuture<byte[]> byteListener) {
        this(endpoint);
        this.byteListener = byteListener;
    }

    /**
     * This constructor is private and is reached only through the public Gson-request constructor,
     * which leaves the byte future null.
     */
    private ProtoRequest(String endpoint, String body) {
        this(endpoint);
        this.body = body;
    }

    public ProtoRequest(String endpoint, String body, RequestFuture<AbstractEsGson> gsonListener, Class responseClass) {
        this(endpoint, body);
        this.gsonListener = gsonListener;
        this.responseClass = responseClass;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    public String getBody() {
        return body;
    }

    String getRequestName() {
        return requestName;
    }

    public Response.ErrorListener getListener() {
        // The Gson future is preferred, and the result is null when neither future is set. Either
        // future works here because RequestFuture is also a Response.ErrorListener.
        return gsonListener == null ? byteListener : gsonListener;
    }

    public RequestFuture<byte[]> getByteListener() {
        return byteListener;
    }

    RequestFuture<AbstractEsGson> getGsonListener() {
        return gsonListener;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Class getResponseClass() {
        return responseClass;
    }

    public Request createRequest() {
        if (gsonListener != null)
            return new EsGsonRequest(this, responseClass);
        if (byteListener != null)
            return new EsByteRequest(this);
        return null;
    }

    @Override
    public String toString() {
        return "ProtoRequest(" +
                requestName +
                ", " + body +
                ", " + responseClass + ")";
    }
}
