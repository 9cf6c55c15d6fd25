package oracle.sysman.eml.sec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import oracle.sysman.eml.sec.SecTestSupport;
import oracle.sysman.eml.sec.SecTestSupport.Result;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObfuscateTest
{
   private static final String OBF = "oracle.sysman.eml.sec.util.Obfuscate";
   /**
    * No -D options for the child JVM.
    */
   private static final String[] NONE = {};

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void cypherThenDecypherGivesTheValueBack() throws Exception
   {
      Result c = SecTestSupport.run(NONE, null, OBF, "-cypher", "s3cret pass");
      assertEquals(c.toString(), 0, c.status);
      String token = c.out.trim();
      // Output is exactly one alphanumeric token and a newline, so a shell can pass it unquoted.
      assertTrue("one shell-safe token: " + c, token.matches("[0-9A-Za-z]+") && c.out.equals(token + "\n"));
      assertFalse(token.contains("s3cret"));

      Result d = SecTestSupport.run(NONE, null, OBF, "-decypher", token);
      assertEquals(d.toString(), 0, d.status);
      assertEquals("s3cret pass\n", d.out);

      // with no value on the command line it is read from standard input
      Result p = SecTestSupport.run(NONE, "s3cret pass\n", OBF, "-cypher");
      assertEquals(p.toString(), 0, p.status);
      assertEquals("s3cret pass", new Obfuscate().decypher(p.out.trim()));
   }

   @Test
   public void storekeyWritesTheCypheredKeyOnlyWithAWalletDest() throws Exception
   {
      File dest = tmp.newFolder("wallet");
      // emdWalletDest names the directory for repoconn.ora; without it the tool exits 1.
      Result r = SecTestSupport.run(new String[] { "-DemdWalletDest=" + dest }, null, OBF, "-storekey", "agentKey1");
      assertEquals(r.toString(), 0, r.status);
      String line = Files.readString(new File(dest, "repoconn.ora").toPath()).trim();
      assertTrue(line, line.startsWith("commKey="));
      assertEquals("agentKey1", new Obfuscate().decypher(line.substring("commKey=".length())));

      Result none = SecTestSupport.run(NONE, null, OBF, "-storekey", "agentKey1");
      assertEquals(none.toString(), 1, none.status);

      // An unknown option exits 2.
      assertEquals(2, SecTestSupport.run(NONE, null, OBF, "-nosuchoption").status);
   }

   @Test
   public void decypherRefusesWhatIsNoCypher() throws Exception
   {
      Obfuscate obfuscate = new Obfuscate();
      String token = obfuscate.cypher("value");
      // Plain text that is not hex, a short hex string, and a real token with its first digit
      // switched between 0 and 1; each must throw.
      String[] bad = { "value", "0a1b", (token.charAt(0) == '0' ? "1" : "0") + token.substring(1) };
      for (String b : bad)
      {
         try
         {
            // Reaching fail means decypher returned, and its result is shown in the message.
            fail(b + " gave " + obfuscate.decypher(b));
         }
         catch (Exception expected)
         {
         }
      }
   }
}
