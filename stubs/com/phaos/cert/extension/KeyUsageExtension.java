// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert.extension;

import com.phaos.cert.X509Extension;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * The key usage extension. The bits are X.509 KeyUsage bit numbers: 0 digitalSignature,
 * 1 nonRepudiation, 2 keyEncipherment, 3 dataEncipherment, 4 keyAgreement, 5 keyCertSign,
 * 6 cRLSign, 7 encipherOnly, 8 decipherOnly.
 */
public class KeyUsageExtension extends X509Extension {
    public KeyUsageExtension(int[] bits, boolean critical) {
        super(Extension.keyUsage, critical, new KeyUsage(mask(bits)));
    }

    // Bouncy Castle's mask holds bit n of the BIT STRING at 1 << (7 - n) for the first byte and
    // at 1 << (15 - (n - 8)) for the second.
    private static int mask(int[] bits) {
        int mask = 0;
        for (int bit : bits) {
            mask |= bit < 8 ? 1 << (7 - bit) : 1 << (15 - (bit - 8));
        }
        return mask;
    }
}
