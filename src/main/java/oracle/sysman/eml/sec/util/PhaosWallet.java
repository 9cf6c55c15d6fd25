package oracle.sysman.eml.sec.util;

import com.phaos.ASN1.ASN1Object;
import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.cert.AttributeSet;
import com.phaos.cert.CertificateRequest;
import com.phaos.cert.GeneralName;
import com.phaos.cert.PKCS12;
import com.phaos.cert.PKCS12Bag;
import com.phaos.cert.PKCS12CertBag;
import com.phaos.cert.PKCS12KeyBag;
import com.phaos.cert.PKCS12Safe;
import com.phaos.cert.PKIX;
import com.phaos.cert.X500Name;
import com.phaos.cert.X509;
import com.phaos.cert.X509ExtensionSet;
import com.phaos.cert.extension.BasicConstraintsExtension;
import com.phaos.cert.extension.KeyUsageExtension;
import com.phaos.cert.extension.SubjectAltNameExtension;
import com.phaos.cert.extension.SubjectKeyIDExtension;
import com.phaos.crypto.AlgID;
import com.phaos.crypto.AlgorithmIdentifierException;
import com.phaos.crypto.KeyPair;
import com.phaos.crypto.KeyPairGenerator;
import com.phaos.crypto.MessageDigest;
import com.phaos.crypto.PrivateKey;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RSAPrivateKey;
import com.phaos.crypto.RandomBitsSource;
import com.phaos.utils.CryptoUtils;
import com.phaos.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

/**
 * Creates a user key pair, a signed PKCS#10 request and a PKCS#12 wallet holding the user
 * certificate issued by a CA. setDN and setWalletPassword must be called before createWallet.
 */
public class PhaosWallet implements SecConstants
{

  /**
   * Passed unchanged to every PKCS12Safe created in this class.
   */
  int mode = 3;

  /**
   * Validity in days passed to the X509 constructor whenever a certificate is signed here.
   */
  int validDays = 180;

  String country;

  String state;

  String loc;

  String org;

  String unit;

  String cn;

  String email;

  /**
   * Empty by default, so createWallet fails until setWalletPassword has been called.
   */
  String privatePasswd = "";

  /**
   * Only setDN assigns this. genCertRequest builds the subject from it, so setAttributes alone
   * does not set the subject.
   */
  String m_DN = null;

  /**
   * Filled by genCertRequest and parsed again in genPKCS12, so the request must be generated
   * before the wallet.
   */
  byte[] userReqDER = null;

  /**
   * Holds the PKCS#8 key encrypted under privatePasswd. genPKCS12 decrypts it with the same
   * password.
   */
  byte[] userKeyDER = null;

  byte[] pkcs12Wallet = null;

  private String CA_CERT_DER = "ca-cert.der";

  private String ENC_CA_KEY_DER = "enc-ca-key.der";

  private String algName = "RSA";

  private boolean isDebug = false;

  public final static String CERT_START = "-----BEGIN CERTIFICATE-----";
  public final static String CERT_END = "-----END CERTIFICATE-----";

  public final static Category m_log = Category.getInstance("sec.PhaosWallet");

  
  /**
   * Sets validity of certificate
   * @param days
   */ 
  public void setValidDays(int days)
  {
    this.validDays = days;
  }
  
  // set dn attributes
  public void setAttributes(String c, String st, String l, String org,
      String ou, String cn, String e)
  {
    this.country = c;
    this.state = st;
    this.loc = l;
    this.org = org;
    this.unit = ou;
    this.cn = cn;
    this.email = e;
  }

  /**
   * Splits on commas, then on '='. "CN=host, O=Org" sets cn to "host" and org to "Org". Unknown
   * keys are ignored, and a repeated key keeps its last value.
   */
  public void setDN(String DN) throws Exception 
  {
    this.m_DN = DN;
    // Parse DN
    // ////////
    StringTokenizer st = new StringTokenizer(DN, ",");
    String dnString = null;
    while (st.hasMoreTokens())
    {
      dnString = st.nextToken();
      StringTokenizer token = new StringTokenizer(dnString, "=");
      try
      {
        String key = token.nextToken();
        // A pair without '=' or without a value throws here, and the catch below drops that pair.
        String val = token.nextToken();
        key = key.trim();
        val = val.trim();
        if (key.equalsIgnoreCase("C")) this.country = val; 
        else if (key.equalsIgnoreCase("ST")) this.state = val; 
        else if (key.equalsIgnoreCase("L")) this.loc = val; 
        else if (key.equalsIgnoreCase("O")) this.org = val;
        else if (key.equalsIgnoreCase("OU")) this.unit = val; 
        else if (key.equalsIgnoreCase("CN")) this.cn = val; 
        else if (key.equalsIgnoreCase("MAIL")) this.email = val; 
      }
      catch (Exception e) {/* missing key or value */}
    } // end while
  }

  public void setWalletPassword(String passWord)
  {
    // A null password throws NullPointerException here.
    privatePasswd = new String(passWord);
  }
	
  // return the wallet as the byte array
  public byte[] getWallet() throws Exception 
  { 
    // Stays null until createWallet has completed.
    if (pkcs12Wallet == null)
      throw (new Exception("wallet is null"));
    return pkcs12Wallet;
  }

 /**
  * Creates the certificate request and the PKCS#12 wallet.
  * @param certdata - CA key, CA key password and CA certificate
  * @param dir - CA directory, or "rep" to take the CA from certdata
  * @throws Exception
  */

 public void createWallet(Object[] certdata , String dir) throws Exception 
 {
   // check inputs
   if (this.cn == null || cn.length() <= 0)
        throw (new Exception("genCertRequest: cn is empty"));
    // The password encrypts both the generated key and the PKCS#12 output, so it must be
    // non-empty.
    if (privatePasswd == null || privatePasswd.length() <= 0)
        throw (new Exception("missing password!"));
    // Must run first, because genPKCS12 reads userReqDER and userKeyDER.
    genCertRequest();
    genPKCS12(certdata , dir);
    m_log.debug("createWallet successful");
 }

  /**
   * @param certReqName
   *          file holding the PKCS10 certificate request
   * @param fileName
   *          file the certificate is written to
   * @param dir
   *          directory of the CA certificate and encrypted CA key
   * @param certExportPasswd
   *          Password of the CA key
   * @throws Exception
   */
  public void createCertificate(String certReqName, String fileName, String dir,
      String certExportPasswd) throws Exception
  {
    X509 caCert = null;
    PrivateKey caKey = null;
    String certFile = CA_CERT_DER;
    String keyFile = ENC_CA_KEY_DER;
    // Joins dir with the fixed file names that RootCert writes (CERT_NAME, ENC_KEY_NAME).
    String separator= (String)System.getProperties().get("file.separator");
    certFile = dir + separator + certFile;
    keyFile = dir + separator + keyFile; 
    caCert = new X509(Files.readAllBytes(Paths.get(certFile)));
    // certExportPasswd decrypts the PKCS#8 CA key read from keyFile.
    PrivateKeyPKCS8 keyPKCS8 = new PrivateKeyPKCS8(certExportPasswd, 
                                  new ByteArrayInputStream(Files.readAllBytes(Paths.get(keyFile))));
    caKey = keyPKCS8.getKey();
    createCertificate(caCert, caKey, certReqName, fileName);
  }
  
  /**
   * @param caData[0]: byte [] key
   * @param caData[1]: String pwd   password of ca key 
   * @param caData[2]: byte [] certificate
   * @param certReqName
   *          file holding the PKCS10 certificate request
   * @param certFileName
   * @throws Exception
   */
  public void createCertificate(Object[] caData, String certReqName, String certFileName) throws Exception
  {
    // caData must hold a byte[] key, a String password and a byte[] certificate at indexes 0 to 2.
    // Any other types throw ClassCastException.
    byte [] byAryKey = (byte [] )caData[0];
    RSAPrivateKey rsaPriKey = new RSAPrivateKey(byAryKey) ;
    PrivateKey  privateKey = new PrivateKeyPKCS8((String )caData[1], rsaPriKey).getKey(); 
    createCertificate(new X509((byte[])caData[2]) , privateKey , certReqName, certFileName);
  }

  
  /**
   * @param certReqName
   *          file holding the PKCS10 certificate request
   * @throws Exception
   */
  public void createCertificate(X509 caCert, PrivateKey caKey, String certReqName, String certFileName) throws Exception
  {
    // Expects a text request: a header line, base64 body lines and a footer line.
    FileInputStream fis = new FileInputStream(certReqName);
    BufferedInputStream bis = new BufferedInputStream(fis);
    BufferedReader dis = new BufferedReader(new InputStreamReader(bis));
    try
    {
      String line = null;
      // start to read the first line
      line = dis.readLine();
      boolean certBegin = false;
      boolean certEnd = false;
      byte[] byAryCertReq = null;

      // The header test needs an index above 0. In "-----BEGIN" the text "----BEGIN" starts at index
      // 1, so a five-dash header matches. Without a header nothing is written.
      String bufStr = "";
      byAryCertReq = null;
      // a request without header is ignored
      if (line != null && line.indexOf("----BEGIN") > 0)
      {
        // this certificate request has header!
        certBegin = true;
        String tmpStr = null;
        // Header and footer are left out and only the body lines between them are concatenated. If
        // the file ends before a footer, whatever was read is decoded.
        while (certBegin && !certEnd)
        {
          tmpStr = dis.readLine();
          if (tmpStr == null)
            break; // error
          // Same index rule as the header: "-----END" matches at index 1.
          if (tmpStr.indexOf("----END") > 0)
            certEnd = true;
          else // continue read new line
            bufStr += tmpStr;
        }
        dis.close();
        // base64-decoding
        byAryCertReq = Utils.fromBase64(bufStr);
        // Create Certificate Request from DER-encoded request string.
        // //////////////////////////////////////////////////////////
        CertificateRequest certReq = new CertificateRequest(byAryCertReq);
        // new BigInteger(String) parses base 10, so the seed string must consist of decimal digits
        // or the call throws NumberFormatException.
        BigInteger serialNumberObj = new BigInteger(Verifier.generateSeedStr());

        // Construct and Sign X.509 Certificate from Certificate Request
        // //////////////////////////////////////////////////////////
        X509 userCert = new X509(certReq, caCert, caKey, serialNumberObj, this.validDays);
        FileOutputStream fos  = new FileOutputStream(certFileName);
        String bodyStr = Utils.toBase64(userCert.getEncoded(),true);
        // No newline is inserted between body and CERT_END, so the footer starts on its own line
        // only if bodyStr ends with one.
        String returnStr = CERT_START + "\n" + bodyStr + CERT_END + "\n";
        // Uses the platform default charset, which is adequate for this ASCII-only text.
        byte[] byAryDer = returnStr.getBytes();
        fos.write(byAryDer);
        fos.close();
      }
    }
    finally
    {
      dis.close();
    }
  }

  /**
   * create a pkcs#12 file 
   * @param fileName
   * @throws Exception
   */
   public void createPKCS12File(String fileName) throws Exception 
   {
    m_log.debug("createPKCS12File: Entry. wallet file:"+fileName);
    m_log.debug("create wallet file:" + fileName);
    // createWallet must have succeeded first.
    if (pkcs12Wallet == null)
      throw (new Exception("wallet is null"));
    FileOutputStream fos = new FileOutputStream(fileName);
    fos.write(pkcs12Wallet);
    fos.close();
   }

  private void genCertRequest() throws Exception
  {
    ByteArrayOutputStream baosCertReq = new ByteArrayOutputStream();
    ByteArrayOutputStream baosKey = new ByteArrayOutputStream();
    // set the default algorithm to RSA
    KeyPairGenerator kpGen = null;
    // select algorithm;
    if (algName.equalsIgnoreCase("RSA")) 
      kpGen = KeyPairGenerator.getInstance(AlgID.rsaEncryption);
    else
      kpGen = KeyPairGenerator.getInstance(AlgID.dsa);
    m_log.debug("KeyPairGenerator init..." );
    // Key size is 2048 bits.
    kpGen.initialize(RootCert.strength, RandomBitsSource.getDefault());
    // Generate a pair of keys
    m_log.debug("Generating key pair...");
    KeyPair keyPair = kpGen.generateKeyPair();

    m_log.debug("done generating key pair");
    /**
     * the new private key is kept encrypted with the wallet password
     */

    PrivateKeyPKCS8 keyPKCS8 = new PrivateKeyPKCS8(this.privatePasswd,
      keyPair.getPrivate());
    // The private key is stored encrypted with the wallet password. It is decrypted again in
    // genPKCS12.
    keyPKCS8.output(baosKey);
    userKeyDER = baosKey.toByteArray();
    baosKey.close();

    // Create a PKCS10-format certificate request
    // /////////////////////////////////////////////////
    X500Name subjectDN = X500DistinguishedName.getX500Name(m_DN);
    // The subject comes from m_DN only. Of the separate fields, only email below reaches the
    // request.
    CertificateRequest cRequest = new CertificateRequest(subjectDN , keyPair);

    // Create and set X509 Certificate Extensions
    // //////////////////////////////////////////
    X509ExtensionSet extensionSet = new X509ExtensionSet();
    // The first argument is false here and true for the root certificate in RootCert.
    BasicConstraintsExtension basicConstr = new BasicConstraintsExtension(false, true);
    extensionSet.addExtension(basicConstr);
    // digital signature, key encipherment, key agreement, non-repudiation
    int[] usage = { 0, 2, 4, 1 };
    // X.509 KeyUsage bit numbers: 0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, 4
    // keyAgreement.
    KeyUsageExtension keyUsage = new KeyUsageExtension(usage, true);
    extensionSet.addExtension(keyUsage);
    // The subject alternative name is added only when email is non-empty. It is set from MAIL in
    // setDN or from setAttributes.
    if (email != null && email.length() > 0)
    {
      SubjectAltNameExtension subAltExt = new SubjectAltNameExtension(new
        GeneralName(GeneralName.Type.RFC822_NAME, email), false);
      extensionSet.addExtension(subAltExt);
    }
    // The key ID is derived from the new public key, so it identifies this key pair.
    SubjectKeyIDExtension subjExt = new SubjectKeyIDExtension(CryptoUtils.
        generateKeyID(keyPair.getPublic()));
    extensionSet.addExtension(subjExt);

    // Add the X509Certificate Extensions to certificate request
    // //////////////////////////////////////
    cRequest.addAttribute(PKIX.extensionRequest, extensionSet);
    // Sign PKCS10-format certificate request
    // /////////////////////////////////////
    cRequest.sign();
    // The signed request is kept in memory only and is not written to a file.
    cRequest.output(baosCertReq);
    userReqDER = baosCertReq.toByteArray();
    baosCertReq.close();
    m_log.debug("genCertRequest: done.");
  }

  private void genPKCS12(Object[] certData, String caPath) throws Exception
  {
    X509 rootCert = null;
    PrivateKey rootKey = null;
    // "rep" (any case) takes the CA from certData. Any other value is treated as a directory
    // holding the CA files.
    if(caPath.equalsIgnoreCase("rep")){
      m_log.debug("genPKCS12:: enter in REP");
      rootCert = new X509((byte[])certData[2]);
      m_log.debug("genPKCS12:: caCert = " + rootCert); 
      m_log.debug("genPKCS12:: begin create ca key"); 
      // Same certData layout as createCertificate(Object[], ...): key bytes, password, certificate
      // bytes.
      byte[] byAryKey= (byte[])certData[0];
      m_log.debug("genPKCS12:: byAryKey =" + byAryKey);
      m_log.debug("genPKCS12::ca pwd =" + "********");
      RSAPrivateKey rsaPriKey = new RSAPrivateKey(byAryKey) ;
      m_log.debug("genPKCS12::rsa private key =" + rsaPriKey);

      PrivateKeyPKCS8 keyPKCS8 = new PrivateKeyPKCS8((String )certData[1], rsaPriKey);
      m_log.debug("genPKCS12:: end create pkcsKey = " + keyPKCS8);
      rootKey = keyPKCS8.getKey();
      m_log.debug("genPKCS12:: caKey = " + rootKey);                
    } else {
      String separator= (String)System.getProperties().get("file.separator");
      String certFile = caPath + separator + CA_CERT_DER;
      String keyFile = caPath + separator + ENC_CA_KEY_DER; 
      rootCert = new X509(Files.readAllBytes(Paths.get(certFile)));
      //get RSA key
      PrivateKeyPKCS8 keyPKCS8 = new PrivateKeyPKCS8((String)certData[1],
        new ByteArrayInputStream(Files.readAllBytes(Paths.get(keyFile))));
      rootKey= keyPKCS8.getKey();
      m_log.debug("genPKCS12:: end (in file) create ca key = " + rootKey);    
    }
    // Same rule: the seed string must be decimal digits.
    BigInteger serialNumberObj = new BigInteger(Verifier.generateSeedStr());
    // Construct a CertificateRequest object
    // ///////////////////////////////////////////
    ByteArrayInputStream baisKey = new ByteArrayInputStream(this.userReqDER);
    CertificateRequest certReq = new CertificateRequest(baisKey);
    // Construct and Sign X.509 Certificate from Certificate Request
    // //////////////////////////////////////////////////////////
    // including the extension
    AttributeSet attrSet = null;
    attrSet = certReq.getAttributes();
    // Attributes are only logged here and are not copied from this set.
    if (attrSet != null)
    {
      m_log.debug("Serial Number - " + serialNumberObj);
      m_log.debug("Cert Request Attributes:");
      Enumeration attribEnum = attrSet.types();
      while (attribEnum.hasMoreElements())
      {
        ASN1ObjectID attribID = (ASN1ObjectID)attribEnum.nextElement();
        m_log.debug(" " + attribID);
      }
    }
    X509 userCert = new X509(certReq, rootCert, rootKey, serialNumberObj, this.validDays);
    // the certificate becomes valid one day back
    Date certStartDate = new Date((new Date()).getTime() - (24 * 60 * 60 * 1000));
    m_log.debug("Certificate Start Date: " + certStartDate.toString());
    userCert.setNotBeforeDate(certStartDate);
    // Copies the extensions requested in genCertRequest onto the certificate. These are basic
    // constraints, key usage, subject key ID and, if present, the alternative name.
    X509ExtensionSet extSet = certReq.getExtensions();
    if (extSet != null)
    {
      userCert.setExtensions(extSet);
    }
    // Prepare a PKCS#12 file
    // //////////////////////////
    PrivateKeyPKCS8 privatekey = new PrivateKeyPKCS8(this.privatePasswd, new
      ByteArrayInputStream(this.userKeyDER));
    // Order matters. createPKCS12 takes element 0 as the end certificate for the friendly name and
    // local key ID, with the root last.
    Vector certSet = new Vector();
    certSet.addElement(userCert);
    certSet.addElement(rootCert);
 
    this.pkcs12Wallet = createPKCS12(privatekey.getKey(), certSet, baisKey);
    baisKey.close();
  }
	
  /**
   * createPKCS12 creates and returns the PKCS#12 content
   *
   * @param key the private key.
   * @param certificateChain the certificate chain, beginning from the
   * end certificate and ending at the root CA.
   * @param output not used.
   */
  public byte[] createPKCS12(PrivateKey key,
			    Vector certificateChain,
			    InputStream output) throws IOException
  {
    // Returned as null if writing the PKCS#12 fails, because that exception is printed, not
    // thrown.
    byte[] returnPKCS12=null;

    PKCS12 p12 = new PKCS12();

    // The same password that encrypts the user private key.
    p12.setPassword(privatePasswd);

    byte[] keyID = null;
    String friendlyName = null;

    if(certificateChain.size() > 0) {
      // Uses the common name of the end certificate, or the full subject when there is no CN.
      friendlyName = createFriendlyName((X509)certificateChain.elementAt(0));
    }
    if(certificateChain != null && certificateChain.size() > 0) {
      try {
	// If the digest fails, keyID stays null and neither bag gets a local key ID.
	keyID = createLocalKeyID(certificateChain);
      } catch(Exception e) {
      }
    }
 
    /*
     * create the safe containing the private key.
     */
    createKeyAuthSafe(p12, key, friendlyName, keyID);

    /*
     * create the save containing the certificates.
     */
    createCertSafe(certificateChain, p12, mode, keyID, friendlyName);

    /*
     * now, output the p12.
     */
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      p12.output(os);
      returnPKCS12 = os.toByteArray();
      os.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return returnPKCS12;
  }

  /**
   * createKeyAuthSafe creates a bag for the private key, and put it
   * into a safe.  The safe is then added into the PKCS12 object p12.
   *
   * @param p12 the PKCS12 to store the private key.
   * @param pkey the private key.
   * @param keyID the local key id, may be null.
   */
  void createKeyAuthSafe(PKCS12 p12, PrivateKey pkey,
			 String friendlyName,
			 byte[] keyID) {

    // The key bag and the end certificate bag carry the same keyID and friendly name, which pairs
    // the key with its certificate.
    PKCS12Safe safe = new PKCS12Safe(p12, mode);

    PKCS12Bag bag = new PKCS12KeyBag(safe, pkey);
   
    if(keyID != null)
      bag.setLocalKeyID(keyID);
    if(friendlyName != null)
      bag.setFriendlyName(friendlyName);

    safe.addBag(bag);

    p12.addAuthSafe(safe);
  }

  byte[] createLocalKeyID(Vector certs)  throws AlgorithmIdentifierException {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance(AlgID.sha_1);
    } catch (Exception e) {
    }
    // SHA-1 over the DER encoding of element 0, the end certificate, giving a 20-byte ID.
    return md.computeDigest(((X509)certs.elementAt(0)).getEncoded());
  }

  /**
   * Returns the CN value if present, otherwise the whole subject name.
   */
  String  createFriendlyName(X509 cert) {
    ASN1Object name = 
      cert.getSubject().getAttributeValue(PKIX.id_at_commonName);
    if(name != null) {
      return name.toString();
    } else {
      return cert.getSubject().toString();
    }
  }

  /**
   * createCertSafe(certs creates a sequence of bags for the
   * certificates inside the certs and associate them with the PKCS12
   * objext p12 given.
   *
   * @param certs a vector of X509.
   * @param p12 the PKCS12 object to associate the bags created.
   */
  public void createCertSafe(Vector certs, PKCS12 p12, int mode,
			      byte[] keyID, String friendlyName) {

    // A null or empty vector adds no certificate safe.
    if(certs != null && certs.size() > 0) {
      PKCS12Safe safe = new PKCS12Safe(p12, mode);

      //create a bags for all certificates other than
      //the first end certs but including the root CA.
      for(int i=certs.size()-1; i > 0; i--) {
	// Adds the chain from the root (last element) down to index 1. For [user, root] only the root
	// is added here.
	PKCS12Bag bag = 
	  new PKCS12CertBag(safe, (X509)certs.elementAt(i));
	safe.addBag(bag);
      }

      //create a bag for the end certificates
      X509 cert = (X509)certs.elementAt(0);
      PKCS12Bag bag = new PKCS12CertBag(safe, cert);

      if(keyID != null)
	bag.setLocalKeyID(keyID);
      if(friendlyName != null)
	bag.setFriendlyName(friendlyName);

      // The end certificate is added last and is the only certificate bag with the key ID and
      // friendly name.
      safe.addBag(bag);

      p12.addAuthSafe(safe);
    }
  }


  // print all attributes
  public void printAttributes()
  {
    m_log.info("printAttributes:");
    m_log.info("country=" + this.country);
    m_log.info("state=" + this.state);
    m_log.info("org=" + this.org);
    m_log.info("unit=" +this.unit);
    m_log.info("cn=" + this.cn);
    m_log.info("email=" + this.email);
  }

  
  // turn on/off debug?
  public void setDebug(boolean flag)
  {
    this.isDebug = flag;
  }

  // debug message
  public void debug(String str)
  {
    m_log.info("PhaosWallet: " + str);
  }
}
