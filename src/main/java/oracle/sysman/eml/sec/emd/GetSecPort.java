package oracle.sysman.eml.sec.emd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.eml.sec.util.StrPair;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

/**
 * <p>
 * <code>GetSecPort</code> obtains the ssl port number, either from the return of a
 * call to em/genwallet?reqstatus=query or from
 * "oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort" in the console properties file.
 * The port (or upload URL) is printed to stdout unless the lookup failed with an error.
 *
 */
public class GetSecPort implements SecConstants
{
   // port string returned by servlet or read from properties
   String sslPortFromOMS = null;

   // proxy info
   HTTPProxyUtil m_proxyInfo = null;

   // URL for request to servlet
   String servletURL = null;
   /**
    * Set only from emdWalletSrcUrl by getSecurePortByAgentPoperties. getSecureURLForReturn depends
    * on it.
    */
   String walletURL = null;

   /**
    * Command-line switches. Any other first argument is taken as a server URL.
    */
   private static String LOCAL_OMS = "-localOMS";
   private static String DISPLAY_URL = "-displayURL";

   public static final Category m_log = Category.getInstance ("sec.GetSecPort");

   /**
    * Construct an GetSecPort object.
    * Queries the servlet at the given URL, or reads the port via the properties file.
    *
    * @param serverUrl string in the form http://host:port/em, or null to use the properties file
    * @param bConsole read the port from console properties instead of agent properties
    * @exception Exception the properties file is missing or cannot be read
    */
   public GetSecPort (String serverUrl, boolean bConsole) throws Exception
   {
      // get agent properties
      String prodPropName = (String) System.getProperties().get ("propertiesFile");

      // An explicit URL takes priority. The properties file, when given, is then used only for proxy
      // settings, and unlike the other branches a read failure here is thrown.
      if (serverUrl != null)
      {
         if (prodPropName != null && prodPropName.length() > 0)
            initProxyProperties (prodPropName);

         // prepare servlet URL
         servletURL = constructServletURL (serverUrl);

         // result of connection to repository utility servlet
         sslPortFromOMS = getSecurePort (servletURL);
      }
      else if (prodPropName != null && prodPropName.length() > 0)
      {
          if (bConsole) 
         {
             // console Properties
             sslPortFromOMS = getSecurePortByConsolePoperties (prodPropName);
         }
         else
         {
             // agent Properties
             sslPortFromOMS = getSecurePortByAgentPoperties (prodPropName);
         }
      }
      // Throws only when neither a URL nor a properties file is given. A failed lookup otherwise
      // just leaves sslPortFromOMS null.
      if ((prodPropName == null || prodPropName.length() <= 0) && serverUrl == null)
      {
        throw new Exception ("GetSecPort: missing propertiesFile");
      }
   }

   public GetSecPort () throws Exception
   {
       this (null,false);
   }

   public String getSecurePort (String serverUrl) throws IOException
   {
      String portstr = null;
      try
      {
         // Check for presence of URL formatting
         int i = serverUrl.indexOf ("em/");
         if (i != -1)
         {
            // request from servlet
            portstr = OMSConnect.requestServer (constructQueryURL (serverUrl.substring (0, i + "em".length () + 1)), m_proxyInfo);
         }
      }
      catch (Exception e)
      {
         m_log.debug ("getSecurePort Error: " + e.getMessage ());
         portstr = null;
      }
      return portstr;
   }

   // initialize property values
   private void initProxyProperties (String prodPropName) throws IOException
   {
      // Get proxy properties
      File fin = new File (prodPropName);
      // Errors are thrown to the constructor, which aborts the whole lookup.
      FileInputStream fis = new FileInputStream (fin);
      Properties propBag = new Properties();
      propBag.load (fis);
      fis.close();

      // Set proxy properties
      m_proxyInfo = SecUtil.getProxyInfo (propBag);
   }

   // get securePort from console Properties file
   public String getSecurePortByConsolePoperties (String propFile) throws IOException
   {
      // load console properties file
      FileInputStream fis = null;
      File fin = new File (propFile);
      fis = new FileInputStream (fin);
      Properties propBag = new Properties();
      propBag.load (fis);
      fis.close();

      //get https port number
      return (String) propBag.get ("oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort");
   }

   // get securePort from agent Properties file
   public String getSecurePortByAgentPoperties (String propFile) throws Exception
   {
      // load agent properties file
      FileInputStream fis = null;
      File fin = new File (propFile);
      fis = new FileInputStream (fin);
      Properties propBag = new Properties();
      propBag.load (fis);
      fis.close();

      // get wallet source url
      walletURL = (String) propBag.get ("emdWalletSrcUrl");

      // Trims the wallet URL back to its "em/" base before it is queried.
      servletURL = constructServletURL (walletURL);

      // return result of request to servlet
      return getSecurePort (servletURL);
   }

   /**
    * Returns -1 when no port string was obtained or it is not an integer. Surrounding whitespace
    * is tolerated, so " 4889\n" gives 4889, and the trimmed value replaces the field.
    */
   public int getSecurePortForReturn ()
   {
      int portint = -1;

      // check result of request
      if (sslPortFromOMS != null && sslPortFromOMS.trim() != null)
      {
         // Integer.parseInt rejects surrounding whitespace, such as a trailing newline from the
         // servlet reply.
         sslPortFromOMS = sslPortFromOMS.trim();
         try
         {
            portint = Integer.parseInt (sslPortFromOMS);
         }
         catch (NumberFormatException ex)
         {
            // should be a digit string
            m_log.debug ("invalid sslPortFromOMS '" + sslPortFromOMS + "'");
         }
      }
      return portint;
   }

   // https://mymachine:mysecureport/em/upload
   public String getSecureURLForReturn ()
   {
      String url = null;
      int portint = getSecurePortForReturn ();
      if (portint > 0)
      {
         int len = walletURL.length();
         // This is the first "/", right after the scheme, so the substring starts with "//host".
         int ind = walletURL.indexOf ("/");
         // should always start with domain "https:"
         url =  "https:" + walletURL.substring (ind, len);
         // The last ":" in the URL is the one before the port, so everything after it is replaced.
         // Without a port the only ":" is the scheme's: the path after the host is cut off instead.
         if (url.lastIndexOf (":") == "https".length ())
            url = url.substring (0, url.indexOf ("/", "https://".length ())) + ":";
         String prefix = url.substring (0, url.lastIndexOf (":") + 1);
         url = prefix + portint;
         url = url + "/em/upload";
      }
      else
      {
         // url should be invalid, portint < 0 
         url = "" + portint;
      }
      return url;
   }

   /**
    * Exit status: 0 when a positive or zero port was parsed, 2 when none was found, and 1 when an
    * exception occurred. Output is printed only for statuses 0 and 2, so status 2 prints "-1".
    */
   public static void main (String[] args)
   {
      SecUtil.initLogging();
      int status = 1;
      int portint = -1;
      String msg = null;

      try
      {
         if (args != null && args.length > 0)
         {
            if (args [0].equalsIgnoreCase (DISPLAY_URL)) 
            {
                // AGENT: get secure port and upload URL from agent properties
                GetSecPort gsp = new GetSecPort ();
                portint = gsp.getSecurePortForReturn ();
                msg = gsp.getSecureURLForReturn ();
            }
            else if (args [0].equalsIgnoreCase (LOCAL_OMS)) 
            {
                // CONSOLE: get secure port from console properties
                GetSecPort gsp = new GetSecPort (null, true);
                portint = gsp.getSecurePortForReturn ();
                msg = portint + "";
            } else
            {
                // get secure port from the servlet at the given URL
                String url = args[0];
                GetSecPort gsp = new GetSecPort (url,false);
                portint = gsp.getSecurePortForReturn ();
                msg = portint + "";
            }
         }
         else
         {
             // AGENT: get secure port from agent properties
             GetSecPort gsp = new GetSecPort ();
             portint = gsp.getSecurePortForReturn ();
             msg = portint + "";
         }
         if (portint < 0)
         {
            status = 2;
         }
         else
         {
            status = 0;
         }
      }
      catch (Exception m)
      {
         // abort operation
         m_log.debug (m.toString ());
      }

      if (status != 1)
      {
         // print std output of em formatted port number to std
         System.out.println (msg);
      }
      System.exit (status);
   }

   /**
    * constructServletURL cuts the url off right after the first "em/".
    * If "em/" is not present the url is returned unchanged.
    *
    * @return                    String "http://mymachine:nnnn/em/" or the given url
    */
   private String constructServletURL (String url)
   { 
      String servletName = url;
      int i = url.indexOf ("em/");
      if (i != -1)
      {
         // "em" already there - chop off everything after it
         servletName = url.substring (0, i + "em".length () + 1);
      }         
      return servletName;
   }

   /**
    * constructQueryURL appends genwallet? and the reqstatus=query property to the base em/ url
    *
    * @return                    String "http://mymachine:nnnn/em/genwallet?" with the query property
    */
   private String constructQueryURL (String url)
   {
      // The base URL is expected to end with "em/", as returned by constructServletURL.
      url = url + "genwallet?";

      StrPair reqStatusPair = new StrPair ("reqstatus", "query");
      ArrayList pairList = new ArrayList();
      pairList.add (reqStatusPair);
      url = OMSConnect.constructPropURL (url, pairList);

      return url;
   }

}
