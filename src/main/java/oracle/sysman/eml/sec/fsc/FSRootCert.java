/*
 * Reads the root certificate stored as b64certificate.txt under the rootKeyDir system property.
 * Depending on the first command-line argument, it checks that the certificate exists, prints or
 * saves it as PEM text, or creates a new root key and certificate. main builds one instance, whose
 * constructor refuses to run when the emConsoleMode property names any mode other than STANDALONE,
 * and then maps the chosen option to a process exit status. getRootCertB64 and isRootCAStored both
 * go through getRepRootCert to getRepRootCertByFilesystem, and turn its exceptions into null or
 * false. genRootCert hands the key directory and password to RootCert.
 */
package oracle.sysman.eml.sec.fsc;

import com.phaos.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Properties;

import oracle.sysman.eml.sec.emd.CheckURLAvailability;
import oracle.sysman.eml.sec.util.RootCert;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

public class FSRootCert implements SecConstants 
{
	private Properties m_repProp     = null; 	
	//Initialize logging
	public static final Category m_log = Category.getInstance("sec.FSRootCert");	


	/**
	 * An unset emConsoleMode is accepted as standalone, and the case-insensitive comparison lets
	 * "standalone" pass too. Any other value throws, which ends main before it sets any status.
	 */
	public FSRootCert() throws Exception 
	{
		String emConsoleMode = System.getProperty("emConsoleMode");
		
	       if (emConsoleMode != null) {
	    	   if (!emConsoleMode.equalsIgnoreCase("STANDALONE"))
	    	       throw new Exception("FSRootCert " + emConsoleMode + " Mode");
	    	   else
	      	       m_log.debug("FSRootCert StandAlone Mode");
	       }        
	}	

	/**
	 * Wraps the certificate's encoded bytes in PEM armour: the BEGIN line, the Base64 body from
	 * Utils.toBase64, then the END line and a newline. Returns null when no certificate is found
	 * or reading fails, a missing rootKeyDir property included, so callers test for null instead
	 * of catching.
	 */
	public String getRootCertB64()
	{
	   String rootCertB64 = null;	
	   
	   try {
		   byte[] rootCert   = this.getRepRootCert();
		   
		   if (rootCert != null) {
			   String  base64 = Utils.toBase64(rootCert,true);
			       
			   rootCertB64 =  "-----BEGIN CERTIFICATE-----"
								+ "\n"
								+ base64
								+ "-----END CERTIFICATE-----"
								+ "\n";
		   }
	   }
	   catch(Exception ex) {
		  rootCertB64 = null;
	   }	
	   
	   return rootCertB64;
	}
		
	/**
	 * True only when a certificate was actually read. Any exception, such as an unset rootKeyDir,
	 * counts as not stored, so -checkRootKey exits with 1 instead of failing.
	 */
	private boolean isRootCAStored()
	{
       boolean         rootCAStored = false;	
       
       try {
          byte[]  rootCert = getRepRootCert();
          
          if (rootCert != null) {
        	  rootCAStored = true;
          }
       }
       catch(Exception ex) {
    	  rootCAStored = false;
       }
       
	   return rootCAStored;
	}

	/**
	 * Reads the whole file into one array sized from File.length. The loop repeats because a
	 * single read may return fewer bytes than asked for, and it stops at end of stream when read
	 * returns -1. If the stream ends before the array is full, the shortfall throws IOException.
	 */
	private static byte[] getBytesFromFile(File file) throws IOException 
	{
	    InputStream is = new FileInputStream(file);
	    
	    // Get the size of the file
	    long length = file.length();
	    
	    // Create the byte array to hold the data
	    byte[] bytes = new byte[(int)length];
	    
	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    while ((offset < bytes.length)
	           && ((numRead = is.read(bytes, offset, bytes.length-offset)) >= 0)) {
	        offset += numRead;
	    }
	    
	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) {
	        throw new IOException("Overflow! "+file.getName());
	    }
	    
	    // Close the input stream and return bytes
	    is.close();
	    return bytes;
	}
	
	
	/**
	 * Joins rootKeyDir and the platform separator, so /keys on a system using / gives
	 * /keys/b64certificate.txt. Returns the encoded form of the first certificate in that file, or
	 * null if the list is empty; an unset rootKeyDir throws.
	 */
	private byte[] getRepRootCertByFilesystem() throws Exception
	{
		byte[] rootCert = null;		
		String rootKeyDir   = System.getProperty("rootKeyDir");
		
		if (rootKeyDir != null) {
			String separator    = (String) System.getProperties().get("file.separator");   
			String b64rootPath  = rootKeyDir + separator + "b64certificate.txt";
			File b64CertFile = new File(rootKeyDir + separator + "b64certificate.txt");
			
			m_log.debug("FSRootCert Reading from file " + b64CertFile.getAbsolutePath());
						
			Certificate[]  certs = CheckURLAvailability.getCertificateList(b64rootPath);
			
			if (certs.length > 0)
			  rootCert = certs[0].getEncoded();		
			
		}
		else
		    throw new Exception("missing property: rootKeyDir");
		
		return rootCert;
	}	
	
	private byte[] getRepRootCert() throws Exception
	{
		byte[] rootCert  = null;

		rootCert = this.getRepRootCertByFilesystem();
			
	    return rootCert;		
	}
	
	/**
	 * Returns 0 when RootCert.getKeyAndCertificate completes and 2 when it throws. The error is
	 * logged, not rethrown, so main can exit with that code.
	 */
	private int genRootCert(String dir, String pwd) throws Exception
	{
		    int    ret       = 2;
		    
			try {
			   RootCert    root = new RootCert();
			   root.getKeyAndCertificate(pwd,dir);
			   
			   ret      = 0;
			}
			catch(Exception ex) {
				m_log.error(ex.toString());
				ret      = 2;			
			}
		    
		    return ret;
	}
	
	/**
	 * The exit status starts at 1, so any option that does not succeed, and a missing or unknown
	 * option, ends with 1. -generateCert instead ends with 0 or 2 from genRootCert.
	 */
	public static void main(String[] args) throws Exception
	{
	      String rootCertB64 = null;
	      String filePath    = null;
	      FSRootCert rootCert = null;
	      int     status = 1;

	      SecUtil.initLogging();
	      
	      rootCert = new FSRootCert();

	      if (rootCert  == null)
	         return;

	      String dir = null;
	      String rootKeyPassword = null;		

	      if (args.length > 0) {

	         // Read once before dispatch for every option, -generateCert included; a failure only
	         // leaves it null.
	         rootCertB64 = rootCert.getRootCertB64();

	         if (args[0].equalsIgnoreCase("-checkRootKey")) {
	            if (rootCert.isRootCAStored())
	               status = 0;
	         }
	         else if (args[0].equalsIgnoreCase("-displayCert")) {
	            if (rootCertB64 != null) {
	               System.out.print(rootCertB64);
	               status = 0;
	            }
	         }
	         else if (args[0].equalsIgnoreCase("-saveCert") && args.length > 1) {
	            filePath = args[1];
	            if (rootCertB64 != null) {
	               // -saveCert without a path falls through to the unknown-option branch. The PEM
	               // text is written in the platform default charset and replaces any existing
	               // file, and finally closes the stream even if write throws.
	               FileOutputStream file_data = new FileOutputStream(new File(filePath));
	               try {
	                  file_data.write(rootCertB64.getBytes());
	               } finally {
	                  file_data.close();
	               }
	               status = 0;
	            } 
	         }
	         else if (args.length > 0 && args[0].equalsIgnoreCase("-generateCert") ) {

	        	 // -dir and -pwd each take the following argument as their value. Other arguments,
	        	 // and a -dir or -pwd with nothing after it, are skipped.
	        	 for (int i=1;i < args.length;i++){
	        		 if (args[i] != null && args[i].equalsIgnoreCase("-dir") && i + 1 < args.length) {
	                     i++; dir = args[i];
	                 }else  if (args[i] != null && args[i].equalsIgnoreCase("-pwd") && i + 1 < args.length) {
	                     i++; rootKeyPassword = args[i];
	                 } 
	             }
	        	 
	        	 // Without -pwd, an MD5 string of a generated seed becomes the root key password.
	        	 // main prints it: the key file opens only with it.
	        	 if (rootKeyPassword == null){
	        	   rootKeyPassword =  SecUtil.getMD5Str(Verifier.generateSeedStr());
	        	   System.out.println(rootKeyPassword);
	        	 }
	        	 
	        	 // dir stays null when no -dir value was given, and is passed on as it is.
	        	 status = rootCert.genRootCert(dir,rootKeyPassword);
	         } else {
	            m_log.info("FSRootCert:: Missing arguments \n");
	        }
	      }
	      else
	         m_log.info("FSRootCert:: Missing arguments \n");

	      System.exit(status);
	   } // Main
}
