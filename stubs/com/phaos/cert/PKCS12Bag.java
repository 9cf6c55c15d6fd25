// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import java.io.IOException;

import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;

/**
 * A bag of a PKCS#12 safe, with its optional local key ID and friendly name attributes.
 */
public abstract class PKCS12Bag {
    private byte[] localKeyID;
    private String friendlyName;

    PKCS12Bag() {
    }

    public void setLocalKeyID(byte[] id) {
        localKeyID = id;
    }

    public void setFriendlyName(String name) {
        friendlyName = name;
    }

    /** Starts the bag's content; password is the PKCS#12 password. */
    abstract PKCS12SafeBagBuilder content(char[] password)
        throws IOException, OperatorCreationException;

    PKCS12SafeBag build(char[] password) throws IOException, OperatorCreationException {
        PKCS12SafeBagBuilder builder = content(password);
        if (friendlyName != null) {
            builder.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute,
                new DERBMPString(friendlyName));
        }
        if (localKeyID != null) {
            builder.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute,
                new DEROctetString(localKeyID));
        }
        return builder.build();
    }
}
