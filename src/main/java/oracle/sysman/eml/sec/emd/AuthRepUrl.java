/*
 * Probes a URL and reports the authenticated host's certificate subject name, exiting 0 when one
 * was obtained and 1 otherwise. The constructor does all the work: it loads the file named by the
 * "propertiesFile" system property, sets the proxy, adds trust points from the "emdRootCertLoc"
 * certificate file, reads the subject name from the peer chain and then issues a GET.
 * getAuthStatus and getAuthOutput only read the resulting m_hostDN, so they must be called after
 * construction. main wires these together for the "-authConn <url>" command line.
 */
package oracle.sysman.eml.sec.emd;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;
import HTTPClient.URI;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.X509Certificate;

import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

public class AuthRepUrl implements SecConstants
{

    private boolean m_isURLAvailable;
    private String m_urlName;
    /**
     * Subject DN of the last certificate in the peer chain; stays null when the properties,
     * certificates, connection or chain lookup fail, which both getters depend on.
     */
    private String m_hostDN = null;
    private static final int DEFAULT_TIMEOUT = 60000; // default timeout 1 minute

    public static final Category m_log = Category.getInstance("sec.AuthRepUrl");

    /**
     * Checked exceptions are caught and logged or dropped here, so construction finishes with
     * whatever state was reached before the failure.
     */
    public AuthRepUrl(String urlString)
    {
        URI uri = null;
        HTTPConnection httpConn = null;
        Properties propBag = null;
        m_isURLAvailable = false;
        m_urlName = urlString;
        // When the property is unset, new File(null) throws NullPointerException, which the catch
        // below logs, leaving propBag null so no proxy properties or root certificates are used.
        String prodPropName = (String) System.getProperties().get(
                "propertiesFile");
        try
        {
            File fin = new File(prodPropName);
            FileInputStream fis = new FileInputStream(fin);
            propBag = new Properties();
            try
            {
                // The finally closes the stream even if load fails; a failed load leaves propBag
                // non-null, possibly holding only part of the file.
                propBag.load(fis);
            }
            finally
            {
                fis.close();
            }
        }
        catch (Exception iex)
        {
            m_log.error("caught error while reading " + prodPropName
                    + iex.toString());
        }

        HTTPProxyUtil proxyInfo = SecUtil.getProxyInfo(propBag);
        httpConn = null;
        HTTPResponse httpResp = null;
        try
        {
            uri = new URI(m_urlName);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getPath();
            if (port == -1)
            {
                if (scheme.equalsIgnoreCase("http")) // http
                    port = 80;
                else if (scheme.equalsIgnoreCase("https")) // https
                    port = 443;
            }
            // The connection is built from scheme, host and port only; the path is kept for the
            // GET below.
            URI schemeURI = new URI(scheme + "://" + host + ":" + port);
            httpConn = new HTTPConnection(schemeURI);
            httpConn.setAllowUserInteraction(false);
            CookieModule.setCookiePolicyHandler(null);
            httpConn.setTimeout(DEFAULT_TIMEOUT);
            // A static call, so the proxy setting is made through HTTPProxyUtil rather than on
            // this connection object.
            HTTPProxyUtil.setProxyInfo(proxyInfo);

            // add root certificate List; none without properties or emdRootCertLoc
            String rootCertLoc = (propBag == null) ? null : (String) propBag.get ("emdRootCertLoc");
            // An unparseable certificate file raises IOException, which the silent IOException
            // catch absorbs, so neither the DN lookup nor the GET runs.
            Certificate[] certList = (rootCertLoc == null) ? null : getCertificateList (rootCertLoc);
            if (certList != null && certList.length > 0) {
                for (int i = 0; i < certList.length ; i++) {
                    if (certList[i] != null) {
                        httpConn.addTrustPoint (certList[i]);
                    }
                }
            }
            // Runs before the GET: if the chain is empty the SSLPeerUnverifiedException skips the
            // request and m_hostDN stays null.
            m_hostDN = getHostDNFromCert (httpConn);
            httpResp = httpConn.Get(path);
            // Any status of 300 or more counts as unavailable, so a 302 redirect fails too; the
            // reason line and body are logged.
            if (httpResp.getStatusCode() >= 300)
            {
                m_isURLAvailable = false;
                m_log.error("caught HTTP error " + httpResp.getReasonLine());
                m_log.error(httpResp.getText());
            }
            else
            {
                m_isURLAvailable = true;
            }

        }
        catch (InterruptedIOException ex)
        {
            // timed out or interrupted: the URL stays unavailable
        }
        catch (CertificateEncodingException ex)
        {
            m_log.error("caught CertificateEncodingException " + ex.toString());

        }
        catch (ProtocolNotSuppException ex)
        {
            m_log.error("caught ProtocolNotSuppException  " + ex.toString());
        }
        catch (ParseException ex)
        {
            m_log.error("caught ParseException " + ex.toString());
        }
        catch (ModuleException ex)
        {
            m_log.error("caught ModuleException " + ex.toString());
        }
        catch (SSLPeerUnverifiedException ex)
        {
            // Both this and InterruptedIOException are IOException subclasses, so Java requires
            // them before the general IOException catch.
            m_log.error("caught SSLPeerUnverifiedException " + ex.toString());
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                // Closes the response stream on every path once a response exists; errors while
                // closing are dropped.
                if (httpResp != null && httpResp.getInputStream() != null)
                    httpResp.getInputStream().close();
            }
            catch (IOException e)
            {
            }
            catch (ModuleException n)
            {
            }
        }
    }

    /**
     * Returns 0 when a host DN was read and 1 otherwise, matching the exit status main passes on.
     */
    public int getAuthStatus()
    {
        if (m_hostDN == null) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getAuthOutput()
    {
        return m_hostDN;
    }

    /**
     * Needs at least two arguments with "-authConn" first; otherwise it exits 1 without printing.
     * The DN is printed even on failure, appearing as "null".
     */
    public static void main(String[] args)
    {      
        SecUtil.initLogging();
        int status = 1;
        String arg1 = null;
        if (args.length > 1)
        {
            arg1 = args[0];
            if (arg1.equalsIgnoreCase("-authConn"))
            {
                String testurl = args[1];
                AuthRepUrl authURLObj = new AuthRepUrl (testurl);
                status = authURLObj.getAuthStatus();
                System.out.println(authURLObj.getAuthOutput());
            }
        }        
        System.exit (status);
    }

    /**
     * getCertificateList reads the certificates in a file and returns them
     * in a Certificate array. This function reads both PEM & DER certificates.
     *
     * @param  certFile           location of Certificate(s) file
     * @return                    array of Certificates
     * @exception  IOException    if the file cannot be read or a certificate cannot be parsed
     */
    public static Certificate[] getCertificateList (String certFile)
            throws IOException
    {

        Certificate c = null;
        CertificateFactory cf = null;
        FileInputStream fin = null;
        ByteArrayInputStream bin = null;
        DataInputStream din = null;
        byte[] readBuf = null;
        Certificate [] certificates = null;
        Vector certVect = new Vector();
        try
        {
            cf = CertificateFactory.getInstance ("X.509");
            fin = new FileInputStream (certFile);
            din = new DataInputStream (fin);

            // read DER or PEM (converted de-coded DER)
            readBuf = new byte[din.available()];
            // The buffer is sized by available() and filled by readFully, which throws
            // EOFException if fewer bytes arrive.
            din.readFully (readBuf);
            bin = new ByteArrayInputStream (readBuf);

            // read X.509 Certificate
            while (bin.available() > 0)
            {
                // Each call consumes one certificate from the shared stream, so a file of
                // concatenated certificates yields them in file order until no bytes remain.
                c = cf.generateCertificate (bin);
                if (c != null)
                {
                    certVect.addElement (c);
                }
            }
        }
        catch (FileNotFoundException fnfex)
        {
            // A missing file is only logged; the method then returns a zero-length array rather
            // than null.
            m_log.error ("caught FileNotFoundException " + fnfex.toString());
        }
        catch (CertificateException cex)
        {
            throw new IOException ("caught CertificateException " + cex.toString());
        }
        finally
        {
            if (din != null)
            {
                din.close();
            }
            if (fin != null)
            {
                fin.close();
            }
        }

        // certVect is created non-null above, so an array is returned on every non-throwing path.
        if (certVect != null) 
        {
            certificates = new Certificate [certVect.size()];
            certVect.copyInto (certificates);
        }
        return certificates;
    }    

    /**
     * Connects, then returns the subject of the last certificate in the peer chain; for a chain
     * [server, intermediate, root] that is the root's subject. A null or empty chain throws
     * SSLPeerUnverifiedException.
     */
    public static String getHostDNFromCert (HTTPConnection con) 
            throws IOException, SSLPeerUnverifiedException
    {
        String hostDN = null;
        con.connect();
        X509Certificate[] ch = con.getSSLSession ().getPeerCertificateChain ();
        if (ch != null && ch.length > 0)
        {
            hostDN = ch[ch.length - 1].getSubjectDN().getName ();
        } else 
        {
            throw new SSLPeerUnverifiedException ("authHostDN: empty cert chain");
        }
        return hostDN;
    }
}
