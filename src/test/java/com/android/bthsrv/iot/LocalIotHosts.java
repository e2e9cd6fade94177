package com.android.bthsrv.iot;

import com.belrorel.stubserver.IotCredentialsStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The IoT hosts on this machine for a test: a CA, server and device certificates made here;
 * Debian's mosquitto as the IoT Core broker (MQTT over TLS WebSockets, plus a plain listener the
 * test publishes on) on free ports; the IoT credentials stand-in on 127.0.0.1:443 (the CRT client
 * always calls 443). {@link #iotConfig()} is what a registration answer hands the agent.
 */
class LocalIotHosts implements AutoCloseable {
    final File dir = Files.createTempDirectory("iot").toFile();
    final KeyPair caKey = rsa(), serverKey = rsa(), deviceKey = rsa();
    final X509Certificate ca = cert("test-ca", caKey, caKey, null, true);
    final X509Certificate server = cert("localhost", serverKey, caKey, ca, false);
    final X509Certificate device = cert("device", deviceKey, caKey, ca, false);
    final int wssPort = freePort(), plainPort = freePort();
    final Process broker;
    final IotCredentialsStub credentials;

    LocalIotHosts() throws Exception {
        write("ca.pem", pem(ca));
        write("server.pem", pem(server));
        write("server.key", pem(serverKey.getPrivate()));
        write("mosquitto.conf", "user root\nlistener " + plainPort + " 127.0.0.1\nallow_anonymous true\n"
                // the WebSockets listener takes an interface name: "lo" keeps it on loopback
                + "listener " + wssPort + " lo\nprotocol websockets\ncafile " + dir + "/ca.pem\n"
                + "certfile " + dir + "/server.pem\nkeyfile " + dir + "/server.key\n");
        String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(mosquitto, "-c", dir + "/mosquitto.conf")
                .redirectErrorStream(true).redirectOutput(new File(dir, "mosquitto.log")).start();
        for (int i = 0; i < 100 && !(listening(plainPort) && listening(wssPort)); i++) Thread.sleep(100);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", serverKey.getPrivate(), new char[0], new X509Certificate[]{server, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        credentials = new IotCredentialsStub(443, tls).start();
    }

    /** The iotConfig entry of a registration answer, under the pref names the agent reads. */
    Map<String, Object> iotConfig() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("use_iot", true);
        config.put("iot_endpoint", "127.0.0.1");
        config.put("iot_port", String.valueOf(wssPort));
        config.put("iot_region", "us-east-1");
        config.put("iot_credentials_endpoint", "127.0.0.1");
        config.put("iot_role_alias", "agent-role");
        config.put("iot_root_ca", pem(ca));
        config.put("iot_cert", pem(device));
        config.put("iot_private_key", pem(deviceKey.getPrivate()));
        return config;
    }

    /** MQTT 3.1.1 CONNECT and a retained QoS 0 PUBLISH on the plain listener. */
    void publishRetained(String topic, String message) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", plainPort)) {
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream connect = new ByteArrayOutputStream();
            connect.write(new byte[]{0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 30, 0, 4, 't', 'e', 's', 't'});
            packet(out, 0x10, connect.toByteArray());
            ByteArrayOutputStream publish = new ByteArrayOutputStream();
            byte[] t = topic.getBytes(StandardCharsets.UTF_8);
            publish.write(t.length >> 8);
            publish.write(t.length);
            publish.write(t);
            publish.write(message.getBytes(StandardCharsets.UTF_8));
            packet(out, 0x31, publish.toByteArray());
            packet(out, 0xE0, new byte[0]);
            socket.getInputStream().read(new byte[4]); // CONNACK
        }
    }

    @Override
    public void close() {
        credentials.stop();
        broker.destroy();
    }

    private static void packet(OutputStream out, int type, byte[] body) throws Exception {
        out.write(type);
        int length = body.length;
        do {
            int digit = length % 128;
            length /= 128;
            out.write(length > 0 ? digit | 0x80 : digit);
        } while (length > 0);
        out.write(body);
        out.flush();
    }

    private void write(String name, String content) throws Exception {
        Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate cert(String cn, KeyPair subject, KeyPair issuerKey, X509Certificate issuer, boolean isCa) {
        try {
            long now = System.currentTimeMillis();
            X500Name name = new X500Name("CN=" + cn);
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    issuer == null ? name : new X500Name(issuer.getSubjectX500Principal().getName()),
                    BigInteger.valueOf(now).add(BigInteger.valueOf(cn.hashCode() & 0xffff)),
                    new Date(now - 3600_000L), new Date(now + 86400_000L), name, subject.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
            if (cn.equals("localhost"))
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                        new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
            PrivateKey signer = issuerKey.getPrivate();
            return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }
}
