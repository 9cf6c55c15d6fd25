// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import com.phaos.ASN1.ASN1Object;
import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.ASN1.ASN1String;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * A distinguished name: a sequence of RDNs, most general first (the first added is the first RDN
 * of the DER sequence).
 */
public class X500Name {
    private final List<RDN> rdns = new ArrayList<>();

    public X500Name() {
    }

    X500Name(org.bouncycastle.asn1.x500.X500Name name) {
        rdns.addAll(Arrays.asList(name.getRDNs()));
    }

    /** Appends one RDN holding type = value, the value encoded with its string tag. */
    public void addComponent(ASN1ObjectID type, ASN1String value) {
        rdns.add(new RDN(new ASN1ObjectIdentifier(type.toString()), encode(value)));
    }

    /** The value of the first attribute of this type, or null when there is none. */
    public ASN1Object getAttributeValue(ASN1ObjectID type) {
        for (RDN rdn : rdns) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                if (atv.getType().getId().equals(type.toString())) {
                    return decode(atv.getValue());
                }
            }
        }
        return null;
    }

    /** The name as Java prints it, most specific first, e.g. "CN=host, O=Org, C=US". */
    public String toString() {
        try {
            return new X500Principal(toBC().getEncoded()).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    org.bouncycastle.asn1.x500.X500Name toBC() {
        return new org.bouncycastle.asn1.x500.X500Name(rdns.toArray(new RDN[0]));
    }

    private static ASN1Encodable encode(ASN1String value) {
        String text = value.toString();
        switch (value.getTag()) {
        case 19:
            return new DERPrintableString(text);
        case 20:
            return new DERT61String(text);
        case 22:
            return new DERIA5String(text);
        default:
            throw new IllegalArgumentException("unsupported string tag " + value.getTag());
        }
    }

    private static ASN1String decode(ASN1Encodable value) {
        try {
            int tag = value.toASN1Primitive().getEncoded()[0] & 0x1f;
            String text = value instanceof org.bouncycastle.asn1.ASN1String
                ? ((org.bouncycastle.asn1.ASN1String) value).getString()
                : IETFUtils.valueToString(value);
            return new ASN1String(text, tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
