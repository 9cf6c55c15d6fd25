// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import com.phaos.ASN1.ASN1ObjectID;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The attributes of a certificate request; only their types are exposed.
 */
public class AttributeSet {
    private final List<ASN1ObjectID> types;

    AttributeSet(List<ASN1ObjectID> types) {
        this.types = types;
    }

    /** The attribute types, as ASN1ObjectID. */
    public Enumeration<ASN1ObjectID> types() {
        return Collections.enumeration(types);
    }
}
