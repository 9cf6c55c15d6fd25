// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.ASN1;

/**
 * A character string together with its universal ASN.1 tag (19 PrintableString, 20 T61String,
 * 22 IA5String).
 */
public class ASN1String extends ASN1Object {
    private final String value;
    private final int tag;

    public ASN1String(String value, int tag) {
        this.value = value;
        this.tag = tag;
    }

    /** The universal tag number the value is encoded with. */
    public int getTag() {
        return tag;
    }

    public String toString() {
        return value;
    }
}
