// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import com.phaos.crypto.PrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A version 3 X.509 certificate. One built from fields is signed by sign(), or by getEncoded()
 * and output() when a field has changed since it was last signed. One parsed from DER keeps its
 * encoding and has no key to sign with.
 */
public class X509 {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private X500Name subject;
    private PublicKey publicKey;
    private X500Name issuer;
    private PrivateKey issuerKey;
    private BigInteger serial;
    private Date notBefore;
    private Date notAfter;
    private final Map<ASN1ObjectIdentifier, X509Extension> extensions = new LinkedHashMap<>();
    // The signed DER encoding; null when the fields have changed since signing.
    private byte[] encoded;

    public X509(X500Name subject, PublicKey publicKey, X500Name issuer, PrivateKey issuerKey,
            BigInteger serial, Date notBefore, Date notAfter) {
        this.subject = subject;
        this.publicKey = publicKey;
        this.issuer = issuer;
        this.issuerKey = issuerKey;
        this.serial = serial;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    /**
     * A certificate for the request's subject and public key, issued by caCert's subject, valid
     * from now for validDays days. The request's extensions are not copied.
     */
    public X509(CertificateRequest request, X509 caCert, PrivateKey caKey, BigInteger serial,
            int validDays) {
        this(request.subject, request.publicKey, caCert.getSubject(), caKey, serial, new Date(),
            new Date(System.currentTimeMillis() + validDays * DAY));
    }

    /** Reads one DER certificate from in. */
    public X509(InputStream in) throws IOException {
        this(Certificate.getInstance(new ASN1InputStream(in).readObject()));
    }

    public X509(byte[] der) throws IOException {
        this(Certificate.getInstance(der));
    }

    private X509(Certificate cert) throws IOException {
        X509CertificateHolder holder = new X509CertificateHolder(cert);
        subject = new X500Name(holder.getSubject());
        publicKey = new JcaPEMKeyConverter().getPublicKey(holder.getSubjectPublicKeyInfo());
        issuer = new X500Name(holder.getIssuer());
        serial = holder.getSerialNumber();
        notBefore = holder.getNotBefore();
        notAfter = holder.getNotAfter();
        Extensions exts = holder.getExtensions();
        if (exts != null) {
            for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
                extensions.put(oid, new X509Extension(exts.getExtension(oid)));
            }
        }
        encoded = holder.getEncoded();
    }

    /** Adds ext, replacing an extension of the same type. */
    public void addExtension(X509Extension ext) {
        extensions.put(ext.extension.getExtnId(), ext);
        encoded = null;
    }

    /** Replaces all extensions with those of set. */
    public void setExtensions(X509ExtensionSet set) {
        extensions.clear();
        extensions.putAll(set.extensions);
        encoded = null;
    }

    public void setNotBeforeDate(Date date) {
        notBefore = date;
        encoded = null;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public X500Name getSubject() {
        return subject;
    }

    /** Signs the certificate as its fields stand, with the issuer key and SHA-256. */
    public void sign() {
        if (issuerKey == null) {
            throw new IllegalStateException("no issuer key to sign with");
        }
        try {
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer.toBC(), serial,
                notBefore, notAfter, subject.toBC(),
                SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
            for (X509Extension ext : extensions.values()) {
                builder.addExtension(ext.extension);
            }
            encoded = builder.build(signer(issuerKey)).getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (OperatorCreationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A SHA-256 signer with key; CertificateRequest signs with it too. */
    static ContentSigner signer(PrivateKey key) throws IOException, OperatorCreationException {
        java.security.PrivateKey jdkKey = new JcaPEMKeyConverter()
            .getPrivateKey(PrivateKeyInfo.getInstance(key.getEncoded()));
        return new JcaContentSignerBuilder("SHA256with" + jdkKey.getAlgorithm()).build(jdkKey);
    }

    /** The DER encoding, signing first if a field has changed. */
    public byte[] getEncoded() {
        if (encoded == null) {
            sign();
        }
        return encoded.clone();
    }

    /** Writes the DER encoding, signing first if a field has changed. */
    public void output(OutputStream out) throws IOException {
        out.write(getEncoded());
    }
}
