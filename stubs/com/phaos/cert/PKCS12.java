// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * A PKCS#12 file. Every safe is written encrypted under the password (PBES2: PBKDF2 with
 * HMAC-SHA256, AES-256-CBC), and the whole is protected by an HMAC-SHA256 MAC.
 */
public class PKCS12 {
    // With the JDK's own providers these builders fail on PBES2 with AES and on the SHA-256 MAC,
    // so Bouncy Castle's provider is used (without installing it).
    private static final Provider BC = new BouncyCastleProvider();

    private String password;
    private final List<PKCS12Safe> safes = new ArrayList<>();

    public PKCS12() {
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void addAuthSafe(PKCS12Safe safe) {
        safes.add(safe);
    }

    /** Writes the PKCS#12 PFX as DER. */
    public void output(OutputStream out)
            throws IOException, OperatorCreationException, PKCSException {
        char[] pwd = password.toCharArray();
        PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
        for (PKCS12Safe safe : safes) {
            PKCS12SafeBag[] bags = new PKCS12SafeBag[safe.bags.size()];
            for (int i = 0; i < bags.length; i++) {
                bags[i] = safe.bags.get(i).build(pwd);
            }
            pfx.addEncryptedData(encryptor(pwd), bags);
        }
        JcePKCS12MacCalculatorBuilder mac =
            new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256).setProvider(BC);
        out.write(pfx.build(mac, pwd).getEncoded(ASN1Encoding.DER));
    }

    static OutputEncryptor encryptor(char[] pwd) throws OperatorCreationException {
        return new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
            .setProvider(BC)
            .setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256,
                DERNull.INSTANCE))
            .build(pwd);
    }
}
