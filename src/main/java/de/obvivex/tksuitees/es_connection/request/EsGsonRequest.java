/*
 * Volley POST request that sends a JSON string body and maps the UTF-8 response text onto the
 * given response class with Gson. A null body becomes a RESPONSE_NULL error, and encoding and
 * syntax failures become AppErrors with a shortened excerpt. The result and any error reach the
 * caller through the ProtoRequest's Gson future. toString masks passwords so that requests can be
 * logged.
 */
package de.obvivex.tksuitees.es_connection.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.obvivex.tksuitees.es_connection.gson.AbstractEsGson;
import de.obvivex.tksuitees.es_connection.gson.GsonDiversionDeserializer;
import de.obvivex.tksuitees.es_connection.gson.GsonDiversions;
import de.obvivex.tksuitees.log.AppError;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * POST request with a JSON body whose response is mapped onto a Gson class.
 */
public class EsGsonRequest extends Request<AbstractEsGson> {

    private final RequestFuture<AbstractEsGson> listener;
    private final Class<AbstractEsGson> responseClass;
    private final String requestBody;
    private final String className;
    /**
     * The header value works out to "application/json; charset=utf-8".
     */
    private static final String CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    private final Gson gson;

    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(GsonDiversions.Diversion.class, new GsonDiversionDeserializer());
        gson = builder.create();
    }

    /**
     * The request name is used as the URL, and responseClass picks the concrete type Gson builds.
     */
    EsGsonRequest(ProtoRequest requestData, Class<AbstractEsGson> responseClass) {
        super(Method.POST, requestData.getRequestName(), requestData.getGsonListener());
        requestBody = requestData.getBody();
        this.responseClass = responseClass;
        listener = requestData.getGsonListener();
        className = responseClass.getSimpleName();
    }


    @Override
    protected Response<AbstractEsGson> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode == 200) {
            Log.d("EsGsonRequest", "parseNetworkResponse(200) - " + responseClass.getSimpleName());
        } else {
            Log.e("EsGsonRequest", "parseNetworkResponse(" + response.statusCode + ") - " + responseClass.getSimpleName());
        }

        //Initialise local variables
        final AbstractEsGson parsedJson;
        // This is declared outside the try so that the syntax-error branch can quote it, or print
        // "null" if decoding never happened.
        String responseString = null;
        try {
            if (response.data != null)
                responseString = new String(response.data, "utf-8");
            else
                return Response.error(new AppError(AppError.ErrorType.RESPONSE_NULL, "Response null"));

            Log.v("EsGsonRequest", "responseString[" + responseString + "]");
            // Gson returns null for an empty response string, and that null is then passed on as a
            // success.
            parsedJson = gson.fromJson(responseString, responseClass);

        } catch (UnsupportedEncodingException e) {
            // On an encoding error, the raw byte array is printed as a list of numbers and cut to
            // 41 characters plus "...".
            return Response.error(new AppError(AppError.ErrorType.ENCODING, "UnsupportedEncoding parsing response[" + AbstractEsGson.shortenToString(Arrays.toString(response.data)) + "]", e));
        } catch (JsonSyntaxException e) {
            return Response.error(new AppError(AppError.ErrorType.PARSER, "Error parsing responseString[" + (responseString == null ? "null" : AbstractEsGson.shortenToString(responseString)) + "]", e));
        }

        // The null cache entry keeps the parsed response out of Volley's cache.
        return Response.success(parsedJson, null);
    }

    @Override
    protected void deliverResponse(AbstractEsGson response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // requestBody must be set for a POST; its UTF-8 bytes are sent as the body.
            return requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e("EsGsonRequest", "Unsupported Encoding while trying to get the bytes of " + requestBody + " using utf-8");
            // Returning null makes Volley send the request without a body.
            return null;
        }
    }

    /**
     * A body containing "password":"p\"q" is logged as "password":"***". The pattern skips escaped
     * quotes, so the whole value is replaced.
     */
    public String toString() {
        return "EsGsonRequest{" +
                getUrl() +
                ", " + className +
                // a login body's password is masked, since requests are logged
                ", " + requestBody.replaceAll("(\"password\":)\"(?:[^\"\\\\]|\\\\.)*\"", "$1\"***\"") +
                "}";
    }
}
