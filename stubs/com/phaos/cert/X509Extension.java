// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

/**
 * One certificate extension: its type, criticality and DER value. The classes in
 * com.phaos.cert.extension build particular ones.
 */
public class X509Extension {
    final Extension extension;

    protected X509Extension(ASN1ObjectIdentifier type, boolean critical, ASN1Encodable value) {
        try {
            this.extension = Extension.create(type, critical, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    X509Extension(Extension extension) {
        this.extension = extension;
    }
}
