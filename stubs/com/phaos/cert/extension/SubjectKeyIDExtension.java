// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert.extension;

import com.phaos.cert.X509Extension;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * The subject key identifier extension (not critical).
 */
public class SubjectKeyIDExtension extends X509Extension {
    public SubjectKeyIDExtension(byte[] keyID) {
        super(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyID));
    }
}
