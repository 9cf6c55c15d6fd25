// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * A private key with the password that protects it in its PKCS#8 EncryptedPrivateKeyInfo form
 * (PBES2: PBKDF2 with HMAC-SHA256, AES-256-CBC).
 */
public class PrivateKeyPKCS8 {
    // With the JDK's own providers these builders fail on PBES2 with AES, so Bouncy Castle's
    // provider is used (without installing it).
    private static final Provider BC = new BouncyCastleProvider();

    private final String password;
    private final PrivateKey key;

    public PrivateKeyPKCS8(String password, PrivateKey key) {
        this.password = password;
        this.key = key;
    }

    /** Reads one DER EncryptedPrivateKeyInfo from in and decrypts it with password. */
    public PrivateKeyPKCS8(String password, InputStream in) throws IOException, PKCSException {
        this.password = password;
        EncryptedPrivateKeyInfo info =
            EncryptedPrivateKeyInfo.getInstance(new ASN1InputStream(in).readObject());
        PrivateKeyInfo plain = new PKCS8EncryptedPrivateKeyInfo(info).decryptPrivateKeyInfo(
            new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC)
                .build(password.toCharArray()));
        this.key = new PrivateKey(new JcaPEMKeyConverter().getPrivateKey(plain));
    }

    /** Writes the key encrypted with the password, as DER. */
    public void output(OutputStream out) throws IOException, OperatorCreationException {
        PrivateKeyInfo plain = PrivateKeyInfo.getInstance(key.getEncoded());
        JcePKCSPBEOutputEncryptorBuilder encryptor =
            new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                .setProvider(BC)
                .setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256,
                    DERNull.INSTANCE));
        out.write(new PKCS8EncryptedPrivateKeyInfoBuilder(plain)
            .build(encryptor.build(password.toCharArray())).getEncoded());
    }

    public PrivateKey getKey() {
        return key;
    }
}
