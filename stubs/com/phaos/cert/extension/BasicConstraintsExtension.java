// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert.extension;

import com.phaos.cert.X509Extension;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;

/**
 * The basic constraints extension: whether the subject is a CA.
 */
public class BasicConstraintsExtension extends X509Extension {
    public BasicConstraintsExtension(boolean isCA, boolean critical) {
        super(Extension.basicConstraints, critical, new BasicConstraints(isCA));
    }
}
