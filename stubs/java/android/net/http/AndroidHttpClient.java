/*
 * Stand-in for android.net.http.AndroidHttpClient (Android framework, removed from recent
 * Android releases). It is set up as the framework one was (60 s timeouts, the given User-Agent,
 * redirects NOT followed unless the caller turns them on with
 * HttpClientParams.setRedirecting(client.getParams(), true)) and hands every call on to an
 * Apache HttpClient 4.5 client; getParams() is read again at each call.
 * The android-all jar carries Android's old copies of a few org.apache.http classes
 * (conn.ssl.SSLSocketFactory, the hostname verifiers, HttpConnectionParams...) and they win over
 * httpclient's, so HTTPS goes through the JVM's default javax.net.ssl socket factory and
 * httpclient's DefaultHostnameVerifier rather than through those classes.
 */
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParamConfig;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final CloseableHttpClient delegate;
    private final HttpParams params;

    /**
     * Only this factory is given here; the framework also offers newInstance(userAgent, Context),
     * which keeps a TLS session cache for the app.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // As in the framework: redirects are returned to the caller unless turned on.
        HttpClientParams.setRedirecting(params, false);

        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build());
        // Unlike the framework client, which adds an interceptor that throws a RuntimeException
        // ("This thread forbids HTTP requests") for a request made on the main looper's thread,
        // this stub sends requests from any thread.
        CloseableHttpClient client = HttpClientBuilder.create()
                .setConnectionManager(manager)
                .setUserAgent(userAgent)
                .build();
        return new AndroidHttpClient(client, params);
    }

    private AndroidHttpClient(CloseableHttpClient delegate, HttpParams params) {
        this.delegate = delegate;
        this.params = params;
    }

    /** Releases the connections; the client cannot be used afterwards. */
    public void close() {
        // The framework class also logs a leak when an instance is garbage-collected without
        // having been closed; this stub does not.
        try {
            delegate.close();
        } catch (IOException e) {
        }
    }

    public HttpParams getParams() {
        return params;
    }

    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    /** A context carrying the settings of getParams() as they are now. */
    private HttpContext context(HttpContext context) {
        HttpClientContext clientContext = HttpClientContext.adapt(
                context != null ? context : HttpClientContext.create());
        clientContext.setRequestConfig(HttpClientParamConfig.getRequestConfig(params));
        return clientContext;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request, context(null));
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return delegate.execute(request, context(context));
    }

    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return delegate.execute(target, request, context(null));
    }

    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        return delegate.execute(target, request, context(context));
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        return delegate.execute(request, responseHandler, context(null));
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
            HttpContext context) throws IOException, ClientProtocolException {
        return delegate.execute(request, responseHandler, context(context));
    }

    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        return delegate.execute(target, request, responseHandler, context(null));
    }

    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        return delegate.execute(target, request, responseHandler, context(context));
    }

    /** TLS over a plain socket, with the JVM's default trust and httpclient's host name check. */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        public Socket createSocket(HttpContext context) throws IOException {
            return new Socket();
        }

        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
                throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            ssl.startHandshake();
            if (!new DefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Certificate does not match " + target);
            }
            return ssl;
        }
    }
}
