// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * Generates key pairs with the JDK's generator for the algorithm.
 */
public class KeyPairGenerator {
    private final java.security.KeyPairGenerator generator;

    private KeyPairGenerator(java.security.KeyPairGenerator generator) {
        this.generator = generator;
    }

    public static KeyPairGenerator getInstance(AlgID alg) throws AlgorithmIdentifierException {
        try {
            return new KeyPairGenerator(java.security.KeyPairGenerator.getInstance(alg.jcaName));
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmIdentifierException("no key pair generator for " + alg.jcaName);
        }
    }

    /** bits is the key size (the RSA modulus length). */
    public void initialize(int bits, RandomBitsSource random) {
        generator.initialize(bits, random.random);
    }

    public KeyPair generateKeyPair() {
        return new KeyPair(generator.generateKeyPair());
    }
}
