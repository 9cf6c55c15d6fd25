// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;

/**
 * A certificate bag holding an X.509 certificate.
 */
public class PKCS12CertBag extends PKCS12Bag {
    private final X509 cert;

    // The bag is added to safe by the caller (PKCS12Safe.addBag).
    public PKCS12CertBag(PKCS12Safe safe, X509 cert) {
        this.cert = cert;
    }

    PKCS12SafeBagBuilder content(char[] password) throws IOException {
        return new PKCS12SafeBagBuilder(Certificate.getInstance(cert.getEncoded()));
    }
}
