// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.crypto;

/**
 * Names an algorithm; each constant carries the JDK algorithm name it stands for.
 */
public class AlgID {
    public static final AlgID rsaEncryption = new AlgID("RSA");
    public static final AlgID dsa = new AlgID("DSA");
    public static final AlgID sha_1 = new AlgID("SHA-1");

    final String jcaName;

    private AlgID(String jcaName) {
        this.jcaName = jcaName;
    }
}
