// Stand-in for an enterprise SCEP server (the agent enrols Wi-Fi/VPN certificates at one): jscep's own
// server side (org.jscep.server.ScepServlet) in a Jetty servlet container on 127.0.0.1. It makes its
// own CA at start; GetCACert hands out that CA, PKIOperation signs the device's CSR with it (subject
// and key of the CSR, a year's validity) and keeps every issued certificate for callers to read.
package com.belrorel.stubserver;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

public class ScepServerStub {
    private final Server jetty = new Server();
    private final ServerConnector connector = new ServerConnector(jetty);
    private final Servlet servlet = new Servlet();

    public ScepServerStub() throws Exception {
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/scep/*");
        jetty.setHandler(context);
    }

    public ScepServerStub start() throws Exception {
        jetty.start();
        return this;
    }

    public void stop() throws Exception {
        jetty.stop();
    }

    /** The enrolment URL the agent's settings name, e.g. "http://127.0.0.1:40123/scep/pkiclient.exe". */
    public String getUrl() {
        return "http://127.0.0.1:" + connector.getLocalPort() + "/scep/pkiclient.exe";
    }

    public X509Certificate getCaCertificate() {
        return servlet.ca;
    }

    public List<X509Certificate> issued() {
        synchronized (servlet.issued) {
            return new ArrayList<>(servlet.issued);
        }
    }

    static class Servlet extends ScepServlet {
        final KeyPair caKey;
        final X509Certificate ca;
        final List<X509Certificate> issued = new ArrayList<>();
        final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

        Servlet() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            caKey = generator.generateKeyPair();
            X500Name name = new X500Name("CN=SCEP stand-in CA");
            ca = sign(name, name, caKey.getPublic().getEncoded(), true);
        }

        X509Certificate sign(X500Name issuer, X500Name subject, byte[] publicKeyInfo, boolean isCa) throws Exception {
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()),
                    new Date(now - 60_000L), new Date(now + 365L * 86400_000L), subject,
                    org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(publicKeyInfo));
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
        }

        @Override
        protected Set<Capability> doCapabilities(String identifier) {
            return EnumSet.of(Capability.POST_PKI_OPERATION, Capability.SHA_256, Capability.AES);
        }

        @Override
        protected List<X509Certificate> doGetCaCertificate(String identifier) {
            return Collections.singletonList(ca);
        }

        @Override
        protected List<X509Certificate> getNextCaCertificate(String identifier) {
            return Collections.emptyList();
        }

        @Override
        protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serialNumber) {
            synchronized (issued) {
                for (X509Certificate cert : issued)
                    if (cert.getSerialNumber().equals(serialNumber)) return Collections.singletonList(cert);
            }
            return Collections.emptyList();
        }

        @Override
        protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject, TransactionId transId) {
            synchronized (issued) {
                for (X509Certificate cert : issued)
                    if (new X500Name(cert.getSubjectX500Principal().getName()).equals(subject)) return Collections.singletonList(cert);
            }
            return Collections.emptyList();
        }

        @Override
        protected X509CRL doGetCrl(X500Name issuer, BigInteger serialNumber) {
            return null;
        }

        @Override
        protected List<X509Certificate> doEnrol(PKCS10CertificationRequest csr, X509Certificate sender, TransactionId transId) throws Exception {
            X509Certificate cert = sign(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), csr.getSubject(),
                    csr.getSubjectPublicKeyInfo().getEncoded(), false);
            synchronized (issued) {
                issued.add(cert);
            }
            return Collections.singletonList(cert);
        }

        @Override
        protected PrivateKey getRecipientKey() {
            return caKey.getPrivate();
        }

        @Override
        protected X509Certificate getRecipient() {
            return ca;
        }

        @Override
        protected PrivateKey getSignerKey() {
            return caKey.getPrivate();
        }

        @Override
        protected X509Certificate getSigner() {
            return ca;
        }

        @Override
        protected X509Certificate[] getSignerCertificateChain() {
            return new X509Certificate[]{ca};
        }
    }
}
