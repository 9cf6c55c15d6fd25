/*
 * Passes strings through Verifier.cypher and Verifier.decypher, and writes a cyphered key to a
 * file as a single commKey=value line. main picks the action from its first argument and takes the
 * value from the second argument or from a prompt. It prints the result for -cypher and -decypher,
 * then exits with 0 on success, 1 for missing arguments or a missing emdWalletDest property, and 2
 * for an unknown option.
 */
package oracle.sysman.eml.sec.util;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

// Utility class to encrypt/decrypt a string
public class Obfuscate implements SecConstants
{
	//Initialize master logging category	
    public static final Category m_log = Category.getInstance("sec.Obfuscate");	
	
   public String cypher(String decyphered)
      throws Exception
   {
      return Verifier.cypher(decyphered);
   }

   public String decypher(String cyphered)
      throws Exception
   {
      return Verifier.decypher(cyphered);
   }

   // store the obfuscated (cyphered) agent key in the given file
   public static boolean storeObfuscatedKey(String walletDir, String agentKey)
      throws Exception
   {
      // walletDir is used as a file path; main, for example, passes emdWalletDest followed by
      // /repoconn.ora. Any existing content is replaced. A null path throws, so the method either
      // returns true or throws and never returns false.
      PrintWriter     pw  = null;
      boolean         ret = false;

      if (walletDir != null) {
         pw = new PrintWriter(new FileOutputStream(walletDir));
         String  cyphered = Verifier.cypher(agentKey);

         pw.println("commKey" + "=" + cyphered);
         pw.close();
         // PrintWriter does not throw on write errors, so checking checkError after close is how a
         // failed write is detected here.
         if (pw.checkError())
            throw new Exception("storeAgentKey: cannot write " + walletDir);
         ret = true;
      }
      else
      {
         throw new Exception("storeAgentKey: no key store location.");
      }

      return ret;
   }

   public static void main(String[] args) throws Exception
   {
      Obfuscate      obfuscate  = null;
      int            status     = 0;
      String         result     = null;
      String       key          = null;

      SecUtil.initLogging();

      if (args != null && args.length > 0) {
         obfuscate = new Obfuscate();

         // -cypher ==> cypher(passsword)
         // -decypher ==> decypher(string)
         // -storekey  ==> store key in agentwallet dir
         if (args[0].equalsIgnoreCase("-cypher"))
         {
            // Without a second argument the value is read from a prompt through
            // SecUtil.passwdRead; the same applies in the other two branches.
            if (args.length > 1)
               key = args[1];
            else
               key = SecUtil.passwdRead("Enter password");
            result =  obfuscate.cypher(key);
         }
         else if (args[0].equalsIgnoreCase("-decypher"))
         {
            if (args.length > 1)
               key = args[1];
            else
               key = SecUtil.passwdRead("Enter password");

            result = obfuscate.decypher(key);
         }
         else if (args[0].equalsIgnoreCase("-storekey"))
         {
            String emdWalletDest =
               System.getProperty("emdWalletDest");
            if (emdWalletDest != null)
            {
               if (args.length > 1)
                  key = args[1];
               else
                  key = SecUtil.passwdRead("Enter key");

               // The key file always goes to repoconn.ora under emdWalletDest, joined with a
               // forward slash whatever the platform separator is.
               storeObfuscatedKey(emdWalletDest + "/repoconn.ora", key);
            }
            else
            {
               m_log.debug("Obfuscate: missing emdWalletDest");
               status = 1;
            }
         }
         else
         {
            status = 2;
         }
      }
      else
         status = 1; // missing arg

      // Only -cypher and -decypher set result, so -storekey prints nothing.
      if (result != null)
         System.out.println(result);

      System.exit(status);
   }

   public void debug(String s)
   {
     m_log.info("Obfuscate: " + s);
   }
}
