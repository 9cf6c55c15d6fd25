package oracle.sysman.util.crypt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import oracle.sysman.eml.sec.util.SecUtil;

/**
 * Seeds, agent keys and the reversible obfuscation of stored secrets. A cypher is one hex token:
 * four check bytes from the value's MD5, then the value's UTF-8 bytes masked with a stream that
 * those check bytes draw.
 */
public class Verifier
{
   private static final SecureRandom m_random = new SecureRandom();

   // a positive decimal number of at most 19 digits, usable as a certificate serial
   public static String generateSeedStr()
   {
      return new BigInteger(63, m_random).add(BigInteger.ONE).toString();
   }

   public static String generateAgtKey(String seed, String initResponse, String md5Pwd)
      throws Exception
   {
      return SecUtil.getMD5Str(seed + ":" + initResponse + ":" + md5Pwd);
   }

   public static String cypher(String decyphered) throws Exception
   {
      byte[] plain = decyphered.getBytes("UTF-8");
      byte[] out = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(plain), 4 + plain.length);
      mask(plain, out, 4, out);
      return HexFormat.of().formatHex(out);
   }

   // throws when the value is not hex, or its check bytes don't match what it unmasks to
   public static String decypher(String cyphered) throws Exception
   {
      byte[] in = HexFormat.of().parseHex(cyphered);
      if (in.length < 4)
         throw new Exception("decypher: not a cypher");
      byte[] plain = new byte[in.length - 4];
      mask(Arrays.copyOfRange(in, 4, in.length), plain, 0, in);
      byte[] check = MessageDigest.getInstance("MD5").digest(plain);
      if (!Arrays.equals(check, 0, 4, in, 0, 4))
         throw new Exception("decypher: not a cypher");
      return new String(plain, "UTF-8");
   }

   // xors src into dst from offset off with MD5(check bytes, block number) blocks
   private static void mask(byte[] src, byte[] dst, int off, byte[] check) throws Exception
   {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] block = null;
      for (int i = 0; i < src.length; i++)
      {
         if (i % 16 == 0)
         {
            md.update(check, 0, 4);
            md.update((byte) (i / 16));
            block = md.digest();
         }
         dst[off + i] = (byte) (src[i] ^ block[i % 16]);
      }
   }
}
