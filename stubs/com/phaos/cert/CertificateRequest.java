// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.crypto.KeyPair;
import com.phaos.crypto.PrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

/**
 * A PKCS#10 certificate request. One built from a key pair is signed by sign(), or by output()
 * when it has changed since it was last signed. One parsed from DER keeps its encoding.
 */
public class CertificateRequest {
    final X500Name subject;
    final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final List<Attribute> attributes = new ArrayList<>();
    // The signed DER encoding; null when the request has changed since signing.
    private byte[] encoded;

    public CertificateRequest(X500Name subject, KeyPair keyPair) {
        this.subject = subject;
        this.publicKey = keyPair.getPublic();
        this.privateKey = keyPair.getPrivate();
    }

    /** Reads one DER request from in. */
    public CertificateRequest(InputStream in) throws IOException {
        this(CertificationRequest.getInstance(new ASN1InputStream(in).readObject()));
    }

    public CertificateRequest(byte[] der) throws IOException {
        this(CertificationRequest.getInstance(der));
    }

    private CertificateRequest(CertificationRequest request) throws IOException {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(request);
        subject = new X500Name(req.getSubject());
        publicKey = new JcaPEMKeyConverter().getPublicKey(req.getSubjectPublicKeyInfo());
        attributes.addAll(Arrays.asList(req.getAttributes()));
        privateKey = null;
        encoded = req.getEncoded();
    }

    /** Adds an attribute whose value is the extension set, e.g. PKIX.extensionRequest. */
    public void addAttribute(ASN1ObjectID type, X509ExtensionSet value) {
        attributes.add(new Attribute(new ASN1ObjectIdentifier(type.toString()),
            new DERSet(value.toBC())));
        encoded = null;
    }

    /** Signs the request with the key pair's private key and SHA-256. */
    public void sign() {
        if (privateKey == null) {
            throw new IllegalStateException("no private key to sign with");
        }
        try {
            PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(
                subject.toBC(), SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
            for (Attribute attr : attributes) {
                builder.addAttribute(attr.getAttrType(), attr.getAttributeValues());
            }
            encoded = builder.build(X509.signer(privateKey)).getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (OperatorCreationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the DER encoding, signing first if the request has changed. */
    public void output(OutputStream out) throws IOException {
        if (encoded == null) {
            sign();
        }
        out.write(encoded);
    }

    public AttributeSet getAttributes() {
        List<ASN1ObjectID> types = new ArrayList<>();
        for (Attribute attr : attributes) {
            types.add(new ASN1ObjectID(attr.getAttrType().getId()));
        }
        return new AttributeSet(types);
    }

    /** The extensions of the extensionRequest attribute, or null when there is none. */
    public X509ExtensionSet getExtensions() {
        for (Attribute attr : attributes) {
            if (attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                Extensions exts = Extensions.getInstance(attr.getAttrValues().getObjectAt(0));
                X509ExtensionSet set = new X509ExtensionSet();
                for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
                    set.addExtension(new X509Extension(exts.getExtension(oid)));
                }
                return set;
            }
        }
        return null;
    }
}
