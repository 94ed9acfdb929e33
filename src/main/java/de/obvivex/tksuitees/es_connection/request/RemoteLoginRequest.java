/*
 * Volley POST request that performs a form login against a URL built from the domain name. A
 * successful network response, or an error response that still sets a non-empty cookie, is
 * delivered as true. cancel clears the listener under a lock, so a delivery arriving after cancel
 * is dropped.
 */
package de.obvivex.tksuitees.es_connection.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.HashMap;
import java.util.Map;

/**
 * This request accesses the ES-TK (TkSuite) remote login.
 */
public class RemoteLoginRequest extends Request<Boolean> {
    private final Object lock = new Object();
    private Response.Listener<Boolean> listener;
    private final String username;
    private final String password;

    public RemoteLoginRequest(String domainName, String username, String password, RequestFuture<Boolean> listener) {
        // domainName is inserted as the leftmost host label of the HTTPS URL.
        super(Method.POST, String.format("https://%s.remote2.telephony.example", domainName), listener);
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Log.i("RemoteLoginRequest", "parseNetworkResponse(" + (response == null ? "null" : response.statusCode) + ")");

        // Any response Volley treats as successful counts as a successful login, and neither the
        // status nor the body is inspected.
        return Response.success(true, null);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        Log.w("RemoteLoginRequest", "parseNetworkError(" + error + ")");
        // The error is only logged and then returned unchanged.
        return super.parseNetworkError(error);
    }

    @Override
    public void deliverError(VolleyError error) {
        // A session cookie in the error response counts as a successful login, delivered on the
        // main thread in place of the error
        if (error != null &&
                error.networkResponse != null &&
                error.networkResponse.headers.containsKey("Set-Cookie") &&
                !error.networkResponse.headers.get("Set-Cookie").isEmpty()) {
            // This hands true to the listener directly, as if parseNetworkResponse had succeeded.
            deliverResponse(true);
        } else {
            super.deliverError(error);
        }
    }

    @Override
    protected void deliverResponse(Boolean response) {
        final Response.Listener<Boolean> _listener;
        // Reading under the same lock that cancel uses gives a consistent view of the field across
        // threads, and the listener is then called outside the lock.
        synchronized (lock) {
            _listener = listener;
        }
        // The listener is null after cancel, and the result is silently dropped.
        if (_listener != null) {
            _listener.onResponse(response);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley's default getBody form-encodes these parameters as
        // application/x-www-form-urlencoded.
        final Map<String, String> params = new HashMap<>();
        params.put("action", "login");
        params.put("username", username);
        params.put("password", password);
        return params;
    }

    public String toString() {
        // Only the URL and the username are printed, and the password is masked.
        return "RemoteLoginRequest{" +
                getUrl() +
                ", " + username +
                ", ***" +
                "}";
    }
}
