// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.crypto;

/**
 * A private key. getEncoded() gives its unencrypted PKCS#8 DER encoding.
 */
public class PrivateKey {
    final java.security.PrivateKey key;

    PrivateKey(java.security.PrivateKey key) {
        this.key = key;
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
