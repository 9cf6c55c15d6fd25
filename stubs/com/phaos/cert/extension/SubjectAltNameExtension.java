// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert.extension;

import com.phaos.cert.GeneralName;
import com.phaos.cert.X509Extension;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * The subject alternative name extension holding one name.
 */
public class SubjectAltNameExtension extends X509Extension {
    public SubjectAltNameExtension(GeneralName name, boolean critical) {
        super(Extension.subjectAlternativeName, critical, new GeneralNames(toBC(name)));
    }

    private static org.bouncycastle.asn1.x509.GeneralName toBC(GeneralName name) {
        switch (name.getType()) {
        case RFC822_NAME:
            return new org.bouncycastle.asn1.x509.GeneralName(
                org.bouncycastle.asn1.x509.GeneralName.rfc822Name, name.getName());
        default:
            throw new IllegalArgumentException("unsupported name type " + name.getType());
        }
    }
}
