/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android removed in SDK 23: a small working
 * replacement over Apache httpclient 4.5.14 with a thread-safe pooled connection manager, as the
 * platform's was, because the library runs its requests at once on AsyncTask's pool.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(PoolingClientConnectionManager manager, HttpParams params) {
        super(manager, params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        // Redirects stay on here; the platform's client returned them to the caller.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        HttpProtocolParams.setUserAgent(params, userAgent);
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
        manager.setDefaultMaxPerRoute(20);
        return new AndroidHttpClient(manager, params);
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
