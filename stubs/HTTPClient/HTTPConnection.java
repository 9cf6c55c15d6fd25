// Stand-in for the HTTPClient package, over java.net: requests to one server (scheme, host, port)
// through HttpURLConnection / HttpsURLConnection.
package HTTPClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HTTPConnection {
    private final String scheme;
    private final String host;
    private final int port;
    private boolean allowUserInteraction = true;
    private int timeout = 0;
    private final List<Certificate> trustPoints = new ArrayList<Certificate>();
    private SSLSessionInfo session = new SSLSessionInfo(null);

    // Only the scheme, host and port of the address are used.
    public HTTPConnection(URI uri) throws ProtocolNotSuppException {
        scheme = uri.getScheme().toLowerCase();
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new ProtocolNotSuppException("unsupported scheme: " + uri.getScheme());
        }
        host = uri.getHost();
        if (uri.getPort() != -1) {
            port = uri.getPort();
        } else {
            port = scheme.equals("http") ? 80 : 443;
        }
    }

    public void setAllowUserInteraction(boolean allow) {
        allowUserInteraction = allow;
    }

    // connect and read timeout in milliseconds; 0 waits forever
    public void setTimeout(int ms) {
        timeout = ms;
    }

    // Once any trust point is added, https trusts exactly the trust points added.
    public void addTrustPoint(Certificate cert) throws CertificateEncodingException {
        cert.getEncoded();
        trustPoints.add(cert);
    }

    // Opens a connection to the server and closes it again; on https this is a TLS handshake
    // whose server chain getSSLSession then gives.
    public void connect() throws IOException {
        session = new SSLSessionInfo(null);
        if (!scheme.equals("https")) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), timeout);
            } finally {
                socket.close();
            }
            return;
        }
        SSLSocket socket = (SSLSocket) socketFactory().createSocket();
        try {
            SSLParameters params = socket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            socket.startHandshake();
            Certificate[] certs = socket.getSession().getPeerCertificates();
            X509Certificate[] chain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) {
                chain[i] = (X509Certificate) certs[i];
            }
            session = new SSLSessionInfo(chain);
        } finally {
            socket.close();
        }
    }

    // the outcome of the last connect(); its chain is missing before a handshake
    public SSLSessionInfo getSSLSession() {
        return session;
    }

    // GET of a path with its query; "" means "/". Redirects are returned, not followed.
    public HTTPResponse Get(String pathAndQuery) throws IOException, ModuleException {
        String file = pathAndQuery.isEmpty() ? "/" : pathAndQuery;
        HttpURLConnection con = (HttpURLConnection) new URL(scheme, host, port, file).openConnection();
        if (con instanceof HttpsURLConnection && !trustPoints.isEmpty()) {
            ((HttpsURLConnection) con).setSSLSocketFactory(socketFactory());
        }
        con.setInstanceFollowRedirects(false);
        con.setAllowUserInteraction(allowUserInteraction);
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        return new HTTPResponse(con);
    }

    // the JDK's default trust, or exactly the trust points once any were added
    private SSLSocketFactory socketFactory() throws IOException {
        if (trustPoints.isEmpty()) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            for (int i = 0; i < trustPoints.size(); i++) {
                ks.setCertificateEntry("trust" + i, trustPoints.get(i));
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString(), e);
        }
    }
}
