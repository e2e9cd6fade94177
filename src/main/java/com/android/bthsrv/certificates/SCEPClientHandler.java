package com.android.bthsrv.certificates;

import android.util.Pair;

import com.android.bthsrv.ConfigManager;

import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jscep.client.Client;
import org.jscep.client.DefaultCallbackHandler;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.transaction.TransactionId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCEPClientHandler implements ICertificateClientManager
{
    static Logger log = LoggerFactory.getLogger(SCEPClientHandler.class);
    private static final int MAX_POLL_COUNT = 10;
    private static final int POLL_INTERVAL_MS = 5000;
    private int pollCount = 0;
    private String  enrollUrl;
    private X500Name dn;
    private String 	 csrPassword;
    private GeneralNames sanNames;
    private Client scepClient;

    public SCEPClientHandler(String enrollUrl){
        this.enrollUrl = enrollUrl;
    }

    public SCEPClientHandler(String enrollUrl, X500Name dn){
        this.enrollUrl = enrollUrl;
        this.dn = dn;
    }

    public SCEPClientHandler(String enrollUrl, X500Name dn, String csrPassword, GeneralNames sanNames){
        this(enrollUrl, dn, csrPassword);
        this.sanNames = sanNames;
    }

    public SCEPClientHandler(String enrollUrl, X500Name dn, String csrPassword){
        this(enrollUrl, dn);
        this.csrPassword = csrPassword;
    }
    @Override
    public Pair <List<Certificate>, PrivateKey> enrollAndGetCertificate() throws Exception {
        try{
            URL url = new URL(enrollUrl);
            scepClient = new Client(url, new DefaultCallbackHandler(new CertificateVerifier()
            {
                @Override
                public boolean verify(X509Certificate x509Certificate) {
                    try {
                        x509Certificate.checkValidity();
                    } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                        return false;
                    }
                    return true;
                }
            }));
            boolean useRSA = ConfigManager.get().getBoolean("useRSA", true);
            KeyPairGenerator gen;
            if (useRSA){
                gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(2048);
            }
            else{
                gen = KeyPairGenerator.getInstance("EC");
                gen.initialize(new ECGenParameterSpec("secp256r1"));
            }
            KeyPair keys = gen.generateKeyPair();
            PrivateKey priv = keys.getPrivate();
            PublicKey pub = keys.getPublic();
            JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(dn,pub);
            if (sanNames!=null){
                final ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
                extensionsGenerator.addExtension(Extension.subjectAlternativeName, false, sanNames);
                final Extensions extensions = extensionsGenerator.generate();
                builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
            }
            if (StringUtils.isNotEmpty(csrPassword)){
                DERPrintableString radius_passwd_str  = new DERPrintableString(csrPassword);
                builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, radius_passwd_str);
            }
            ContentSigner signer = new JcaContentSignerBuilder("SHA256with" + (useRSA ? "RSA" : "ECDSA")).build(priv);
            PKCS10CertificationRequest csr = builder.build(signer);
            X509Certificate cert = createIdentityCertificate(priv, pub, useRSA);
            log.debug("start enroll to SCEP server");
            EnrollmentResponse response = scepClient.enrol(cert, priv, csr);
            if (response != null) {
                if (response.isSuccess()) {
                    List <Certificate> certs = extractCertificatesFromCertStore(response.getCertStore());
                    return new Pair<>(certs, priv);
                } else if (response.isFailure()) {
                    log.error("failed enrollment, reason: " + response.getFailInfo());
                    throw new Exception(String.format("Failed enrollment, reason: %s", response.getFailInfo()));
                } else if (response.isPending()) {
                    List <Certificate> certs = pollSCEPServer(response.getTransactionId(), priv, dn, cert);
                    return new Pair<>(certs, priv);
                }
            }
            return null;
        }catch (Exception e){
            log.error("Failed enroll to get certificate: " + e);
            throw new Exception (String.format("Failed enrollment, reason %s", e));
        }
    }

    /**
     * The CA certificates the SCEP server hands out (GetCACert), nothing enrolled.
     */
    public List<Certificate> getCaCertificates() throws Exception {
        scepClient = new Client(new URL(enrollUrl), new DefaultCallbackHandler(x509Certificate -> {
            try {
                x509Certificate.checkValidity();
                return true;
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                return false;
            }
        }));
        return extractCertificatesFromCertStore(scepClient.getCaCertificate());
    }

    private BigInteger getSerial() throws Exception
    {
        String serial  = String.valueOf(Math.abs(new SecureRandom().nextLong()));
        BigInteger serialNumber = new BigInteger(serial);
        return serialNumber;
    }

    private X509Certificate createIdentityCertificate(PrivateKey privKey, PublicKey pubKey, boolean useRSA) throws Exception {
        X500Name issuerName = new X500Name(this.dn.toString());
        ContentSigner cs = new JcaContentSignerBuilder("SHA256with" + (useRSA ? "RSA" : "ECDSA")).build(privKey);
        JcaX509v3CertificateBuilder v3CertGen =new JcaX509v3CertificateBuilder(issuerName, getSerial(),
                new Date(System.currentTimeMillis()),
                new Date( System.currentTimeMillis()+ 1471228928L ),
                issuerName, pubKey);
        X509CertificateHolder certificateHolder = v3CertGen.build(cs);
        X509Certificate x509cert = new JcaX509CertificateConverter().getCertificate(certificateHolder );
        return x509cert;
    }

    private List<Certificate> extractCertificatesFromCertStore(CertStore certStore) throws Exception {
        List <Certificate> certificateList = new ArrayList<>();
        try {
            certificateList.addAll(certStore.getCertificates(null));
        } catch (Exception e) {
            log.error("failed extract certs, reason: " + e);
            throw new Exception("failed extract certificates");
        }
        return certificateList;
    }

    private List<Certificate> pollSCEPServer(TransactionId transactionId,
                                        PrivateKey privKey,
                                        X500Name subject,
                                        X509Certificate identity) throws Exception {

        pollCount = 0;
        final CountDownLatch pollCountDownLatch = new CountDownLatch(1);
        final Timer timer = new Timer();
        final List <Certificate> certificateList = new ArrayList<>();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (pollCount >= MAX_POLL_COUNT) {
                        log.debug("Maximum poll attempts reached. Enrollment request may still be pending.");
                        timer.cancel();
                        pollCountDownLatch.countDown();
                        return;
                    }

                    EnrollmentResponse response = scepClient.poll(identity, privKey,
                            new X500Principal(subject.toString()), transactionId);
                    if (!response.isPending()) {
                        if (response.isSuccess()) {
                            log.debug("success polling");
                            CertStore certStore = response.getCertStore();
                            List <Certificate>certs = extractCertificatesFromCertStore(certStore);
                            certificateList.addAll(certs);
                            timer.cancel();
                            pollCountDownLatch.countDown();
                        }
                        if (response.isFailure()) {
                            log.error("failed polling " + response.getFailInfo());
                            throw new Exception("failed pooling " + response.getFailInfo());
                        }
                    } else {
                        log.debug("continue to poll");
                    }
                } catch (Exception e) {
                    log.error("failed polling " + e);
                    timer.cancel();
                    pollCountDownLatch.countDown();
                }
                pollCount++;
            }
        }, 0, POLL_INTERVAL_MS);

        try {
            pollCountDownLatch.await();
        } catch (InterruptedException e) {
            log.error("Error polling = " + e);
            timer.cancel();
            Thread.currentThread().interrupt();
            throw e;
        }
        if (certificateList.isEmpty()) {
            throw new Exception("failed polling, no certificate received");
        }
        return certificateList;
    }
}
