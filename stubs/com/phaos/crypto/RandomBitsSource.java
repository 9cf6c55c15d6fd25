// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.crypto;

import java.security.SecureRandom;

/**
 * A source of random bits, backed by the JDK's SecureRandom.
 */
public class RandomBitsSource {
    private static final RandomBitsSource DEFAULT = new RandomBitsSource(new SecureRandom());

    final SecureRandom random;

    private RandomBitsSource(SecureRandom random) {
        this.random = random;
    }

    public static RandomBitsSource getDefault() {
        return DEFAULT;
    }
}
