// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.ASN1;

/**
 * An object identifier; toString() gives the dotted form, e.g. "2.5.4.3".
 */
public class ASN1ObjectID {
    private final String id;

    public ASN1ObjectID(String dotted) {
        this.id = dotted;
    }

    public boolean equals(Object o) {
        return o instanceof ASN1ObjectID && ((ASN1ObjectID) o).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
