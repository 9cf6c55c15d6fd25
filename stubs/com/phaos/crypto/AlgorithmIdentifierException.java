// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.crypto;

/**
 * Thrown when an algorithm is not available for the requested use.
 */
public class AlgorithmIdentifierException extends Exception {
    private static final long serialVersionUID = 1L;

    public AlgorithmIdentifierException(String message) {
        super(message);
    }
}
