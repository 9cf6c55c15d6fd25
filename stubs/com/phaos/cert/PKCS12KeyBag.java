// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import com.phaos.crypto.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;

/**
 * A shrouded key bag: the private key encrypted under the PKCS#12 password.
 */
public class PKCS12KeyBag extends PKCS12Bag {
    private final PrivateKey key;

    // The bag is added to safe by the caller (PKCS12Safe.addBag).
    public PKCS12KeyBag(PKCS12Safe safe, PrivateKey key) {
        this.key = key;
    }

    PKCS12SafeBagBuilder content(char[] password) throws OperatorCreationException {
        return new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(key.getEncoded()),
            PKCS12.encryptor(password));
    }
}
