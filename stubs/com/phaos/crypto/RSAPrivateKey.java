// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An RSA private key read from its unencrypted PKCS#8 DER encoding.
 */
public class RSAPrivateKey extends PrivateKey {
    public RSAPrivateKey(byte[] pkcs8) throws GeneralSecurityException {
        super(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
    }
}
