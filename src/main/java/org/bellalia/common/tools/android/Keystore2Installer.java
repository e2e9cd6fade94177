package org.bellalia.common.tools.android;

import android.content.Context;
import android.security.keystore2.AndroidKeyStoreLoadStoreParameter;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs a client key pair straight into keystore2 (API 35+), which needs system privileges.
 * Wi-Fi keys go to the Wi-Fi namespace, VPN keys to this (system) app's own namespace.
 */
public class Keystore2Installer {
    static Logger log = LoggerFactory.getLogger(Keystore2Installer.class);

    // keystore2 namespace of the Wi-Fi service (KeyProperties.NAMESPACE_WIFI).
    static final int NAMESPACE_WIFI = 102;
    // The calling app's own namespace (KeyProperties.NAMESPACE_APPLICATION).
    static final int NAMESPACE_APPLICATION = -1;

    public static void installWifiKeyPair(Context context, byte[] privateKey, byte[] userCert, byte[] caCert, String alias) throws Exception {
        install(NAMESPACE_WIFI, privateKey, userCert, caCert, alias);
    }

    public static void installVpnKeyPair(Context context, byte[] privateKey, byte[] userCert, byte[] caCert, String alias) throws Exception {
        install(NAMESPACE_APPLICATION, privateKey, userCert, caCert, alias);
    }

    /**
     * privateKey is PKCS#8 (RSA or EC); the certificates are X.509, DER or PEM. The chain stored
     * with the key is the user certificate followed by the CA certificate, when there is one.
     */
    private static void install(int namespace, byte[] privateKey, byte[] userCert, byte[] caCert, String alias) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        ArrayList<Certificate> chain = new ArrayList<>();
        chain.add(certificateFactory.generateCertificate(new ByteArrayInputStream(userCert)));
        if (caCert != null && caCert.length > 0)
            chain.add(certificateFactory.generateCertificate(new ByteArrayInputStream(caCert)));

        String algorithm = chain.get(0).getPublicKey().getAlgorithm();
        PrivateKey key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(privateKey));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        if (namespace == NAMESPACE_APPLICATION)
            keyStore.load(null);
        else
            keyStore.load(new AndroidKeyStoreLoadStoreParameter(namespace));
        keyStore.setKeyEntry(alias, key, null, chain.toArray(new Certificate[0]));
        log.debug("installed key pair " + alias + " in keystore2 namespace " + namespace);
    }
}
