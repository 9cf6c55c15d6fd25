// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * A set of extensions, at most one of each type (a later one replaces an earlier one).
 */
public class X509ExtensionSet {
    final Map<ASN1ObjectIdentifier, X509Extension> extensions = new LinkedHashMap<>();

    public X509ExtensionSet() {
    }

    public void addExtension(X509Extension ext) {
        extensions.put(ext.extension.getExtnId(), ext);
    }

    Extensions toBC() {
        Extension[] list = new Extension[extensions.size()];
        int i = 0;
        for (X509Extension ext : extensions.values()) {
            list[i++] = ext.extension;
        }
        return new Extensions(list);
    }
}
