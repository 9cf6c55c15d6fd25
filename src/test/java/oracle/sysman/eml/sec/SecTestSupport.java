package oracle.sysman.eml.sec;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import oracle.sysman.eml.sec.util.RootCert;

// Runs the tools' mains in child JVMs on the test classpath, and makes a CA for the tests.
public class SecTestSupport
{
   public static final String[] ESM = { "-Desm.DC=example", "-Desm.COUNTRY=US", "-Desm.STATE=CA",
      "-Desm.LOC=Redwood", "-Desm.ORG=Org", "-Desm.ORGUNIT=Sec", "-Desm.HOSTNAME=ca.example",
      "-Desm.EMAIL=ca@example.com" };

   public static class Result
   {
      public int status;
      public String out;
      public String err;

      public String toString()
      {
         return "status " + status + ", stdout [" + out + "], stderr [" + err + "]";
      }
   }

   // props are -D options; stdin may be null
   public static Result run(String[] props, String stdin, String cls, String... args) throws Exception
   {
      List<String> cmd = new ArrayList<String>();
      cmd.add(System.getProperty("java.home") + "/bin/java");
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.addAll(Arrays.asList(props));
      cmd.add(cls);
      cmd.addAll(Arrays.asList(args));
      File errFile = File.createTempFile("child", ".err");
      Process p = new ProcessBuilder(cmd).redirectError(errFile).start();
      if (stdin != null)
         p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
      p.getOutputStream().close();
      Result r = new Result();
      try (InputStream in = p.getInputStream())
      {
         r.out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      r.status = p.waitFor();
      r.err = Files.readString(errFile.toPath());
      errFile.delete();
      return r;
   }

   // a CA in dir, made the way the console makes it; returns [certificate DER, key encoding]
   public static Vector makeCa(File dir, String pwd) throws Exception
   {
      for (String p : ESM)
      {
         int eq = p.indexOf('=');
         System.setProperty(p.substring(2, eq), p.substring(eq + 1));
      }
      dir.mkdirs();
      return new RootCert().getKeyAndCertificate(pwd, dir.getPath());
   }
}
