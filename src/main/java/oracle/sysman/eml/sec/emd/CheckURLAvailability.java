/*
 * Checks whether a URL answers an HTTP GET with a status below 300 and reports "up" or "down" with
 * exit status 0 or 1. The constructor performs the whole probe: it loads the file named by the
 * "propertiesFile" system property, applies proxy settings, adds trust points from the certificate
 * file named by "emdRootCertLoc", then requests the URL's path. getStatus and getOutput only read
 * the m_isURLAvailable flag it leaves, so they give meaningful answers after construction. main
 * runs one probe for the URL given as its first argument.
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

import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

public class CheckURLAvailability implements SecConstants
{

    /**
     * Starts false and becomes true only when the GET completes with a status below 300; every
     * failure path leaves it false.
     */
    private boolean m_isURLAvailable;
    private String m_urlName;
    private static final int DEFAULT_TIMEOUT = 60000; // default timeout 1 minute

    public static final Category m_log = Category
            .getInstance("sec.CheckURLAvailability");

    /**
     * Checked exceptions are caught and logged or dropped inside, so any such failure simply
     * reports the URL as down.
     */
    public CheckURLAvailability(String urlString)
    {
        URI uri = null;
        HTTPConnection httpConn = null;
        Properties propBag = null;
        m_isURLAvailable = false;
        m_urlName = urlString;

        // When the property is unset, new File(null) throws NullPointerException, caught below,
        // leaving propBag null so neither proxy properties nor root certificates are read.
        String prodPropName = (String) System.getProperties().get(
                "propertiesFile");
        try
        {
            File fin = new File(prodPropName);
            FileInputStream fis = new FileInputStream(fin);
            propBag = new Properties();
            try
            {
                propBag.load(fis);
            }
            finally
            {
                // Closing in finally releases the file even when load fails; such a failure leaves
                // propBag non-null but possibly incomplete.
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
            // Only scheme, host and port go into the connection; the path is passed to the GET
            // separately.
            URI schemeURI = new URI(scheme + "://" + host + ":" + port);
            httpConn = new HTTPConnection(schemeURI);
            httpConn.setAllowUserInteraction(false);
            CookieModule.setCookiePolicyHandler(null);
            httpConn.setTimeout(DEFAULT_TIMEOUT);
            HTTPProxyUtil.setProxyInfo (proxyInfo); 

            // add root certificate List; none without properties or emdRootCertLoc
            String rootCertLoc = (propBag == null) ? null : (String) propBag
                    .get("emdRootCertLoc");
            // A certificate file that fails to parse raises IOException, absorbed by the silent
            // IOException catch, so no request is sent and the URL reads as down.
            Certificate[] certList = (rootCertLoc == null) ? null
                    : getCertificateList(rootCertLoc);
            if ((certList != null) && (certList.length > 0))
            {
                for (int i = 0; i < certList.length; i++)
                {
                    // Null entries are skipped so only parsed certificates become trust points.
                    if (certList[i] != null)
                    {
                        httpConn.addTrustPoint(certList[i]);
                    }
                }
            }
            httpResp = httpConn.Get(path);
            // Statuses of 300 and above, redirects included, count as down; the reason line and
            // body are logged for diagnosis.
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
     * Maps the flag to a process exit code: 0 when up, 1 when down.
     */
    public int getStatus()
    {
        if (m_isURLAvailable)
        {
            return 0;
        }
        return 1;
    }

    public String getOutput()
    {
        String msg = m_urlName + " is "
                + ((m_isURLAvailable) ? "up" : "down");
        return msg;
    }

    /**
     * With no arguments it exits 1 without probing; the result message is only logged at debug
     * level, not printed.
     */
    public static void main(String[] args)
    {      
        SecUtil.initLogging();
        int status = 1;
        String msg = null;
        if (args.length > 0)
        {
            String aurl = args[0];
            CheckURLAvailability cu = new CheckURLAvailability (aurl);
            msg = cu.getOutput();
            m_log.debug(msg);
            status = cu.getStatus();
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
    public static Certificate[] getCertificateList(String certFile)
            throws IOException
    {

        Certificate c = null;
        CertificateFactory cf = null;
        FileInputStream fin = null;
        ByteArrayInputStream bin = null;
        DataInputStream din = null;
        byte[] readBuf = null;
        Certificate[] certificates = null;
        Vector certVect = new Vector();
        try
        {
            cf = CertificateFactory.getInstance("X.509");
            fin = new FileInputStream(certFile);
            din = new DataInputStream(fin);

            // read DER or PEM (converted de-coded DER)
            readBuf = new byte[din.available()];
            // The buffer is sized from available() and filled by readFully, which throws
            // EOFException if fewer bytes arrive.
            din.readFully(readBuf);
            bin = new ByteArrayInputStream(readBuf);

            // read X.509 Certificate
            while (bin.available() > 0)
            {
                // Each call consumes one certificate from the shared byte stream, so concatenated
                // certificates come back in file order until the buffer is exhausted.
                c = cf.generateCertificate(bin);
                if (c != null)
                {
                    certVect.addElement(c);
                }
            }
        }
        catch (FileNotFoundException fnfex)
        {
            // A missing file is logged and yields a zero-length array, not null.
            m_log.error("caught FileNotFoundException " + fnfex.toString());
        }
        catch (CertificateException cex)
        {
            throw new IOException("caught CertificateException "
                    + cex.toString());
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

        // certVect is never null here, so the array is built on every non-throwing path.
        if (certVect != null)
        {
            certificates = new Certificate[certVect.size()];
            certVect.copyInto(certificates);
        }
        return certificates;
    }
}
