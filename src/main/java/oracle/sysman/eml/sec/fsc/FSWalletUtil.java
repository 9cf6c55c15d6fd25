/*
 * Creates certificates and PKCS#12 wallets through PhaosWallet, from a command line whose first
 * argument picks -gencert or -generateWallet. For -generateWallet, createUserWallet takes a
 * three-slot CA array from getCA, puts the root password or directory into slot 1 when one is
 * given, and passes it to createLocalWallet. createLocalWallet then configures a PhaosWallet and
 * writes ewallet.p12 into the wallet directory. -gencert instead calls
 * createCertificateByFilesystem with the rootKeyDir system property. The static isDebug flag comes
 * from the debug system property or setDebug, is shared by all instances, and controls extra
 * logging and each wallet's own debug setting.
 */
package oracle.sysman.eml.sec.fsc;

import oracle.sysman.eml.sec.util.PhaosWallet;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

public class FSWalletUtil implements SecConstants
{
   public static boolean  isDebug             = false;
   /**
    * This field is public and not final, so code elsewhere can change the validity that every
    * later createUserWallet call uses.
    */
   public static int      CERT_VALIDITY_DAYS  = 3650;  // ~ 10 yrs.
   public static final Category m_log = Category.getInstance("sec.FSWalletUtil");   
	   
   public  void setDebug(boolean isDebug)
   {
	   FSWalletUtil.isDebug = isDebug;
   }

   /**
    * rootCertLoc becomes the caLoc handed to createWallet. When rootPwdOrDir is non-null it
    * replaces the empty string that getCA puts in slot 1, so -rootPwd /keys gives {null, "/keys",
    * null}. getCA runs before the entry log, so a non-standalone emConsoleMode throws first.
    */
   public void createUserWallet(String dn,
                                 String walletPasswd,
                                 String userWalletDest,
                                 String rootCertLoc,
                                 String rootPwdOrDir) throws Exception
   {
      int           validityDays = CERT_VALIDITY_DAYS;
      Object[]      ca = null;

      ca = getCA();
      m_log.info("createUserWallet : Entry");

      if ( isDebug )
      {
    	  // Both passwords are masked as *** in the log; only the DN and the locations are written
    	  // out.
    	  m_log.debug(
    			  "createUserWallet : Params DN = [" + 
                         dn + "], walletPwd = [" + 
                         "***" + "], walletLoc = [" + 
                         userWalletDest + "], caLoc = [" + 
                         rootCertLoc + "], rootKeyPwd = [" +
                         "***" + "]");
      }
      if ((ca == null) || (ca.length != 3))
      {
    	 throw new Exception("createUserWallet: failed to get CA");
      }

      
      if (rootPwdOrDir != null) {
    	  ca[1] = rootPwdOrDir;
      }
      
      setDebug(isDebug);
      createLocalWallet(dn, userWalletDest, walletPasswd,
                         validityDays, ca, rootCertLoc);
   }

   /**
    * Throws when emConsoleMode is set to anything but STANDALONE, in any case. Otherwise it
    * returns a fresh array {null, "", null}, so slot 1 is an empty string rather than null unless
    * the caller replaces it.
    */
   private Object[] getCA() throws Exception
   {
      Object[]    ca     = null;
      String emConsoleMode = System.getProperty("emConsoleMode");
      
      m_log.info("getCA: Entry");

      if (emConsoleMode != null) {
  	       if (!emConsoleMode.equalsIgnoreCase("STANDALONE")) 	          
  	          throw new Exception("FSWalletUtil Error: " + emConsoleMode + " Mode");
  	       else 
   	          m_log.debug("FSWalletUtil StandAlone Mode");  	          
      }        	
      
      if ( isDebug )
      {
    	  m_log.debug("getCA: emConsoleMode = " + emConsoleMode);
      }
      
      try 
      {
         ca = new Object[3];
         ca[0] = null;
         ca[1] = "";
         ca[2] = null;
      }
      catch(Exception e) 
      {
    	 e.printStackTrace();
    	 throw e;
      }
      return ca;
   }

   /**
    * Any failure from PhaosWallet is rethrown as a plain Exception that carries only the
    * original's toString text, so callers see that text and not the original exception type.
    */
   public void createCertificateByFilesystem(String dn, 
                                      String passwd, 
                                      String rootKeyDir,
                                      String outputfile) throws Exception
   {
	  PhaosWallet  wallet = null;
	  try {
	     wallet = new PhaosWallet();
	     wallet.setDebug(isDebug);
	     wallet.createCertificate(dn, 
	    		                  passwd, 
	    		                  rootKeyDir,
                                  outputfile);
      }
      catch(Exception e) {
         throw (new Exception(e.toString()));
      }	   
   }

   /**
    * Applies the DN, password and validity to a new PhaosWallet before createWallet, and only then
    * writes the PKCS#12 file. The file path is walletDir plus the platform separator plus
    * ewallet.p12, for example /wallets/agent/ewallet.p12. Exceptions pass through unchanged.
    */
   public void createLocalWallet(String dn,
                                 String walletDir,
                                 String passwd,
                                 int    validDays,
                                 Object[] ca,
                                 String caLoc) throws Exception
   {
      String        dest = null;
      PhaosWallet   wallet ;

      try
      {
    	  m_log.info("createLocalWallet : Entry");
    	  
    	  if ( isDebug )
          {
        	  m_log.debug(
        			  "creatLocalWallet : Params DN = [" +  
                              dn + "], walletPwd = [" + 
                              "***" + "], walletLoc = [" + 
                              walletDir + "], caLoc = [" + 
                              caLoc + "], validity = [" +
                              validDays + "]");
          }
         wallet = new PhaosWallet();
         
         wallet.setDebug(isDebug);
         wallet.setDN(dn);
         wallet.setWalletPassword(passwd);
         wallet.setValidDays(validDays);
         wallet.printAttributes();
         wallet.createWallet(ca,caLoc);
         String separator = (String) System.getProperties().get("file.separator");        
         dest = walletDir + separator + "ewallet.p12";
         wallet.createPKCS12File(dest);
         }
         catch(Exception e)
         {
            throw e;
         }
   }

  	public static void main(String[] args) throws Exception
  	{
  		String        passwd       = null;
  		String        caLoc        = null;
  		String        outputFile   = null; 
  		String        caPasswd     = null;
  		String        passedDn     = null;

  		SecUtil.initLogging();
  		String s=(String) System.getProperties().get("debug");
        
  		// Setting the debug system property to true, in any case, turns on debug logging before
  		// any wallet work begins.
  		if( s != null &&  s.equalsIgnoreCase("true")) {
  		    isDebug = true;
  		}
  		
  		if ( args == null )
  		{
  	           m_log.info("FSWalletUtil: missing args");
  	           System.exit(1);
  		}
  		
  		FSWalletUtil  walletUtil = new FSWalletUtil();
  		
  		if ( args.length > 1 && args[0].equalsIgnoreCase("-gencert"))
  		{
  			// With any argument count other than four, the DN, password and output path stay null
  			// and are passed on as null. rootKeyDir must still be set, or this branch throws.
  			if ( args.length == 4) 
  			{
  			  passedDn   = args[1];
  	          passwd     = args[2];
  	          caLoc      = args[3];
  			}

  	        String rootKeyDir = System.getProperty("rootKeyDir");
  	                
  	        if (rootKeyDir == null)
  	 		    throw new Exception("missing property: rootKeyDir");      
  	        
  	        walletUtil.createCertificateByFilesystem(passedDn, passwd, rootKeyDir,caLoc);
  		}
  		else if( args.length > 0 && args[0].equalsIgnoreCase("-generateWallet"))
  		{
  			  // Each recognised flag consumes the next argument as its value, and unrecognised
  			  // arguments are skipped one at a time.
  			  for (int i=1;i < args.length;i++){
  				  if (args[i] != null && args[i].equalsIgnoreCase("-dn") ) {
  					 i++; passedDn = args[i];
  				  }else if (args[i] != null && args[i].equalsIgnoreCase("-walletPwd") ) {
  					 i++; passwd = Verifier.decypher(args[i]);
  				  }else if (args[i] != null && args[i].equalsIgnoreCase("-walletLoc") ) {
  					 i++; outputFile = args[i];
  				  } else if (args[i] != null && args[i].equalsIgnoreCase("-rootLoc") ) {
  					 i++; caLoc = args[i];
  				  } else if (args[i] != null && args[i].equalsIgnoreCase("-rootPwd") ) {
  					 i++; if(args[i] == ""){ caPasswd = null;} else { caPasswd = args[i];}
  				  }
  			 }			
  			 // caPasswd reaches createUserWallet as rootPwdOrDir. When it is left null, slot 1
  			 // keeps the empty string from getCA.
  			 walletUtil.createUserWallet(passedDn, passwd, outputFile,caLoc,caPasswd);
  		}
  		else
 		   throw new Exception("RepWalletUtil:missing arguments");
  	}

   public void debug(String s)
   {
     m_log.debug("FSWalletUtil:: " + s);
   }
}
