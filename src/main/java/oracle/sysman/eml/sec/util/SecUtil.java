package oracle.sysman.eml.sec.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Properties;

import oracle.sysman.eml.sec.emd.OMSConnect;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

// Helpers shared by the console and agent tools.
public class SecUtil implements SecConstants
{
   // Standard output carries each tool's result, so log lines go to standard error.
   public static void initLogging()
   {
      Logger root = Logger.getRootLogger();
      root.addAppender(new ConsoleAppender(new PatternLayout("%-5p %c - %m%n"),
                                           ConsoleAppender.SYSTEM_ERR));
      root.setLevel(Level.INFO);
   }

   // Reads without echo from the console, or one line of standard input where there is none.
   public static String passwdRead(String prompt) throws IOException
   {
      Console console = System.console();
      if (console != null)
      {
         char[] pwd = console.readPassword("%s: ", prompt);
         return (pwd == null) ? null : new String(pwd);
      }
      System.err.print(prompt + ": ");
      System.err.flush();
      return new BufferedReader(new InputStreamReader(System.in)).readLine();
   }

   // MD5 of the string's UTF-8 bytes, as lower-case hex
   public static String getMD5Str(String str)
   {
      try
      {
         MessageDigest md = MessageDigest.getInstance("MD5");
         return HexFormat.of().formatHex(md.digest(str.getBytes(StandardCharsets.UTF_8)));
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IllegalStateException(e);
      }
   }

   // The proxy named by proxyHost and proxyPort, or null when none is named.
   public static HTTPProxyUtil getProxyInfo(Properties props)
   {
      String host = (props == null) ? null : props.getProperty("proxyHost");
      if (host == null || host.trim().length() == 0)
         return null;
      return new HTTPProxyUtil(host.trim(), props.getProperty("proxyPort"));
   }

   // emBaseUrl ends in /em/; the caller appends the handshake's own parameters.
   public static String constructWalletURL(String emBaseUrl, String agentHost,
                                           String agentPort, String md5Md5Pwd)
   {
      ArrayList params = new ArrayList();
      params.add(new StrPair("agentHost", agentHost));
      params.add(new StrPair("agentPort", agentPort));
      params.add(new StrPair("agentPwd", md5Md5Pwd));
      return OMSConnect.constructPropURL(emBaseUrl + "genwallet?", params);
   }
}
