package oracle.sysman.util.jdk;

// The proxy the agent's requests go through, applied to the JDK's proxy properties.
public class HTTPProxyUtil
{
   private String m_host;
   private String m_port;

   public HTTPProxyUtil(String host, String port)
   {
      m_host = host;
      m_port = port;
   }

   // java.net connections read these properties; null changes nothing
   public static void setProxyInfo(HTTPProxyUtil info)
   {
      if (info == null)
         return;
      String[] schemes = { "http", "https" };
      for (int i = 0; i < schemes.length; i++)
      {
         System.setProperty(schemes[i] + ".proxyHost", info.m_host);
         if (info.m_port != null)
            System.setProperty(schemes[i] + ".proxyPort", info.m_port);
      }
   }
}
