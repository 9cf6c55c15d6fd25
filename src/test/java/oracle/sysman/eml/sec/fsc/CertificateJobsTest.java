/*
 * Exercises the CA and wallet tools. FSRootCert and RootCert make and show a CA, FSWalletUtil
 * issues wallets and signs requests with a CA on disk, and PhaosWallet does the same with a CA
 * held in memory. makeCa builds one CA before all tests. Each certificate issued from it is
 * checked with the JDK: it must verify under that CA's public key and carry the expected subject,
 * validity and extensions. Tools run in child JVMs, and props adds the esm options that name the
 * CA's subject.
 */
package oracle.sysman.eml.sec.fsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.phaos.crypto.AlgID;
import com.phaos.crypto.KeyPair;
import com.phaos.crypto.KeyPairGenerator;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RandomBitsSource;
import com.phaos.cert.CertificateRequest;
import com.phaos.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import oracle.sysman.eml.sec.SecTestSupport;
import oracle.sysman.eml.sec.SecTestSupport.Result;
import oracle.sysman.eml.sec.util.Obfuscate;
import oracle.sysman.eml.sec.util.PhaosWallet;
import oracle.sysman.eml.sec.util.X500DistinguishedName;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateJobsTest
{
   private static final String FSROOT = "oracle.sysman.eml.sec.fsc.FSRootCert";
   private static final String FSWALLET = "oracle.sysman.eml.sec.fsc.FSWalletUtil";
   /**
    * One day in milliseconds, used for the validity window checks.
    */
   private static final long DAY = 24L * 60 * 60 * 1000;

   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   private static File caDir;
   /**
    * What makeCa returns: element 0 is the CA certificate's DER and element 1 its key encoding.
    */
   private static Vector ca;
   /**
    * The CA certificate read from ca-cert.der; every issued chain is compared against it.
    */
   private static X509Certificate caCert;

   @BeforeClass
   public static void makeCa() throws Exception
   {
      caDir = tmp.newFolder("ca");
      ca = SecTestSupport.makeCa(caDir, "caPwd");
      caCert = read(new File(caDir, "ca-cert.der"));
   }

   /**
    * CertificateFactory accepts both DER and Base64 PEM, so this reads ca-cert.der as well as
    * b64certificate.txt.
    */
   private static X509Certificate read(File f) throws Exception
   {
      try (FileInputStream in = new FileInputStream(f))
      {
         return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
   }

   /**
    * The ESM options come first, then the extra ones; with eight ESM entries, one extra gives an
    * array of nine.
    */
   private static String[] props(String... more)
   {
      String[] all = Arrays.copyOf(SecTestSupport.ESM, SecTestSupport.ESM.length + more.length);
      System.arraycopy(more, 0, all, SecTestSupport.ESM.length, more.length);
      return all;
   }

   @Test
   public void generateCertMakesTheCaThatCheckAndDisplayRead() throws Exception
   {
      File dir = tmp.newFolder("gen");
      String[] rootProps = props("-DrootKeyDir=" + dir);
      // Before generation the directory holds no root key, so -checkRootKey exits 1; after
      // generation it exits 0.
      assertEquals(1, SecTestSupport.run(rootProps, null, FSROOT, "-checkRootKey").status);

      Result g = SecTestSupport.run(rootProps, null, FSROOT, "-generateCert", "-dir", dir.getPath(), "-pwd", "pw");
      assertEquals(g.toString(), 0, g.status);
      X509Certificate cert = read(new File(dir, "ca-cert.der"));
      // The DER file and the PEM file must hold the same certificate.
      assertEquals(cert, read(new File(dir, "b64certificate.txt")));
      // Self-signed, so it verifies under its own public key.
      cert.verify(cert.getPublicKey());
      cert.checkValidity();
      String subject = cert.getSubjectX500Principal().toString();
      for (String value : new String[] { "example", "US", "CA", "Redwood", "Org", "Sec", "ca.example", "ca@example.com" })
         assertTrue(subject, subject.contains("=" + value));
      // A CA certificate: its basic constraints are present, whereas -1 would mean it is not a CA.
      assertTrue(cert.getBasicConstraints() >= 0);
      boolean[] usage = cert.getKeyUsage();
      // Key usage bits 0 digitalSignature, 1 nonRepudiation, 5 keyCertSign and 6 cRLSign must be
      // set, and bit 2 keyEncipherment must be clear.
      assertTrue(usage[0] && usage[1] && !usage[2] && usage[5] && usage[6]);
      assertTrue(new File(dir, "enc-ca-key.der").length() > 0);

      assertEquals(0, SecTestSupport.run(rootProps, null, FSROOT, "-checkRootKey").status);
      Result show = SecTestSupport.run(rootProps, null, FSROOT, "-displayCert");
      assertEquals(show.toString(), 0, show.status);
      // -displayCert prints the PEM file unchanged.
      assertEquals(Files.readString(new File(dir, "b64certificate.txt").toPath()), show.out);
      File saved = new File(dir, "saved.pem");
      assertEquals(0, SecTestSupport.run(rootProps, null, FSROOT, "-saveCert", saved.getPath()).status);
      assertEquals(cert, read(saved));

      // only the standalone console may use it
      Result refused = SecTestSupport.run(props("-DrootKeyDir=" + dir, "-DemConsoleMode=CENTRAL"), null, FSROOT, "-displayCert");
      // In CENTRAL console mode the tool exits nonzero and writes nothing to standard output.
      assertNotEquals(0, refused.status);
      assertEquals("", refused.out);

      // RootCert's main, given a directory that does not exist and a password, exits 2.
      Result missing = SecTestSupport.run(rootProps, null, "oracle.sysman.eml.sec.util.RootCert", new File(dir, "none").getPath(), "pw");
      assertEquals(2, missing.status);

      // without a password RootCert makes one and prints it, and it opens the key file
      File made = tmp.newFolder("made");
      Result m = SecTestSupport.run(rootProps, null, "oracle.sysman.eml.sec.util.RootCert", made.getPath());
      assertEquals(m.toString(), 0, m.status);
      try (FileInputStream in = new FileInputStream(new File(made, "enc-ca-key.der")))
      {
         // Building the key from the printed password is the whole check; the test fails if this
         // throws.
         new PrivateKeyPKCS8(m.out.trim(), in);
      }
   }

   @Test
   public void generateWalletHoldsTheKeyWithTheChainToTheCa() throws Exception
   {
      File walletDir = tmp.newFolder("wallet");
      // The wallet password goes to the tool cyphered, while KeyStore.load below uses the plain
      // value, so the tool must decypher it.
      String cyphered = new Obfuscate().cypher("walletPwd1");
      Result r = SecTestSupport.run(new String[0], null, FSWALLET, "-generateWallet", "-dn", "CN=agent.example, O=Org, MAIL=a@b.c",
         "-walletPwd", cyphered, "-walletLoc", walletDir.getPath(), "-rootLoc", caDir.getPath(), "-rootPwd", "caPwd");
      assertEquals(r.toString(), 0, r.status);

      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(new File(walletDir, "ewallet.p12")))
      {
         ks.load(in, "walletPwd1".toCharArray());
      }
      // Exactly one key entry, whose chain is the user certificate followed by the CA.
      assertEquals(1, ks.size());
      String alias = Collections.list(ks.aliases()).get(0);
      assertTrue(ks.isKeyEntry(alias));
      Certificate[] chain = ks.getCertificateChain(alias);
      assertEquals(2, chain.length);
      assertEquals(caCert, chain[1]);
      X509Certificate user = (X509Certificate) chain[0];
      user.verify(caCert.getPublicKey());
      // MAIL from the DN comes out as EMAILADDRESS, in the same order as the input string.
      assertEquals("CN=agent.example, O=Org, EMAILADDRESS=a@b.c", user.getSubjectX500Principal().toString());
      assertEquals(caCert.getSubjectX500Principal(), user.getIssuerX500Principal());
      long now = System.currentTimeMillis();
      // Valid from one day before now to 3650 days after, each within a minute.
      assertEquals(now - DAY, user.getNotBefore().getTime(), 60000);
      assertEquals(now + 3650 * DAY, user.getNotAfter().getTime(), 60000);
      // -1 means the issued certificate is not a CA.
      assertEquals(-1, user.getBasicConstraints());
      // Subject alternative name type 1, rfc822Name, carries the MAIL value.
      assertTrue(user.getSubjectAlternativeNames().contains(Arrays.asList(1, "a@b.c")));
   }

   @Test
   public void aWrongRootPasswordWritesNoWallet() throws Exception
   {
      File walletDir = tmp.newFolder("nowallet");
      Result r = SecTestSupport.run(new String[0], null, FSWALLET, "-generateWallet", "-dn", "CN=agent.example",
         "-walletPwd", new Obfuscate().cypher("walletPwd1"), "-walletLoc", walletDir.getPath(),
         "-rootLoc", caDir.getPath(), "-rootPwd", "wrong");
      // A wrong CA password fails the run and leaves no ewallet.p12 behind.
      assertNotEquals(0, r.status);
      assertFalse(new File(walletDir, "ewallet.p12").exists());
   }

   // a PEM PKCS#10 request for CN=req.example, O=Org made with the toolkit
   private static KeyPair writeRequest(File file) throws Exception
   {
      // A 2048-bit RSA key pair; the pair is returned so tests can match its public half against
      // the issued certificate.
      KeyPairGenerator gen = KeyPairGenerator.getInstance(AlgID.rsaEncryption);
      gen.initialize(2048, RandomBitsSource.getDefault());
      KeyPair keys = gen.generateKeyPair();
      // getX500Name adds the pairs from the end of the string, so O is added before CN.
      CertificateRequest req = new CertificateRequest(X500DistinguishedName.getX500Name("CN=req.example, O=Org"), keys);
      req.sign();
      ByteArrayOutputStream der = new ByteArrayOutputStream();
      req.output(der);
      // The PEM framing is written by hand around the toolkit's Base64 of the DER.
      Files.writeString(file.toPath(), "-----BEGIN CERTIFICATE REQUEST-----\n"
         + Utils.toBase64(der.toByteArray(), true) + "-----END CERTIFICATE REQUEST-----\n");
      return keys;
   }

   @Test
   public void gencertSignsARequestWithTheCa() throws Exception
   {
      File dir = tmp.newFolder("gencert");
      File req = new File(dir, "req.pem");
      File out = new File(dir, "cert.pem");
      KeyPair keys = writeRequest(req);
      // Only rootKeyDir locates the CA here; the arguments are the request, the output path and
      // the CA password.
      Result r = SecTestSupport.run(new String[] { "-DrootKeyDir=" + caDir }, null, FSWALLET, "-gencert", req.getPath(), out.getPath(), "caPwd");
      assertEquals(r.toString(), 0, r.status);
      X509Certificate cert = read(out);
      cert.verify(caCert.getPublicKey());
      assertEquals("CN=req.example, O=Org", cert.getSubjectX500Principal().toString());
      // The issued certificate carries the requester's own key, not a new one.
      assertEquals(keys.getPublic(), cert.getPublicKey());

      // a request with no header is left alone
      File bare = new File(dir, "bare.pem");
      String body = Files.readString(req.toPath());
      // Drops the first line, which is the BEGIN header.
      Files.writeString(bare.toPath(), body.substring(body.indexOf('\n') + 1));
      File none = new File(dir, "none.pem");
      // The tool exits 0 yet writes no output file, so a headerless request is ignored without an
      // error.
      assertEquals(0, SecTestSupport.run(new String[] { "-DrootKeyDir=" + caDir }, null, FSWALLET, "-gencert", bare.getPath(), none.getPath(), "caPwd").status);
      assertFalse(none.exists());
   }

   @Test
   public void theRepositoryCallsTakeTheCaFromMemory() throws Exception
   {
      // The order is key encoding, CA password, certificate DER, taken from what makeCa returned.
      Object[] caData = { ca.elementAt(1), "caPwd", ca.elementAt(0) };
      PhaosWallet wallet = new PhaosWallet();
      wallet.setDN("CN=rep.example, O=Org");
      wallet.setWalletPassword("repPwd");
      wallet.createWallet(caData, "rep");
      KeyStore ks = KeyStore.getInstance("PKCS12");
      // getWallet returns PKCS#12 bytes that the JDK opens with the wallet password.
      ks.load(new ByteArrayInputStream(wallet.getWallet()), "repPwd".toCharArray());
      Certificate[] chain = ks.getCertificateChain(Collections.list(ks.aliases()).get(0));
      assertEquals(caCert, chain[1]);
      chain[0].verify(caCert.getPublicKey());

      File dir = tmp.newFolder("rep");
      File req = new File(dir, "req.pem");
      File out = new File(dir, "cert.pem");
      KeyPair keys = writeRequest(req);
      // createCertificate takes the same in-memory CA array, followed by the request path and the
      // output path.
      new PhaosWallet().createCertificate(caData, req.getPath(), out.getPath());
      X509Certificate cert = read(out);
      cert.verify(caCert.getPublicKey());
      assertEquals(keys.getPublic(), cert.getPublicKey());
      // Confirms that element 0 of makeCa's result is the CA certificate's DER, the layout caData
      // relies on.
      assertArrayEquals(caCert.getEncoded(), (byte[]) ca.elementAt(0));
   }
}
