// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * Computes message digests with the JDK's digest for the algorithm.
 */
public class MessageDigest {
    private final java.security.MessageDigest digest;

    private MessageDigest(java.security.MessageDigest digest) {
        this.digest = digest;
    }

    public static MessageDigest getInstance(AlgID alg) throws AlgorithmIdentifierException {
        try {
            return new MessageDigest(java.security.MessageDigest.getInstance(alg.jcaName));
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmIdentifierException("no message digest for " + alg.jcaName);
        }
    }

    public byte[] computeDigest(byte[] data) {
        return digest.digest(data);
    }
}
