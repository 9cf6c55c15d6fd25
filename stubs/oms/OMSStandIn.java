// Stand-in for the management server (OMS) the agent tools talk to: only the /em/ requests that
// GetWallet, GetSecPort, CheckURLAvailability and AuthRepUrl send, served on loopback over http
// and https. Answers are computed from the request, the install password and the files under
// DOCROOT.
package oms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import oracle.sysman.eml.sec.util.SecUtil;

public class OMSStandIn {
    private final File docRoot;
    private final String installPwd;
    private final SecureRandom random = new SecureRandom();
    // init response handed out for each agent seed
    private final Map<String, String> initResponses = new ConcurrentHashMap<String, String>();
    private HttpServer http;
    private HttpsServer https;

    private OMSStandIn(File docRoot, String installPwd) throws IOException {
        this.docRoot = docRoot.getCanonicalFile();
        this.installPwd = installPwd;
    }

    // Port 0 means any free port. The https key and chain come from the PKCS#12 wallet.
    public static OMSStandIn start(File docRoot, String installPwd, File wallet, String walletPwd,
            int httpPort, int httpsPort) throws IOException, GeneralSecurityException {
        OMSStandIn oms = new OMSStandIn(docRoot, installPwd);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(wallet);
        try {
            ks.load(in, walletPwd.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, walletPwd.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        oms.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        oms.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        oms.https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        oms.http.createContext("/", oms::handle);
        oms.https.createContext("/", oms::handle);
        oms.http.start();
        oms.https.start();
        return oms;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    // java -cp ... oms.OMSStandIn DOCROOT INSTALLPWD WALLET.p12 WALLETPWD [HTTPPORT [HTTPSPORT]]
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: oms.OMSStandIn DOCROOT INSTALLPWD WALLET.p12 WALLETPWD"
                    + " [HTTPPORT [HTTPSPORT]]");
            System.exit(1);
        }
        int httpPort = (args.length > 4) ? Integer.parseInt(args[4]) : 0;
        int httpsPort = (args.length > 5) ? Integer.parseInt(args[5]) : 0;
        OMSStandIn oms = start(new File(args[0]), args[1], new File(args[2]), args[3],
                httpPort, httpsPort);
        System.out.println("http " + oms.httpPort());
        System.out.println("https " + oms.httpsPort());
        // the servers' threads keep the process running until it is killed
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestURI().getPath().equals("/em/genwallet")) {
                genwallet(ex);
            } else {
                file(ex);
            }
        } finally {
            ex.close();
        }
    }

    // reqstatus=query: the https port; init: a fresh init response for the agent seed;
    // auth: AUTHOK when agentAuth is MD5(MD5(install password) + init response), else AUTHERROR
    private void genwallet(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        String status = params.get("reqstatus");
        String seed = params.get("agentseed");
        if ("query".equals(status)) {
            send(ex, 200, "text/plain", String.valueOf(httpsPort()));
        } else if ("init".equals(status) && seed != null) {
            String init = new BigInteger(128, random).toString(16);
            initResponses.put(seed, init);
            send(ex, 200, "text/plain", init);
        } else if ("auth".equals(status) && seed != null) {
            String init = initResponses.get(seed);
            String expected = (init == null) ? null
                    : SecUtil.getMD5Str(SecUtil.getMD5Str(installPwd) + init);
            boolean ok = expected != null && expected.equals(params.get("agentAuth"));
            send(ex, 200, "text/plain", ok ? "AUTHOK" : "AUTHERROR");
        } else {
            send(ex, 400, "text/plain", "bad genwallet request");
        }
    }

    // the file under DOCROOT at the request's path; anything else is a 404
    private void file(HttpExchange ex) throws IOException {
        File f = new File(docRoot, ex.getRequestURI().getPath()).getCanonicalFile();
        if (!f.toPath().startsWith(docRoot.toPath()) || !f.isFile()) {
            send(ex, 404, "text/html", "<html><body>404 Not Found</body></html>");
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 sends "Content-Length: 0"; 0 would mean chunked
        ex.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
