// Stand-in for the HTTPClient package, over java.net: what a TLS handshake learnt of the server.
package HTTPClient;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

// javax.security.cert is what the callers use, though the JDK marks it for removal
@SuppressWarnings({"removal", "deprecation"})
public class SSLSessionInfo {
    private final java.security.cert.X509Certificate[] chain;

    // chain is null when there was no handshake
    SSLSessionInfo(java.security.cert.X509Certificate[] chain) {
        this.chain = chain;
    }

    // the server's chain in the order it was sent; throws when no handshake gave one
    public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        if (chain == null) {
            throw new SSLPeerUnverifiedException("no server certificate chain");
        }
        X509Certificate[] out = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            out[i] = new Cert(chain[i]);
        }
        return out;
    }

    // JDK 17 can no longer build javax.security.cert certificates itself (getInstance fails),
    // so the old type is given here over the java.security.cert one.
    private static class Cert extends X509Certificate {
        private final java.security.cert.X509Certificate cert;

        Cert(java.security.cert.X509Certificate cert) {
            this.cert = cert;
        }

        public byte[] getEncoded() throws CertificateEncodingException {
            try {
                return cert.getEncoded();
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new CertificateEncodingException(e.getMessage());
            }
        }

        public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
                InvalidKeyException, NoSuchProviderException, SignatureException {
            try {
                cert.verify(key);
            } catch (java.security.cert.CertificateException e) {
                throw new CertificateException(e.getMessage());
            }
        }

        public void verify(PublicKey key, String sigProvider) throws CertificateException,
                NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
                SignatureException {
            try {
                cert.verify(key, sigProvider);
            } catch (java.security.cert.CertificateException e) {
                throw new CertificateException(e.getMessage());
            }
        }

        public String toString() {
            return cert.toString();
        }

        public PublicKey getPublicKey() {
            return cert.getPublicKey();
        }

        public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
            checkValidity(new Date());
        }

        public void checkValidity(Date date) throws CertificateExpiredException,
                CertificateNotYetValidException {
            try {
                cert.checkValidity(date);
            } catch (java.security.cert.CertificateExpiredException e) {
                throw new CertificateExpiredException(e.getMessage());
            } catch (java.security.cert.CertificateNotYetValidException e) {
                throw new CertificateNotYetValidException(e.getMessage());
            }
        }

        // this type counts versions from 0 (v1 is 0), java.security.cert from 1
        public int getVersion() {
            return cert.getVersion() - 1;
        }

        public BigInteger getSerialNumber() {
            return cert.getSerialNumber();
        }

        public Principal getIssuerDN() {
            return cert.getIssuerDN();
        }

        public Principal getSubjectDN() {
            return cert.getSubjectDN();
        }

        public Date getNotBefore() {
            return cert.getNotBefore();
        }

        public Date getNotAfter() {
            return cert.getNotAfter();
        }

        public String getSigAlgName() {
            return cert.getSigAlgName();
        }

        public String getSigAlgOID() {
            return cert.getSigAlgOID();
        }

        public byte[] getSigAlgParams() {
            return cert.getSigAlgParams();
        }
    }
}
