/*
 * Provides static HTTP helpers for the agent wallet program. constructPropURL appends name=value
 * pairs to a URL. requestServer sends a GET and returns the body as one string. downloadFile
 * fetches a response, checks its type and length, and writes it to a file. Both network methods
 * resolve a missing port from the scheme, connect to scheme, host and port with a three-minute
 * timeout, apply any proxy settings and then request the path and query.
 */
package oracle.sysman.eml.sec.emd;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;
import HTTPClient.URI;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.StrPair;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

/*
 * HTTP helpers for talking to the OMS:
 * -building request URLs
 * -sending requests and downloading files
*/
public class OMSConnect implements SecConstants {
    // private data
    // set DEBUG switch
    private static boolean DEBUG = false;

    // logger
    public static final Category m_log = Category
            .getInstance("sec.OMSConnect");

    /**
     * Each pair is appended as &name=value with its values as given, and no question mark is
     * inserted. For example, path /em/x?a=1 with pairs (agentseed,S) and (reqstatus,init) gives
     * /em/x?a=1&agentseed=S&reqstatus=init. Null params return the path unchanged.
     */
    public static String constructPropURL(final String path,
            final ArrayList params) {

        StringBuffer strBuf = null;
        String ret = null;
        // initialize string buffer
        strBuf = new StringBuffer();
        if (strBuf != null) { // string buffer allocated
            strBuf = strBuf.append(path); // marshal agent path to buffer
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    // Elements must be StrPair; any other type throws ClassCastException.
                    StrPair pair = (StrPair) params.get(i);
                    strBuf = strBuf.append("&");
                    strBuf = strBuf.append(pair.getStr1());
                    strBuf = strBuf.append("=");
                    strBuf = strBuf.append(pair.getStr2());
                }
            }
            // finished marshalling property to buffer. return as string
            ret = strBuf.toString();
        }
        return ret;
    }

    /*
     * Sends a GET request to the given URL.
     * @return the response body as a string
     * @param szURL - the request URL
     */
    public static String requestServer(final String szURL, HTTPProxyUtil prx_info)
            throws IOException {

        HTTPResponse resp = null;
        String retStr = null;
        URI uri = null;

        // try to connect to the server
        try {
            uri = new URI(szURL);
            int port = uri.getPort();
            // A URI with no port reports -1; http and https get 80 and 443, and any other scheme
            // keeps -1.
            if (port == -1) {
                if (uri.getScheme().equalsIgnoreCase("http"))
                    port = 80;
                else if (uri.getScheme().equalsIgnoreCase("https"))
                    port = 443;
            }

            String baseURL = uri.getScheme() + "://" + uri.getHost() + ":"
                    + port;
            // Only the path and query go into the GET, because host and port are carried by the
            // connection.
            String fileURL = uri.getPathAndQuery();
            URI baseUri = new URI(baseURL);

            HTTPConnection con = new HTTPConnection(baseUri);
            con.setAllowUserInteraction(false);

            // Clears the cookie policy handler, a static setting that applies to all HTTPClient
            // connections.
            CookieModule.setCookiePolicyHandler(null);

            // 3 minute timeout
            int timeout = 180000;
            // The timeout is in milliseconds, so 180000 ms is three minutes.
            con.setTimeout(timeout);

            if (prx_info != null) {
                HTTPProxyUtil.setProxyInfo(prx_info);
            }

            resp = con.Get(fileURL);

            InputStream is = resp.getInputStream();
            // The body is read fully here, before the finally block closes the stream.
            retStr = getInputStr(is);
        } catch (ParseException pe) {
            // Parse, protocol and module errors are only logged, so the method returns null; an
            // interrupted read returns null silently, and other IOExceptions propagate.
            m_log.debug("caught ParseException " + pe.toString());
        } catch (ProtocolNotSuppException pne) {
            m_log.debug("caught ProtocolNotSuppException " + pne.toString());
        } catch (ModuleException me) {
            m_log.debug("caught ModuleException " + me.toString());
        } catch (InterruptedIOException iioe) {
        } catch (IOException ioe) {
            m_log.debug("caught IOException 1 " + ioe.toString());
            throw ioe;
        } finally {
            try {
                if (resp != null
                        && resp.getInputStream() != null)
                    resp.getInputStream().close();
            } catch (ModuleException me) {
                m_log.debug("caught ModuleException " + me.toString());
            } catch (IOException ioe) {
                m_log.debug("caught IOException 2 " + ioe.toString());
                throw ioe;
            }
        }
        // The result is null after a swallowed error; otherwise it is the body with line breaks
        // removed, which may be empty.
        return retStr;
    }

    /*
     * Downloads a file from a url, and writes it to a filename.
     */
    public static void downloadFile(final String szURL,
            final String szDestination, HTTPProxyUtil prx_info)
            throws IOException {

        m_log.debug("URL Source: " + szURL);
        m_log.debug("Destination " + szDestination);

        HTTPResponse resp = null;
        URI uri = null;
        FileOutputStream fos = null;
        String ct = null;
        int cl = 0;
        byte[] bytes = null;

        // try to connect to the server
        try {
            uri = new URI(szURL);
            int port = uri.getPort();
            if (port == -1) {
                if (uri.getScheme().equalsIgnoreCase("http"))
                    port = 80;
                else if (uri.getScheme().equalsIgnoreCase("https"))
                    port = 443;
            }

            String baseURL = uri.getScheme() + "://" + uri.getHost() + ":"
                    + port;
            URI baseUri = new URI(baseURL);
            HTTPConnection con = new HTTPConnection(baseUri);
            // 3 minute timeout
            int timeout = 180000;
            con.setTimeout(timeout);

            if (prx_info != null) {
                HTTPProxyUtil.setProxyInfo(prx_info);
            }

            // The response fields are read inside the try, so a swallowed error leaves ct and
            // bytes null, and the checks below turn that into an IOException.
            resp = con.Get(uri.getPathAndQuery());

            // check out response
            ct = resp.getHeader("Content-Type");
            // This value is compared below with the number of bytes actually received.
            cl = resp.getHeaderAsInt("Content-Length");
            bytes = resp.getData();

        } catch (ParseException pe) {
            m_log.debug("caught ParseException " + pe.toString());
        } catch (ProtocolNotSuppException pne) {
            m_log.debug("caught ProtocolNotSuppException " + pne.toString());
        } catch (ModuleException me) {
            m_log.debug("caught ModuleException " + me.toString());
        } catch (InterruptedIOException iioe) {
        } catch (IOException ioe) {
            m_log.debug("caught IOException 1 " + ioe.toString());
            throw ioe;
        } finally {
            try {
                if (resp != null
                        && resp.getInputStream() != null)
                    resp.getInputStream().close();
            } catch (ModuleException me) {
                m_log.debug("caught ModuleException " + me.toString());
            } catch (IOException ioe) {
                m_log.debug("caught IOException 2 " + ioe.toString());
                throw ioe;
            }
        }

        m_log.debug("contentType=" + ct);
        m_log.debug("contentLength=" + cl);

        // Abort if we didn't get back what we expected.
        if (ct==null||ct.equalsIgnoreCase("text/html")) {
            // A missing content type or an HTML page means the expected file was not served.
            throw new IOException("Unable to locate an EMD file at " + szURL);
        }
        if (bytes != null) {
            m_log.debug(" anticipated length: " + cl + " buffer length: "
                    + bytes.length);
        }
        // Abort if we didn't get back what we expected.
        if (bytes == null || cl != bytes.length) {
            // The body must match Content-Length exactly; a header of 2048 with 2000 bytes
            // received aborts before any file is written.
            throw new IOException("Bad length for downloaded bytes: " + cl);
        }

        // Write to the destination.
        fos = new FileOutputStream(szDestination);
        try {
            // The destination is created or overwritten only after both checks pass.
            fos.write(bytes);
        } finally {
            fos.close();
        }
    }

    /*
     * Converts inputStream to string
    */
    private static String getInputStr(final InputStream in) {
        BufferedReader br = null;
        String line = null;
        StringBuffer strBuf = new StringBuffer();
        try {
            // Lines are joined with their line breaks dropped, so A, newline, B becomes AB; the
            // bytes are decoded with the platform default charset.
            br = new BufferedReader(new InputStreamReader(in));
            if (br != null) {
                do {
                    line = br.readLine();
                    if (line != null) {
                        strBuf.append(line);
                    }
                } while (line != null);
            }
        } catch (IOException e) {
            // A read error is logged, and whatever was read before it is returned.
            m_log.error("caught IOException in getInputStr" + e.toString());
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception e) {
            }
        }

        return strBuf.toString();
    }
}
