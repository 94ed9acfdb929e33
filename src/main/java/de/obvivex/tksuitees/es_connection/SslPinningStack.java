/*
 * Builds a Volley HurlStack whose HTTPS connections are set up with a socket factory that trusts
 * the certificate bundled as a raw resource. createPinned overrides createConnection, so each
 * connection gets a socket factory from createSslSocketFactory and a hostname verifier from
 * createHostnameVerifier. createSslSocketFactory loads the certificate into an in-memory key store
 * and builds the platform's default trust managers over it. It then wraps them with
 * wrapTrustManagers and initializes a TLS context from the result. For server checks, the wrapper
 * first tests the leaf certificate's validity period and then hands the chain to the original
 * manager.
 */
package de.obvivex.tksuitees.es_connection;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.HurlStack;
import com.crashlytics.android.Crashlytics;

import de.obvivex.tksuitees.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL Pinning in a class. Trusts the certificate bundled as R.raw.cert.
 */
class SslPinningStack extends HurlStack {

    public static SslPinningStack createPinned(final Context context) {
        return new SslPinningStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                // The cast requires an https URL, because a connection for any other scheme is not
                // an HttpsURLConnection and the cast throws ClassCastException.
                HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);
                try {
                    // The factory is rebuilt for every connection, so the raw resource is read and
                    // parsed again on each request.
                    connection.setSSLSocketFactory(createSslSocketFactory(context));
                    connection.setHostnameVerifier(createHostnameVerifier());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return connection;
            }
        };
    }

    private static TrustManager[] wrapTrustManagers(TrustManager[] trustManagers) {
        // Only the first manager is kept, and it must be an X509TrustManager or the cast throws.
        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        try {
                            if (chain != null && chain.length > 0) {
                                chain[0].checkValidity();
                            } else {
                                originalTrustManager.checkClientTrusted(chain, authType);
                            }
                        } catch (CertificateException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                        // checkValidity throws CertificateExpiredException or
                        // CertificateNotYetValidException, both CertificateExceptions, so a leaf
                        // outside its validity period fails before chain checking. A null or empty
                        // chain skips this step and is left to the original manager.
                        if (chain != null && chain.length > 0) {
                            chain[0].checkValidity();
                        }
                        // The chain has to lead to the bundled certificate
                        originalTrustManager.checkServerTrusted(chain, authType);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        // The accepted issuers come from the key store built in
                        // createSslSocketFactory, that is, the bundled certificate.
                        return originalTrustManager.getAcceptedIssuers();
                    }
                }
        };
    }

    private static HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (hostname.equals(session.getPeerHost())) {
                    return true;
                } else {
                    if (!hostname.equals(session.getPeerHost())) {
                        Crashlytics.log(Log.ERROR, "HostnameVerifier", "Hostnames don't match!");
                        return true;
                    }
                    return false;
                }
            }
        };
    }

    /**
     * Any failure in loading, parsing or initializing surfaces as one of the declared checked
     * exceptions to the caller.
     */
    private static SSLSocketFactory createSslSocketFactory(Context context)
            throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        TrustManager[] trustManagers;
        SSLContext sslContext;
        TrustManagerFactory tmf;
        CertificateFactory cf;
        InputStream caInput;
        Certificate ca;
        KeyStore keyStore;

        // Load CAs from an InputStream
        cf = CertificateFactory.getInstance("X.509");
        // The raw resource must hold a single X.509 certificate, which CertificateFactory reads in
        // DER or PEM form.
        caInput = context.getResources().openRawResource(R.raw.cert);
        ca = cf.generateCertificate(caInput);
        caInput.close();

        // Create a KeyStore containing our trusted CAs
        keyStore = KeyStore.getInstance("BKS");
        // Loading with a null stream and a null password creates an empty key store, and this is
        // required before any entry can be set, or setCertificateEntry throws KeyStoreException.
        keyStore.load(null, null);
        // The alias "ca" is the only entry, so the trust store holds just the bundled certificate
        // and no system CAs.
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust managers built from this store accept only chains that are anchored in that single
        // entry.
        tmf.init(keyStore);

        trustManagers = tmf.getTrustManagers();

        trustManagers = wrapTrustManagers(trustManagers);

        sslContext = SSLContext.getInstance("TLS");
        // The null key managers mean that no client certificate is offered, and the null
        // SecureRandom selects the default source.
        sslContext.init(null, trustManagers, null);

        return sslContext.getSocketFactory();
    }
}
