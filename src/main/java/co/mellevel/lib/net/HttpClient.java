/*
 * Sends HTTP POST requests and returns each response body as a UTF-8 string, through one lazily
 * created shared instance. postJson turns a JSONObject into UTF-8 bytes and passes them to post,
 * which hands them to executeWithRetry. That method opens a connection through openConnection,
 * writes the body, requires status 200, and reads the body with readFully, unwrapping gzip when
 * the server declares it. The first openConnection call installs a process-wide default SSL socket
 * factory and hostname verifier for every HttpsURLConnection. When attempts run out, a non-200
 * status arrives or an unexpected error occurs, ApiServers.nextServer is called before the
 * exception is thrown.
 */
package co.mellevel.lib.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import co.mellevel.lib.core.ApiServers;

public class HttpClient {
    private static final String TAG = "co.mellevel.lib.net.b";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile HttpClient instance;

    /**
     * Used as both the read and the connect timeout of each connection opened after it is set.
     */
    private int timeoutMillis = 10000;
    /**
     * Counts total attempts, not extra ones: 2 means at most two tries. Because the loop is a
     * do-while, a value of 0 or less still gives one try.
     */
    private int maxRetries = 2;
    private boolean debug = false;
    /**
     * Built on the first openConnection call and reused after that; null means the TLS defaults
     * have not been installed yet.
     */
    private SSLSocketFactory socketFactory;
    /**
     * When true, checkServerTrusted also checks the date range of the server's leaf certificate on
     * top of the platform check.
     */
    private boolean strictCertCheck = false;

    /**
     * Re-applies the field defaults through the setters, which leaves the same values as the field
     * initialisers.
     */
    private HttpClient() {
        setMaxRetries(maxRetries);
        setTimeout(timeoutMillis);
    }

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public String postJson(String url, JSONObject data) throws URISyntaxException, IOException {
        return postJson(url, null, data);
    }

    /**
     * Headers may be null. A null data becomes an empty object, so the body sent is {}; the JSON
     * text is encoded as UTF-8 and sent with a JSON content type.
     */
    public String postJson(String url, Map<String, String> headers, JSONObject data) throws URISyntaxException, IOException {
        if (data == null) {
            data = new JSONObject();
        }
        if (debug) {
            Log.d(TAG, "POSTING to:" + url);
            Log.v(TAG, data.toString());
        }
        String response = post(url, headers, data.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
        if (debug) {
            Log.d(TAG, "RESPONSE:" + response);
        }
        return response;
    }

    public String post(String url, Map<String, String> headers, byte[] data, String contentType) throws URISyntaxException, IOException {
        return executeWithRetry(url, headers, data, contentType);
    }

    /**
     * An IOException while connecting, writing or reading is kept and the request is tried again
     * until maxRetries is reached. A non-200 status leaves the loop at once. Any other Throwable
     * switches server and is rethrown straight away as an IOException carrying only its message.
     * Example: with maxRetries 2 and two timeouts, there are two attempts, then nextServer, then
     * the second timeout is thrown.
     */
    private String executeWithRetry(String url, Map<String, String> headers, byte[] data, String contentType) throws IOException {
        IOException excp;
        int attempt = 0;

        do {
            // Declared inside the loop so that finally closes only the streams of the current
            // attempt.
            FilterInputStream is = null;
            OutputStream os = null;
            try {
                HttpURLConnection connection = openConnection(url, headers);
                // With null data no body is written and none of the POST setup is done, so the
                // request keeps the connection's default method.
                if (data != null) {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("POST");
                    // Falls back to form encoding when the caller passes no content type.
                    connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");

                    os = new DataOutputStream(connection.getOutputStream());
                    os.write(data);
                    os.flush();
                }
                // Waits for the status line, sending the request first if it has not gone out yet.
                int responseCode = connection.getResponseCode();
                if (debug) {
                    Log.d(TAG, "Request response Code: " + responseCode);
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // a bad response code is not retried
                    excp = new IOException("Request response code:" + responseCode);
                    connection.disconnect();
                    // Leaving the loop here reaches the nextServer call below, so a non-200 status
                    // also switches server.
                    break;
                }

                BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                is = bis;
                // Only an explicit gzip Content-Encoding is unwrapped; any other encoding is read
                // as raw bytes.
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    is = new GZIPInputStream(bis);
                }

                byte[] bytes = readFully(is);
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(bytes, "UTF-8");
            } catch (IOException ex) {
                // Overwritten on each failed attempt, so the exception thrown after the loop is
                // the last one.
                excp = ex;
            } catch (Throwable th) {
                if (debug) {
                    Log.w(TAG, "Request " + url + " exception:\r\n" + th.getMessage());
                }
                // Switches server before rethrowing; the original exception type and stack trace
                // are dropped and only the message survives.
                ApiServers.nextServer();
                throw new IOException(th.getMessage());
            } finally {
                // Closed quietly so that an error on close cannot replace the returned body or the
                // exception already being thrown.
                if (is != null) {
                    closeQuietly(is);
                }
                if (os != null) {
                    closeQuietly(os);
                }
            }
            attempt++;
        } while (attempt < maxRetries);

        // Reached after the final failed attempt or after a non-200 break.
        ApiServers.nextServer();
        throw excp;
    }

    /**
     * Returns this for chaining; executeWithRetry reads the field on every loop test, so the new
     * value applies from the next request.
     */
    public HttpClient setMaxRetries(int retries) {
        maxRetries = retries;
        return this;
    }

    /**
     * Affects only connections opened after the call, because openConnection copies the value onto
     * each connection.
     */
    public HttpClient setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    private HttpURLConnection openConnection(String urlStr, Map<String, String> requestProperties) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        // Runs once; the defaults set here apply to every HttpsURLConnection in the process, not
        // only to this client's connections.
        if (socketFactory == null) {
            socketFactory = createSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
            // Wraps the verifier that was the default at this moment, adding a rejection of null
            // hostnames.
            HttpsURLConnection.setDefaultHostnameVerifier(new PlatformHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));
        }
        URL url = new URL(urlStr);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setReadTimeout(timeoutMillis);
        connection.setConnectTimeout(timeoutMillis);

        // Set before the caller's headers, so a User-Agent entry in the map replaces it.
        connection.setRequestProperty("User-Agent", "All-Connected");
        if (requestProperties != null) {
            for (String propName : requestProperties.keySet()) {
                connection.setRequestProperty(propName, requestProperties.get(propName));
            }
        }

        return connection;
    }

    /**
     * Reads until end of stream. Each time the buffer fills, it grows by its current length plus
     * 1024, so its sizes go 0, 1024, 3072, 7168, and at the end it is trimmed to the bytes
     * actually read.
     */
    public static byte[] readFully(InputStream input) throws IOException {
        int i = 0;
        byte[] bytes = new byte[0];

        while (i < Integer.MAX_VALUE) {
            // 计算本次读取的目标长度
            int desired;
            if (i >= bytes.length) {
                // 缓冲区已满，扩容为当前长度再加 1024 字节
                desired = Math.min(Integer.MAX_VALUE - i, bytes.length + 1024);
                if (bytes.length < i + desired) {
                    bytes = Arrays.copyOf(bytes, i + desired);
                }
            } else {
                desired = bytes.length - i;
            }

            // May return fewer bytes than requested, or 0; the loop continues from the new offset,
            // and only -1 marks end of stream.
            int read = input.read(bytes, i, desired);
            if (read >= 0) {
                i += read;
                continue;
            }

            // 读到流末尾，按实际长度截断
            if (bytes.length != i) {
                // For example, 1500 bytes read into a 3072-byte buffer give a 1500-byte result.
                bytes = Arrays.copyOf(bytes, i);
            }
            break;
        }

        return bytes;
    }

    /**
     * Accepts null; any Throwable from close, including an Error, is printed and swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Builds a TLSv1 context whose single trust manager sends server checks to the platform's
     * default trust store, which comes from initialising the factory with a null KeyStore.
     */
    private SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext ctx = SSLContext.getInstance("TLSv1");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        // Takes the first trust manager of the default factory and casts it; a manager of another
        // type would throw ClassCastException here.
        final X509TrustManager platformTrust = (X509TrustManager) factory.getTrustManagers()[0];
        TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
                if (strictCertCheck) {
                    if (debug) {
                        Log.w(TAG, "Client certificate checking:" + authType);
                    }
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
                // Throws when the platform rejects the chain, so the strict check below can only
                // add a further condition.
                platformTrust.checkServerTrusted(cert, authType);
                if (strictCertCheck) {
                    try {
                        // cert[0] is the server's own certificate; checkValidity throws when the
                        // current time falls outside its validity dates.
                        cert[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Server certificate not valid or trusted.");
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return platformTrust.getAcceptedIssuers();
            }
        };
        // Passes no key managers, so no client certificate is offered during the handshake.
        ctx.init(null, new TrustManager[]{tm}, new SecureRandom());
        return ctx.getSocketFactory();
    }

    /**
     * Rejects a null hostname and otherwise returns the answer of the verifier that was the
     * platform default at install time.
     */
    private static class PlatformHostnameVerifier implements HostnameVerifier {
        private final HostnameVerifier platformVerifier;

        PlatformHostnameVerifier(HostnameVerifier platformVerifier) {
            this.platformVerifier = platformVerifier;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return hostname != null && platformVerifier.verify(hostname, session);
        }
    }
}
