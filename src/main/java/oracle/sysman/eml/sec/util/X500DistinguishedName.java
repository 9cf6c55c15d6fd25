package oracle.sysman.eml.sec.util;

import com.phaos.ASN1.ASN1String;
import com.phaos.cert.X500Name;

// Builds a certificate name from a DN string such as "CN=host, O=Org, C=US".
public class X500DistinguishedName implements SecConstants
{
  /**
   * The keys PhaosWallet.setDN takes, parallel to RootCert.pkix_type and RootCert.asn1_type.
   * Domain Component is not one of them.
   */
  private static final String[] keys = { null, "C", "ST", "L", "O", "OU", "CN", "MAIL" };

  /**
   * The string names the most specific component first, as Java prints a name, while X500Name
   * takes the most general first, so the pairs are added from the end. Unknown keys and pairs
   * without a value are left out.
   */
  public static X500Name getX500Name(String dn)
  {
    X500Name name = new X500Name();
    String[] pairs = dn.split(",");
    for (int i = pairs.length - 1; i >= 0; i--)
    {
      int eq = pairs[i].indexOf('=');
      if (eq < 0)
        continue;
      String key = pairs[i].substring(0, eq).trim();
      String val = pairs[i].substring(eq + 1).trim();
      for (int j = 0; j < keys.length; j++)
      {
        if (key.equalsIgnoreCase(keys[j]) && val.length() > 0)
          name.addComponent(RootCert.pkix_type[j], new ASN1String(val, RootCert.asn1_type[j]));
      }
    }
    return name;
  }
}
