/*
 * Checks the agent-side command-line tools end to end. Each test writes an agent properties file
 * with agentProps, runs a tool's main in a child JVM through SecTestSupport.run, and asserts on
 * its exit status and standard output. startServer builds two CAs and the files one agent may
 * download, then starts a single server over that document root, shared by every test until
 * stopServer stops it. The second CA signed nothing the server is given, so using it as the trust
 * root gives the cases that must be refused.
 */
package oracle.sysman.eml.sec.emd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import oms.OMSStandIn;

import oracle.sysman.eml.sec.SecTestSupport;
import oracle.sysman.eml.sec.SecTestSupport.Result;
import oracle.sysman.eml.sec.fsc.FSWalletUtil;
import oracle.sysman.eml.sec.util.Obfuscate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentJobsTest
{
   /**
    * The server is started with this install password, and GetWallet downloads only when -pwd
    * matches it.
    */
   private static final String INSTALL_PWD = "installPwd1";

   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Started once and shared by all tests; the tests read its ports from httpPort and httpsPort
    * rather than fixing them.
    */
   private static OMSStandIn oms;
   /**
    * The directory the server exposes as em/wallets/agent.localhost; GetWallet's downloads are
    * compared byte for byte against its files.
    */
   private static File agentFiles;
   /**
    * PEM certificate of the CA that signed the agent wallet the server is started with, so a
    * client trusting it accepts the server.
    */
   private static File caPem;
   /**
    * PEM certificate of a second CA that signed nothing the server presents; as a trust root it
    * must make the HTTPS checks fail.
    */
   private static File otherCaPem;
   /**
    * The first CA's subject in X500Principal's printed form, which AuthRepUrl is expected to print
    * exactly.
    */
   private static String caDN;

   // the console's CA and the agent's wallet, served under em/wallets/agent.localhost
   @BeforeClass
   public static void startServer() throws Exception
   {
      File caDir = tmp.newFolder("ca");
      SecTestSupport.makeCa(caDir, "caPwd");
      // makeCa leaves the CA's PEM certificate in the folder as b64certificate.txt.
      caPem = new File(caDir, "b64certificate.txt");
      try (FileInputStream in = new FileInputStream(caPem))
      {
         caDN = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)).getSubjectX500Principal().toString();
      }
      File otherDir = tmp.newFolder("otherca");
      SecTestSupport.makeCa(otherDir, "otherPwd");
      otherCaPem = new File(otherDir, "b64certificate.txt");

      File docRoot = tmp.newFolder("docroot");
      // Only the host localhost has files under em/wallets; the otherhost case depends on that.
      agentFiles = new File(docRoot, "em/wallets/agent.localhost");
      agentFiles.mkdirs();
      // The wallet is signed by the first CA with password walletPwd1, and the server uses this
      // same file for HTTPS, so its chain leads to caPem.
      new FSWalletUtil().createUserWallet("CN=localhost, O=Org", "walletPwd1", agentFiles.getPath(), caDir.getPath(), "caPwd");
      // The agent downloads the first CA as its local certificate and the second CA as its
      // internet certificate.
      Files.copy(caPem.toPath(), new File(agentFiles, "b64LocalCertificate.txt").toPath());
      Files.copy(otherCaPem.toPath(), new File(agentFiles, "b64InternetCertificate.txt").toPath());
      oms = OMSStandIn.start(docRoot, INSTALL_PWD, new File(agentFiles, "ewallet.p12"), "walletPwd1", 0, 0);
   }

   @AfterClass
   public static void stopServer()
   {
      // Null when startServer threw before the server was started.
      if (oms != null)
         oms.stop();
   }

   /**
    * Binds port 0 to get a free port and closes it on return, so a connection there meets no
    * listener unless another process takes the port meanwhile.
    */
   private static int deadPort() throws Exception
   {
      try (ServerSocket s = new ServerSocket(0))
      {
         return s.getLocalPort();
      }
   }

   // the agent's properties file, for an agent on agentHost whose wallet source listens on srcPort
   private static String[] agentProps(File dest, String agentHost, int srcPort, File rootCert) throws Exception
   {
      Properties p = new Properties();
      // agentHost is the only per-agent value here, and the otherhost case expects failure from
      // this host alone.
      p.setProperty("EMD_URL", "http://" + agentHost + ":1831/emd/main");
      // Plain HTTP to the server's port; GetSecPort and GetWallet start from this URL, and a dead
      // port here makes GetSecPort print -1.
      p.setProperty("emdWalletSrcUrl", "http://localhost:" + srcPort + "/em/wallets/emd");
      p.setProperty("emdWalletDest", dest.getPath());
      // Passing caPem, otherCaPem or a file that GetWallet will download chooses the trusted or
      // the untrusted case.
      p.setProperty("emdRootCertLoc", rootCert.getPath());
      p.setProperty("internetCertLoc", new File(dest, "b64InternetCertificate.txt").getPath());
      File f = new File(dest, "emd.properties");
      try (FileOutputStream out = new FileOutputStream(f))
      {
         p.store(out, null);
      }
      // The child JVM finds the file through this single -D option.
      return new String[] { "-DpropertiesFile=" + f };
   }

   @Test
   public void getSecPortPrintsTheServersHttpsPort() throws Exception
   {
      String cls = "oracle.sysman.eml.sec.emd.GetSecPort";
      String[] props = agentProps(tmp.newFolder(), "localhost", oms.httpPort(), caPem);
      Result r = SecTestSupport.run(props, null, cls);
      assertEquals(r.toString(), 0, r.status);
      // From the agent's properties alone the tool exits 0 and prints the HTTPS port with a
      // newline.
      assertEquals(oms.httpsPort() + "\n", r.out);

      // -displayURL prints the upload URL on that port; a server URL given as an argument is used
      // in place of the properties file's source URL.
      assertEquals("https://localhost:" + oms.httpsPort() + "/em/upload\n", SecTestSupport.run(props, null, cls, "-displayURL").out);
      assertEquals(oms.httpsPort() + "\n", SecTestSupport.run(props, null, cls, "http://localhost:" + oms.httpPort() + "/em/").out);
      // a server URL needs no properties file
      assertEquals(oms.httpsPort() + "\n", SecTestSupport.run(new String[0], null, cls, "http://localhost:" + oms.httpPort() + "/em/").out);

      File console = tmp.newFile("emoms.properties");
      Files.writeString(console.toPath(), "oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort=7799\n");
      // -localOMS takes the port from a console properties file; 7799 belongs to no running
      // server, so the printed value can only come from the file.
      assertEquals("7799\n", SecTestSupport.run(new String[] { "-DpropertiesFile=" + console }, null, cls, "-localOMS").out);

      // When nothing listens at the source URL, the tool exits 2 and prints -1.
      Result down = SecTestSupport.run(agentProps(tmp.newFolder(), "localhost", deadPort(), caPem), null, cls);
      assertEquals(down.toString(), 2, down.status);
      assertEquals("-1\n", down.out);
   }

   @Test
   public void getWalletDownloadsOnlyWithTheInstallPassword() throws Exception
   {
      String cls = "oracle.sysman.eml.sec.emd.GetWallet";
      File dest = tmp.newFolder("agent");
      // The trust root is the path GetWallet writes the downloaded local certificate to, so the
      // file does not exist yet when the tool starts.
      File trust = new File(dest, "b64LocalCertificate.txt");
      Result r = SecTestSupport.run(agentProps(dest, "localhost", oms.httpPort(), trust), null, cls, "-pwd", INSTALL_PWD);
      assertEquals(r.toString(), 0, r.status);
      // Every downloaded file must equal the server's copy byte for byte.
      for (String name : new String[] { "ewallet.p12", "b64LocalCertificate.txt", "b64InternetCertificate.txt" })
         assertArrayEquals(name, Files.readAllBytes(new File(agentFiles, name).toPath()), Files.readAllBytes(new File(dest, name).toPath()));
      String line = Files.readString(new File(dest, "repoconn.ora").toPath()).trim();
      assertTrue(line, line.startsWith("commKey="));
      // commKey holds a cypher that decyphers to 32 lower-case hex digits, the shape getMD5Str
      // returns.
      assertTrue(new Obfuscate().decypher(line.substring("commKey=".length())).matches("[0-9a-f]{32}"));

      File wrongDest = tmp.newFolder("wrong");
      // Only the password differs from the first run.
      Result wrong = SecTestSupport.run(agentProps(wrongDest, "localhost", oms.httpPort(), new File(wrongDest, "b64LocalCertificate.txt")), null, cls, "-pwd", "not" + INSTALL_PWD);
      assertEquals(wrong.toString(), 2, wrong.status);
      // The one entry is the emd.properties written by agentProps, so nothing was downloaded.
      assertEquals(1, wrongDest.list().length);

      // the server holds no wallet for this agent
      Result lacking = SecTestSupport.run(agentProps(tmp.newFolder(), "otherhost", oms.httpPort(), trust), null, cls, "-pwd", INSTALL_PWD);
      // Status 1, set apart from the 2 given for a refused password.
      assertEquals(lacking.toString(), 1, lacking.status);
   }

   @Test
   public void checkURLAvailabilityIsUpOnlyForATrustedAnswer() throws Exception
   {
      String cls = "oracle.sysman.eml.sec.emd.CheckURLAvailability";
      String[] trusted = agentProps(tmp.newFolder(), "localhost", oms.httpPort(), caPem);
      String base = "https://localhost:" + oms.httpsPort();
      // HTTPS to a file the server serves, trusting the CA that signed the server's wallet, gives
      // status 0.
      Result up = SecTestSupport.run(trusted, null, cls, base + "/em/wallets/agent.localhost/b64LocalCertificate.txt");
      assertEquals(up.toString(), 0, up.status);
      // A missing path and a closed port both give 1, so 1 covers a refusal by the server as well
      // as no connection at all.
      assertEquals(1, SecTestSupport.run(trusted, null, cls, base + "/em/nosuchfile").status);
      assertEquals(1, SecTestSupport.run(trusted, null, cls, "https://localhost:" + deadPort() + "/").status);
      String[] untrusted = agentProps(tmp.newFolder(), "localhost", oms.httpPort(), otherCaPem);
      // The same URL trusting only the second CA cannot be verified, so the check reports down.
      assertEquals(1, SecTestSupport.run(untrusted, null, cls, base + "/em/wallets/agent.localhost/b64LocalCertificate.txt").status);
      // without a properties file there are no trust points, and http needs none
      Result noProps = SecTestSupport.run(new String[0], null, cls, "http://localhost:" + oms.httpPort() + "/em/wallets/agent.localhost/b64LocalCertificate.txt");
      assertEquals(noProps.toString(), 0, noProps.status);
   }

   @Test
   public void authRepUrlPrintsTheCasDN() throws Exception
   {
      String cls = "oracle.sysman.eml.sec.emd.AuthRepUrl";
      String url = "https://localhost:" + oms.httpsPort() + "/";
      Result r = SecTestSupport.run(agentProps(tmp.newFolder(), "localhost", oms.httpPort(), caPem), null, cls, "-authConn", url);
      assertEquals(r.toString(), 0, r.status);
      // Expected output is the first CA's subject exactly as X500Principal prints it.
      assertEquals(caDN + "\n", r.out);

      Result untrusted = SecTestSupport.run(agentProps(tmp.newFolder(), "localhost", oms.httpPort(), otherCaPem), null, cls, "-authConn", url);
      assertEquals(untrusted.toString(), 1, untrusted.status);
      // When trust fails the tool prints the word null and exits 1.
      assertEquals("null\n", untrusted.out);

      // without a properties file only the JDK's own trust is left, which does not vouch for this CA
      Result noProps = SecTestSupport.run(new String[0], null, cls, "-authConn", url);
      // Only the output is asserted here; the status is left unchecked.
      assertEquals(noProps.toString(), "null\n", noProps.out);
   }
}
