// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.crypto;

import java.security.PublicKey;

/**
 * A public key and its private key.
 */
public class KeyPair {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    KeyPair(java.security.KeyPair pair) {
        this.publicKey = pair.getPublic();
        this.privateKey = new PrivateKey(pair.getPrivate());
    }

    public PrivateKey getPrivate() {
        return privateKey;
    }

    public PublicKey getPublic() {
        return publicKey;
    }
}
