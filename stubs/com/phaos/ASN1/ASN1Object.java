// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.ASN1;

/**
 * An ASN.1 value. Only the string form is used here: toString() gives the value.
 */
public abstract class ASN1Object {
}
