/*
 * Converts between certificates, private keys and their PEM or DER forms using the JDK
 * CertificateFactory and the Bouncy Castle PEM parser and writer. Writing puts one certificate and
 * an optional key into a PEM string; loading reads every PEM block and sorts the certificates and
 * the first private key into a map keyed by name.
 */
package com.android.bthsrv.utils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * PEM / DER conversions for certificates and private keys.
 */
public class PemUtil {

    /**
     * All X.509 certificates in the buffer (DER, concatenated DER or PEM).
     */
    public static List<Certificate> getCertificates(byte[] data) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Copies into a new ArrayList so the caller gets a list it can change.
        return new ArrayList<>(factory.generateCertificates(new ByteArrayInputStream(data)));
    }

    public static String getOnlyCertPemString(Certificate cert) throws Exception {
        // A null key makes getPemString write only the certificate block.
        return getPemString(cert, null);
    }

    /**
     * The certificate and, when given, the private key as PEM blocks.
     */
    public static String getPemString(Certificate cert, PrivateKey privateKey) throws Exception {
        StringWriter out = new StringWriter();
        // Closing the writer at the end of this block flushes it into the StringWriter, so
        // toString must come after the block.
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(cert);
            if (privateKey != null) {
                writer.writeObject(privateKey);
            }
        }
        return out.toString();
    }

    /**
     * Parses PEM text into "certificates" (List of Certificate, in order) and "private_key"
     * (the first private key), each only when present.
     */
    public static HashMap<String, Object> loadHasMapFromPemString(String pem) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        List<Certificate> certificates = new ArrayList<>();
        JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object object;
            // readObject returns null once the text has no more PEM objects.
            while ((object = parser.readObject()) != null) {
                if (object instanceof X509CertificateHolder) {
                    certificates.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) object));
                } else if (object instanceof PEMKeyPair && !result.containsKey("private_key")) {
                    result.put("private_key", keyConverter.getKeyPair((PEMKeyPair) object).getPrivate());
                } else if (object instanceof PrivateKeyInfo && !result.containsKey("private_key")) {
                    result.put("private_key", keyConverter.getPrivateKey((PrivateKeyInfo) object));
                }
            }
        }
        // With no certificates the key is left out, so empty input gives an empty map and callers
        // must check for each key.
        if (!certificates.isEmpty()) {
            result.put("certificates", certificates);
        }
        return result;
    }
}
