package de.obvivex.tksuitees.es_connection.request;

import com.a.a.a.l;
import com.a.a.n;
import com.a.a.p;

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
    private l<byte[]> byteListener;
    private l<AbstractEsGson> gsonListener;
    private Class responseClass;
    private String requestName;
    private String body;

    private ProtoRequest(String endpoint) {
        this.endpoint = endpoint;
        productType = endpoint.contains("tkset") ? ProductType.TKSET : ProductType.TKSUITE;
    }

    public ProtoRequest(String endpoint, l<byte[]> byteListener) {
        this(endpoint);
        this.byteListener = byteListener;
    }

    private ProtoRequest(String endpoint, String body) {
        this(endpoint);
        this.body = body;
    }

    public ProtoRequest(String endpoint, String body, l<AbstractEsGson> gsonListener, Class responseClass) {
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

    public p.a_2 getListener() {
        return gsonListener == null ? byteListener : gsonListener;
    }

    public l<byte[]> getByteListener() {
        return byteListener;
    }

    l<AbstractEsGson> getGsonListener() {
        return gsonListener;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Class getResponseClass() {
        return responseClass;
    }

    public n createRequest() {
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
