package de.obvivex.tksuitees.es_connection.request;

import android.util.Log;

import com.a.a.a.l;
import com.a.a.k;
import com.a.a.n;
import com.a.a.p;
import com.google.a.f;
import com.google.a.g;
import com.google.a.t;

import de.obvivex.tksuitees.es_connection.gson.AbstractEsGson;
import de.obvivex.tksuitees.es_connection.gson.GsonDiversionDeserializer;
import de.obvivex.tksuitees.es_connection.gson.GsonDiversions;
import de.obvivex.tksuitees.log.AppError;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * POST request with a JSON body whose response is mapped onto a Gson class.
 */
public class EsGsonRequest extends n<AbstractEsGson> {

    private final l<AbstractEsGson> listener;
    private final Class<AbstractEsGson> responseClass;
    private final String requestBody;
    private final String className;
    private static final String CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    private final f gson;

    {
        g builder = new g();
        builder.a(GsonDiversions.Diversion.class, new GsonDiversionDeserializer());
        gson = builder.a();
    }

    EsGsonRequest(ProtoRequest requestData, Class<AbstractEsGson> responseClass) {
        super(1, requestData.getRequestName(), requestData.getGsonListener());
        requestBody = requestData.getBody();
        this.responseClass = responseClass;
        listener = requestData.getGsonListener();
        className = responseClass.getSimpleName();
    }


    @Override
    protected p<AbstractEsGson> a(k response) {
        if (response.a == 200) {
            Log.d("EsGsonRequest", "parseNetworkResponse(200) - " + responseClass.getSimpleName());
        } else {
            Log.e("EsGsonRequest", "parseNetworkResponse(" + response.a + ") - " + responseClass.getSimpleName());
        }

        //Initialise local variables
        final AbstractEsGson parsedJson;
        String responseString = null;
        try {
            if (response.b != null)
                responseString = new String(response.b, "utf-8");
            else
                return p.a(new AppError(AppError.ErrorType.RESPONSE_NULL, "Response null"));

            Log.v("EsGsonRequest", "responseString[" + responseString + "]");
            parsedJson = (AbstractEsGson) gson.a(responseString, responseClass);

        } catch (UnsupportedEncodingException e) {
            return p.a(new AppError(AppError.ErrorType.ENCODING, "UnsupportedEncoding parsing response[" + AbstractEsGson.shortenToString(Arrays.toString(response.b)) + "]", e));
        } catch (t e) {
            return p.a(new AppError(AppError.ErrorType.PARSER, "Error parsing responseString[" + (responseString == null ? "null" : AbstractEsGson.shortenToString(responseString)) + "]", e));
        }

        return p.a(parsedJson, null);
    }

    @Override
    protected void a(AbstractEsGson response) {
        listener.a(response);
    }

    @Override
    public String o() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] p() {
        try {
            return requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e("EsGsonRequest", "Unsupported Encoding while trying to get the bytes of " + requestBody + " using utf-8");
            return null;
        }
    }

    public String toString() {
        return "EsGsonRequest{" +
                c() +
                ", " + className +
                ", " + requestBody +
                "}";
    }
}
