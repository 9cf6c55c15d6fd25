/*
 * Creates a self-signed RSA CA certificate and its private key in a given directory.
 * getKeyAndCertificate generates a key pair of strength bits and writes the private key as PKCS#8
 * encrypted with the password. It builds the subject and issuer name from eight esm.* system
 * properties, adds CA extensions and self-signs. The certificate is written both as DER and as a
 * base64 text file, and the encoded certificate and key are returned. main only picks the
 * directory and password from its arguments before calling getKeyAndCertificate.
 */
package oracle.sysman.eml.sec.util;

import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.ASN1.ASN1String;
import com.phaos.cert.PKIX;
import com.phaos.cert.X500Name;
import com.phaos.cert.X509;
import com.phaos.cert.extension.BasicConstraintsExtension;
import com.phaos.cert.extension.KeyUsageExtension;
import com.phaos.cert.extension.SubjectKeyIDExtension;
import com.phaos.crypto.AlgID;
import com.phaos.crypto.KeyPair;
import com.phaos.crypto.KeyPairGenerator;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RandomBitsSource;
import com.phaos.utils.CryptoUtils;
import com.phaos.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

/** This class is used for creating the CA certificate and encrypted RSA key */ 
public class RootCert implements SecConstants
{
  /**
   * Modulus length in bits for the CA key here, and also for the user key pairs PhaosWallet
   * generates.
   */
  public static final int strength = 2048; // default 2048

  /**
   * Parsed with the pattern MM/dd/yyyy when the certificate is built, so any new value must keep
   * that layout or parsing throws.
   */
  public static final String expiryDate = "12/31/2049"; // default expire

  /**
   * Equals the CA certificate name PhaosWallet looks up in its CA directory, so both must change
   * together.
   */
  public static final String CERT_NAME = "ca-cert.der";

  /**
   * Equals the encrypted key name PhaosWallet reads back with the CA password.
   */
  public static final String ENC_KEY_NAME = "enc-ca-key.der";

  public final static String CERT_START = "-----BEGIN CERTIFICATE-----";
  public final static String CERT_END = "-----END CERTIFICATE-----";

  public final static Category m_log = Category.getInstance("sec.RootCert");

  // ASN.1 string tags: 22 = IA5String, 19 = PrintableString, 20 = T61String
  public static int[] asn1_type = { 22, 19, 19, 19, 20, 19, 20, 22 };

  /**
   * Parallel to asn1_type: entry i of each gives the attribute and string tag for the i-th name
   * component added below; attrs and certEnvProperties follow the same order.
   */
  public static ASN1ObjectID[] pkix_type = { PKIX.id_domainComponent,
      PKIX.id_at_countryName, PKIX.id_at_stateOrProvinceName,
      PKIX.id_at_localityName, PKIX.id_at_organizationName,
      PKIX.id_at_organizationalUnitName, PKIX.id_at_commonName,
      PKIX.emailAddress};

  public static String[] attrs = { "Domain Component: ", "Country: ",
      "State: ", "Locality: ", "Organization: ", "Organizational Unit: ",
      "Common Name: ", "Email Address: "};

  public static String[] certEnvProperties = { "DOMAIN_COMPONENT", "COUNTRY",
      "STATE", "LOCALITY: ", "ORGANIZATION", "ORGANIZATION_UNIT",
      "CA_NAME", "EMAIL_ADDR"};

  /**
   * @param args directory and optional password
   */
  // Create Root Certificate Issuer
  // /////////////////////
  
  public static void main(String[] args) throws Exception
  {
    String passWord = null;
    String dir = null;
    RootCert ca = new RootCert();
    SecUtil.initLogging();
    // Only exactly two arguments supply the password. With one, or with more than two, a random
    // password is derived from an MD5 string and printed: the key file opens only with it.
    if (args != null && args.length > 0)
    {
      dir = args[0];
      if (args.length == 2) // second argument is PASSWORD
        passWord = args[1];
      else // create new PASSWORD from a random seed
      {
        passWord = SecUtil.getMD5Str(Verifier.generateSeedStr());
        System.out.println(passWord);
      }
    }
    ca.getKeyAndCertificate(passWord, dir);
  }

  /*
   * Create Root Certificate Issuer in the given directory.
   */
  public Vector getKeyAndCertificate(String passWord, String dir)
      throws Exception
  {
    Vector vecResult = new Vector();
    String certName = CERT_NAME;
    String fileName = "b64certificate.txt";
    String keyName = ENC_KEY_NAME;
    try
    {
      // With no arguments dir stays null, new File(null) throws NullPointerException, and the
      // catch below ends the process.
      if (!(new File(dir)).exists())
        throw new Exception("missing: " + dir);
      String separator = (String) System.getProperties().get("file.separator");
      certName = dir + separator + certName;
      fileName = dir + separator +fileName;
      keyName = dir + separator +keyName;
    }
    catch (Exception e)
    {
      m_log.error(e.toString());
      // Terminates the whole JVM with status 2 even when this method is called from other code, so
      // nothing is returned to the caller.
      System.exit(2);
    }
    // Each stream creates or truncates its file here, before any key or certificate exists.
    FileOutputStream fosRootCert = new FileOutputStream(certName);
    FileOutputStream fosCert = new FileOutputStream(fileName);
    FileOutputStream fosRootKey = new FileOutputStream(keyName);
    // Big Random Number
    // ///////////////
    String randomStr = Verifier.generateSeedStr();
    // Requires generateSeedStr to yield a decimal digit string, otherwise BigInteger throws
    // NumberFormatException.
    BigInteger serialNumberObj = new BigInteger(randomStr);
    /*
     * Expiry Data
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    Date expirDate = sdf.parse(expiryDate);

    // Generate Asymmetric Keys
    // //////////////////////
    // choose algorithm - RSA
    KeyPairGenerator kpGen = KeyPairGenerator
        .getInstance(AlgID.rsaEncryption);
    // First argument is modulus length
    kpGen.initialize(strength, RandomBitsSource.getDefault());
    // Generate a pair of keys
    KeyPair keyPair = kpGen.generateKeyPair();
    // The key file can only be opened again with this same password, which PhaosWallet passes as
    // the CA key password.
    PrivateKeyPKCS8 privateKey = new PrivateKeyPKCS8(passWord, keyPair
        .getPrivate());
    privateKey.output(fosRootKey);
    fosRootKey.close();

    // Construct DN
    // ///////////////
    X500Name dn = new X500Name();
    String attribVal = null;
    // new String(null) throws NullPointerException, so every esm.* property must be set, or the
    // run fails after the key file is already written.
    attribVal = new String(System.getProperty("esm.DC"));
    dn.addComponent(pkix_type[0], new ASN1String(attribVal, asn1_type[0]));
    attribVal = new String(System.getProperty("esm.COUNTRY"));
    dn.addComponent(pkix_type[1], new ASN1String(attribVal, asn1_type[1]));
    attribVal = new String(System.getProperty("esm.STATE"));
    dn.addComponent(pkix_type[2], new ASN1String(attribVal, asn1_type[2]));
    attribVal = new String(System.getProperty("esm.LOC"));
    dn.addComponent(pkix_type[3], new ASN1String(attribVal, asn1_type[3]));
    attribVal = new String(System.getProperty("esm.ORG"));
    dn.addComponent(pkix_type[4], new ASN1String(attribVal, asn1_type[4]));
    attribVal = new String(System.getProperty("esm.ORGUNIT"));
    dn.addComponent(pkix_type[5], new ASN1String(attribVal, asn1_type[5]));
    attribVal = new String(System.getProperty("esm.HOSTNAME"));
    dn.addComponent(pkix_type[6], new ASN1String(attribVal, asn1_type[6]));
    attribVal = new String(System.getProperty("esm.EMAIL"));
    dn.addComponent(pkix_type[7], new ASN1String(attribVal, asn1_type[7]));
    // Construct X.509 Certificate
    // ///////////////
    m_log.debug("Serial Number (big integer) used - " + serialNumberObj);
    // Passing the same name as subject and issuer and signing with the matching private key makes
    // the certificate self-signed, valid from now until expirDate.
    X509 cert = new X509(dn, keyPair.getPublic(), dn, keyPair.getPrivate(),
        serialNumberObj, new Date(), expirDate);
    // Add X509Certificate Extensions
    // ///////////////////////////
    BasicConstraintsExtension basicConstr = new BasicConstraintsExtension(
        true, true);
    // The true first argument marks a CA certificate, which PhaosWallet's user certificates leave
    // false.
    cert.addExtension(basicConstr);
    // Add Key Usage: digital signature, key cert sign, CRL sign, non-repudiation
    int[] usage = { 0, 5, 6, 1 };
    // Bit positions 5 and 6 allow signing certificates and CRLs.
    KeyUsageExtension keyUsage = new KeyUsageExtension(usage, true);
    cert.addExtension(keyUsage);
    byte[] keyID = CryptoUtils.generateKeyID(cert.getPublicKey());
    cert.addExtension(new SubjectKeyIDExtension(keyID));
    cert.addExtension(new SubjectKeyIDExtension(keyID));
    // Sign X509Certificate
    // /////////////////
    cert.sign();
    // Output X509Certificate to DER format
    // ///////////////////////////////////
    cert.output(fosRootCert);
    fosRootCert.close();
    // base64-encoding certificate
    byte[] byAryCert = cert.getEncoded();
    String bodyStr = Utils.toBase64(byAryCert, true);
    // Same header and footer framing that PhaosWallet uses when it writes user certificates.
    String returnStr = CERT_START + "\n" + bodyStr + CERT_END + "\n";
    byte[] byAryTemp = returnStr.getBytes();
    fosCert.write(byAryTemp);
    fosCert.close();
    // RSA 
    byte[] byRSAkey = privateKey.getKey().getEncoded();
    // Element 0 is the DER certificate and element 1 the key encoding taken from the key object,
    // not the encrypted file bytes.
    vecResult.addElement(byAryCert);
    vecResult.addElement(byRSAkey);
    return vecResult;
  }
  // Create Root Certificate Stop
  // //////////////////////
}
