package de.obvivex.tksuitees.es_connection.request;

import android.util.Log;

import com.a.a.a.l;
import com.a.a.k;
import com.a.a.n;
import com.a.a.p;
import com.a.a.u;

import java.util.HashMap;
import java.util.Map;

/**
 * This request accesses the ES-TK (TkSuite) remote login.
 */
public class RemoteLoginRequest extends n<Boolean> {
    private final Object lock = new Object();
    private p.b<Boolean> listener;
    private final String username;
    private final String password;

    public RemoteLoginRequest(String domainName, String username, String password, l<Boolean> listener) {
        super(1, String.format("https://%s.remote2.telephony.example", domainName), listener);
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected p<Boolean> a(k response) {
        Log.i("RemoteLoginRequest", "parseNetworkResponse(" + (response == null ? "null" : response.a) + ")");

        //Initialise local variables
        final Boolean parsed = true;

        return p.a(parsed, null);
    }

    @Override
    protected u a(u error) {
        Log.w("RemoteLoginRequest", "parseNetworkError(" + error + ")");
        // A session cookie in the error response counts as a successful login
        if (error != null &&
                error.a != null &&
                error.a.c.containsKey("Set-Cookie") &&
                !error.a.c.get("Set-Cookie").isEmpty()) {
            a(true);
        }
        return super.a(error);
    }

    @Override
    protected void a(Boolean response) {
        final p.b<Boolean> _listener;
        synchronized (lock) {
            _listener = listener;
        }
        if (_listener != null) {
            _listener.a(response);
        }
    }

    @Override
    public void f() {
        super.f();
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    protected Map<String, String> m() {
        final Map<String, String> params = new HashMap<>();
        params.put("action", "login");
        params.put("username", username);
        params.put("password", password);
        return params;
    }

    public String toString() {
        return "RemoteLoginRequest{" +
                c() +
                ", " + username +
                ", " + password +
                "}";
    }
}
