// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.utils;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Key helpers.
 */
public class CryptoUtils {
    private CryptoUtils() {
    }

    /** SHA-1 of the public key's bits (the subjectPublicKey BIT STRING contents), 20 bytes. */
    public static byte[] generateKeyID(PublicKey key) {
        byte[] bits =
            SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
        try {
            return java.security.MessageDigest.getInstance("SHA-1").digest(bits);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
