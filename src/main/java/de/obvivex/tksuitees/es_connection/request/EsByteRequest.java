/*
 * Volley GET request built from a ProtoRequest that hands back the raw response body. The same
 * byte future is passed to Volley as error listener and is also used for success, so a caller
 * blocked on the future gets either the bytes or the error.
 */
package de.obvivex.tksuitees.es_connection.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;

import de.obvivex.tksuitees.log.AppError;

/**
 * GET request that delivers the raw bytes of the response.
 */
public class EsByteRequest extends Request<byte[]> {
    private final RequestFuture<byte[]> listener;

    /**
     * The request name serves as the URL, so setRequestName must have been called on the
     * ProtoRequest before this point.
     */
    EsByteRequest(ProtoRequest requestData) {
        super(Method.GET, requestData.getRequestName(), requestData.getByteListener());
        listener = requestData.getByteListener();
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The status code only decides the log level, and the body is returned the same way for
        // any code that reaches here.
        if (response.statusCode == 200) {
            Log.d("EsByteRequest", "parseNetworkResponse(200)");
        } else {
            Log.e("EsByteRequest", "parseNetworkResponse(" + response.statusCode + ")");
        }

        //Initialise local variables
        byte[] parsed;

        //Get Byte Array related to the request if available
        if (response.data != null)
            parsed = response.data;
        else
            return Response.error(new AppError(AppError.ErrorType.RESPONSE_NULL, "Response null"));

        // A null cache entry keeps Volley from caching the bytes.
        return Response.success(parsed, null);
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // This completes the future, so a thread waiting in get() receives the bytes.
        listener.onResponse(response);
    }

    public String toString() {
        return "EsByteRequest{" +
                getUrl() +
                "}";
    }
}
