package de.obvivex.tksuitees.es_connection.request;

import android.util.Log;

import com.a.a.a.l;
import com.a.a.k;
import com.a.a.n;
import com.a.a.p;

import de.obvivex.tksuitees.log.AppError;

/**
 * GET request that delivers the raw bytes of the response.
 */
public class EsByteRequest extends n<byte[]> {
    private final l<byte[]> listener;

    EsByteRequest(ProtoRequest requestData) {
        super(0, requestData.getRequestName(), requestData.getByteListener());
        listener = requestData.getByteListener();
    }

    @Override
    protected p<byte[]> a(k response) {
        if (response.a == 200) {
            Log.d("EsByteRequest", "parseNetworkResponse(200)");
        } else {
            Log.e("EsByteRequest", "parseNetworkResponse(" + response.a + ")");
        }

        //Initialise local variables
        byte[] parsed;

        //Get Byte Array related to the request if available
        if (response.b != null)
            parsed = response.b;
        else
            return p.a(new AppError(AppError.ErrorType.RESPONSE_NULL, "Response null"));

        return p.a(parsed, null);
    }

    @Override
    protected void a(byte[] response) {
        listener.a(response);
    }

    public String toString() {
        return "EsByteRequest{" +
                c() +
                "}";
    }
}
