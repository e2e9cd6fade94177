/*
 * Keeps a RabbitMQ subscription open on a queue named by the device ID from the manager's config,
 * and hands each delivered message body, as a string, to the manager on its thread executor. init
 * stores the manager and starts a blocking loop on the executor. The loop builds the connection
 * factory and opens a connection, then keeps a channel and consumer in place, waits for a
 * delivery, acknowledges it and dispatches it. While suspended or offline it idles in 3-second
 * steps, and while the connection is down it reconnects with exponential backoff. The connection,
 * channel, consumer, consumer tag and suspended flag are shared by that loop and by callers of
 * stop, suspendConsumer, resumeConsumer and reinitFactory, and those fields are volatile.
 */
package com.belrorel.agent.commons.network;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.LongString;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.tools.NamedRunnable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * base class for listening to PN commands
 * it connects to the Rabbit server and listens on a unique queque (named after the device ID)
 * it's a rather simple class that takes a byte array and translates it to a String, so most of the
 * functionallity happens in ManagerBase
 * it takes only 1 unacknowledged message at a time (basicQos(1))
 * and declares the queue as durable with no auto-delete
 */
public abstract class PNRecieverBase implements ShutdownListener {
    static Logger log = LoggerFactory.getLogger(PNRecieverBase.class);
    /**
     * initAsync holds this lock for the whole life of the main loop, so the loop started by a
     * second init call waits until the first loop exits.
     */
    public final Object initAsyncLockObj = new Object();
    public boolean isVeryVerbose = false;
    /**
     * When true, each delivery is checked with checkIsCurrentUser before it is acknowledged.
     */
    public boolean checkIfInactiveUser = false;
    protected ManagerBase managerBase;
    /**
     * Set by basicConsume in createChannelAndConsumer and read by cancelAndCloseConsumer to cancel
     * the subscription on the server.
     */
    private volatile String consumerTag;
    private volatile Connection connection;
    private volatile Channel channel;
    private volatile QueueingConsumer consumer;
    private ConnectionFactory factory;
    /**
     * Written by suspendConsumer and resumeConsumer from other threads and polled by the main loop
     * at the top of each pass.
     */
    private volatile boolean isSuspended;
    /**
     * Read from the server's cluster_name property on each successful connection; it keeps its
     * previous value if that read fails.
     */
    private String rabbitClusterName;
    /**
     * Reconnect backoff: _interval starts at the minimum, is multiplied by retry_exponent after
     * each wait and capped at the maximum. With the defaults read in _initAsync (2000, 2, 60000)
     * the waits are 2, 4, 8, 16, 32, 60, 60... seconds.
     */
    private long min_inerval = 2000;
    private long _interval = min_inerval;
    private long max_inerval = 1000 * 30;
    private int retry_exponent = 2;

    public String getRabbitClusterName() {
        return rabbitClusterName;
    }

    private void initAsync() {
        synchronized (initAsyncLockObj) {
            _initAsync();
        }
    }

    /**
     * a BLOCKING method!
     * should only be called from a background thread
     */
    private void _initAsync() {
        // Any exception that escapes the loop, including an InterruptedException from a sleep or a
        // failure in initFactory such as a host that fails the allowlist check, lands in the outer
        // catch and ends the loop; nothing here starts it again.
        try {
            // The verbose flag can only be switched on here, never back off.
            if (managerBase.configManagerCommon.getBoolean("rabbit_very_verbose", false))
                isVeryVerbose = true;
            if (isVeryVerbose) log.debug("_initAsync");
            initFactory();
            // The first connection attempt is skipped while suspended or offline; the connection
            // stays null, so the loop's not-open branch connects later.
            if (!checkSuspended() && isNetworkAvailable()) {
                createConnection();// sets rabbitClusterName
            }
            // Retry settings are read after the first connection attempt. The maximum defaults to
            // 60000 here, replacing the field's initial 30000.
            min_inerval = managerBase.configManagerCommon.getInt("push_notification_min_retry_interval", 2000);
            retry_exponent = managerBase.configManagerCommon.getInt("push_notification_exponent", 2);
            max_inerval = managerBase.configManagerCommon.getInt("push_notification_max_retry_interval", 1000 * 60);
            log.debug("starting mq loop");
            while (true) {
                if (isVeryVerbose) log.debug("loop start");
                if (checkSuspended() || !isNetworkAvailable()) {
                    if (isVeryVerbose) log.debug("checkSuspended() || !isNetworkAvailable()");
                    // got suspended while a consumer exists: tear down its subscription
                    if (isSuspended && consumer != null) {
                        log.warn("PNRecieverBase: suspended after consumer creation; cleaning up");
                        cancelAndCloseConsumer();
                    }
                    Thread.sleep(1000 * 3);
                    continue;
                }
                if (isConnectionOpen()) {
                    if (isVeryVerbose) log.debug("isConnectionOpen: true");
                    try {
                        // A null consumer means the previous one was cancelled, dropped or never
                        // built. The old channel is aborted first so it is not left open behind
                        // the new one.
                        if (consumer == null) {
                            try {
                                if (channel != null) {
                                    channel.abort();
                                }
                            } catch (Exception ex) {
                                log.error("", ex);
                            }
                            createChannelAndConsumer();
                            if (consumer == null) {
                                // if createChannelAndConsumer swallowed an IOException,
                                // consumer stays null. sleep briefly and loop again. the top-of-loop
                                // checkSuspended()/isNetworkAvailable() guard will route us to the
                                // cleanup branch if we were concurrently suspended; if not, we retry.
                                if (checkSuspended()) {
                                    log.debug("VDEV-12469: createChannelAndConsumer returned null while suspended; deferring to suspend branch");
                                    continue;
                                }
                                if (isVeryVerbose) log.debug("VDEV-12469: createChannelAndConsumer returned null while not suspended; 100ms backoff");
                                Thread.sleep(100);
                                continue;
                            }
                        }
                        // Reaching this point means a live consumer exists, so the reconnect
                        // backoff starts again from the minimum.
                        _interval = min_inerval;
                        /* the gral main loop, waits for the next push and process*/
                        QueueingConsumer.Delivery delivery = consumer.nextDelivery();// consumer is guaranteed not null from the preceding create-on-null check
                        if (checkIfInactiveUser) {
                            // not the current user: NACK the in-flight message with requeue so it
                            // stays in the queue, then suspend the consumer. the top-of-loop
                            // suspended branch cancels and closes the consumer and keeps it idle.
                            try {
                                if (!checkIsCurrentUser()) {
                                    log.debug("Not current user; sending Nack & suspending consumer!");
                                    // The arguments are multiple=false, so only this delivery is
                                    // rejected, and requeue=true, so the broker keeps it for the
                                    // next consumer.
                                    channel.basicNack(delivery.getEnvelope().getDeliveryTag(), false, true);
                                    suspendConsumer();
                                    // re-loop; top-of-loop checkSuspended() handles idle
                                    continue;
                                }
                            } catch (Exception ex) {
                                log.error("", ex);
                                // fall through and ack normally
                            }
                        }
                        // The ack happens before the message is handled, and handling runs
                        // asynchronously, so the broker drops the message even if the handler
                        // later fails. With prefetch 1, the broker sends the next delivery only
                        // after this ack.
                        channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                        // The bytes are decoded with the platform default charset.
                        String msg = new String(delivery.getBody());
                        log.info("Received " + msg);
                        handleMsg(msg);
                    } catch (Exception e) {
                        // A cancelled consumer or one whose channel shut down is dropped here.
                        // Other errors keep the consumer, and a closed connection is handled by
                        // the not-open branch on the next pass.
                        if (e instanceof ConsumerCancelledException || e instanceof ShutdownSignalException) {
                            consumer = null;
                        }
                        if (e instanceof ShutdownSignalException) {
                            log.debug(e.getMessage());
                        } else {
                            log.error("", e);
                        }
                        // The short pause keeps a persistent error from turning the loop into a
                        // busy spin.
                        Thread.sleep(100);
                    }
                } else {
                    // Any consumer belongs to the dead connection, so it is cleared to force a
                    // fresh channel and consumer after reconnecting.
                    consumer = null;
                    log.debug(String.format(Locale.US, "Connection is not open, waiting %d seconds", _interval));
                    Thread.sleep(_interval);
                    // Example with the defaults: after sleeping 32000 ms the interval becomes
                    // 64000, which the next line caps to 60000.
                    _interval = _interval * retry_exponent;
                    if (_interval > max_inerval) _interval = max_inerval;
                    // On success this also creates the channel and consumer, so the next pass goes
                    // straight to nextDelivery.
                    createConnection();// sets rabbitClusterName
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private boolean isConnectionOpen() {
        return connection != null && connection.isOpen();
    }

    private void handleMsg(String msg) {
        // The handler runs on the executor, so the loop returns to nextDelivery without waiting,
        // and several handlers may run at once.
        managerBase.threadExecutor.execute(new MessageRunname("pn message handler", msg));
    }

    /**
     * try to create a connection and channel from the existing factory
     */
    private void createConnection() {
        /* close the channel so if the connection closes before us we dont get exceptions*/
        try {
            // close and then abort are both attempted; the second call on an already closed
            // channel usually fails with AlreadyClosedException, which is not logged.
            if (channel != null) {
                channel.close();
                channel.abort();
            }
        } catch (Exception e) {
            if (!(e instanceof AlreadyClosedException))
                log.error("", e);
        }

        /* close the connection if it was not closed before by the ShutdownListener*/
        try {
            // The old connection is aborted, then closed if it is still open, and this listener is
            // detached from it so that only the replacement reports to shutdownCompleted.
            if (connection != null) {
                try {
                    connection.abort();
                } catch (Exception e) {
                    log.error("", e);
                }
                try {
                    if (connection.isOpen())
                        connection.close();
                } catch (IOException e) {
                    log.error("", e);
                }
                connection.removeShutdownListener(this);
            }
        } catch (Exception e) {
            log.error("", e);
        }

        /* try to create a new connection */
        try {
            // Uses the field factory from the last successful initFactory call; a factory rebuilt
            // by reinitFactory takes effect here.
            connection = factory.newConnection();// throws SSLException
            connection.addShutdownListener(this);

            try {
                // The server property is cast to the client's LongString type. If it is missing,
                // the resulting exception is logged and onClusterNameFound is not called for this
                // connection.
                rabbitClusterName = ((LongString) connection.getServerProperties().get("cluster_name")).toString();
                log.debug("clusterName = " + rabbitClusterName);
                onClusterNameFound(rabbitClusterName);
            } catch (Exception e) {
                log.error("", e);
            }
            createChannelAndConsumer();
        } catch (SSLException e) {// certificate trust issue
            log.error("", e);
        } catch (ConnectException e) {// network problems on the client side, don't make much noise
            // Client-side connect failures are logged as warnings together with the current
            // network state; the loop's backoff handles the retry.
            boolean netAvailable = isNetworkAvailable();
            String emsg = e.getMessage();
            log.warn("connection failed network available: " + netAvailable + " , will try again later: " + emsg);
            // When the failure names a specific local address on port 443, both the current wait
            // and its cap become one day (1000*60*60*24 = 86,400,000 ms), so retries almost stop.
            if (StringUtils.containsIgnoreCase(emsg, "127.0.1.1 (port 443)")) {
                _interval = 1000 * 60 * 60 * 24;
                max_inerval = 1000 * 60 * 60 * 24;
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void createChannelAndConsumer() {
        try {
            // Creating a channel throws if the connection is null or closed; that ends up in the
            // IOException handler below or escapes to the caller as a runtime exception.
            channel = connection.createChannel();

            String id = managerBase.configManagerCommon.getID();
            try {
                // The queue is declared durable, not exclusive, not auto-deleted, with no extra
                // arguments.
                channel.queueDeclare(id, true, false, false, null);
            } catch (Exception e) {
                // A failed declare closes the channel, so a fresh channel is opened. Pending
                // messages are pulled with auto-ack basicGet and dispatched one by one until the
                // queue is empty, and then the queue is deleted and declared again with the
                // properties above.
                log.error("", e);
                // drain the existing queue, then recreate it
                channel = connection.createChannel();
                GetResponse response;
                while ((response = channel.basicGet(id, true)) != null) {
                    byte[] pushPayload = response.getBody();
                    handleMsg(new String(pushPayload));
                }
                channel.queueDelete(id);
                channel.queueDeclare(id, true, false, false, null);
            }
            consumer = new QueueingConsumer(channel);
            // prefetch 1: rabbit holds the next delivery until the current one is acknowledged
            try {
                channel.basicQos(1);
            } catch (java.io.IOException qosEx) {
                log.error("basicQos(1) failed", qosEx);
            }
            // autoAck is false, so every delivery stays unacknowledged until the loop calls
            // basicAck or basicNack.
            consumerTag = channel.basicConsume(id, false, consumer);
            // if isSuspended flipped true while the consumer was being created,
            // tear the new subscription down right away instead of leaving it on the server.
            if (isSuspended) {
                log.warn("PNRecieverBase: isSuspended became true during init; cancelling new consumer");
                cancelAndCloseConsumer();
            }
        } catch (java.io.IOException ioEx) {
            // clear the consumer so the main loop forces a rebuild.
            log.error("createChannelAndConsumer failed; clearing consumer to force rebuild", ioEx);
            // A null consumer makes the main loop abort this channel and call
            // createChannelAndConsumer again on its next pass.
            consumer = null;
            consumerTag = null;
        }
    }

    /**
     * cancel the active basicConsume() subscription, close the channel, close the
     * connection, and null out all consumer state, so no subscription / channel / connection is left behind.
     */
    private void cancelAndCloseConsumer() {
        log.info("VDEV-12469: cancelAndCloseConsumer entry; tag=" + consumerTag +
                " channelOpen=" + (channel != null && channel.isOpen()) +
                " connectionOpen=" + (connection != null && connection.isOpen()));
        // The tag is copied into a local because other threads can change the volatile field
        // during cleanup.
        String tag = consumerTag;
        if (tag != null) {
            try {
                if (channel != null && channel.isOpen()) {
                    channel.basicCancel(tag);
                }
            } catch (Exception ex) {
                log.error("VDEV-12469: basicCancel during cleanup failed", ex);
            }
        }
        try {
            if (channel != null) channel.close();
        } catch (Exception ex) {
            log.debug("VDEV-12469: channel.close in cleanup: " + ex.getMessage());
        }
        try {
            if (connection != null) connection.close();
        } catch (Exception ex) {
            log.debug("VDEV-12469: connection.close in cleanup: " + ex.getMessage());
        }
        // Clearing the connection too makes isConnectionOpen false, so after a resume the loop
        // reconnects through the backoff branch instead of reusing anything.
        consumer = null;
        consumerTag = null;
        channel = null;
        connection = null;
    }

    /**
     * create a new connection factory with host, credentials, client properties and security context
     */
    public void initFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        // The factory is built in a local and stored in the field only at the end, so a failure
        // part way through leaves the previous factory in use.
        ConnectionFactory factory = new ConnectionFactory();

        String tempMQ = getTempMQ();
        log.debug("tempMQ: " + tempMQ);

        String host = managerBase.configManagerCommon.getString("push_notification_host", "");
        // A non-empty override from getTempMQ wins over the configured host.
        if (StringUtils.isNotEmpty(tempMQ)) host = tempMQ;

        /* Set Host */
        String baseUri = managerBase.configManagerCommon.getBaseUri();
        // With no host configured, one is chosen from the base URI: sandbox or dev URIs, a set of
        // regional URIs, and otherwise the debug_build flag picks between the dev and default
        // production hosts.
        if (StringUtils.isEmpty(host)) {
            if (StringUtils.containsIgnoreCase(baseUri, "sandbox")
                    || StringUtils.containsIgnoreCase(baseUri, "agent-dev.example")) {
                host = "mq-sandbox.agent-dev.example";
            } else if (baseUri.contains("region-la.agent-prod.example")
                    || baseUri.contains("site-2016.agent-prod.example")
                    || baseUri.contains("site-2017.agent-prod.example")
                    || baseUri.contains("latma")) {
                host = "mq-cl-usw.agent-prod.example";
            } else {
                if (managerBase.configManagerCommon.getBoolean("debug_build", false)) {
                    host = "mq-sandbox.agent-dev.example";
                } else {
                    host = "mq22.agent-prod.example";
                }
            }
        }
        log.debug("mq host: " + host);

        // Fixed rewrites map older host names to newer ones; one rewrite applies only when the
        // build version is above 21.
        if (StringUtils.equalsIgnoreCase(host, "mq20.agent-prod.example"))
            host = "mq22.agent-prod.example";
        if (StringUtils.equalsIgnoreCase(host, "vendor-a-mq.agent-prod.example") && getBuildVersion() > 21)
            host = "vendor-a-mq22.agent-prod.example";
        if (StringUtils.equalsIgnoreCase(host, "vendor-b-mq.agent-prod.example"))
            host = "vendor-b-mq22.agent-prod.example";
        // validate the resolved push notification host against the endpoint allowlist
        if (!managerBase.checkIsUrlAllowed(host, ""))
            throw new IOException("Not Allowed: " + host);
        // The host is set only after it passes the allowlist check; a rejected host makes
        // initFactory throw IOException.
        factory.setHost(host);

        /* Set Credentials */
        factory.setUsername(managerBase.configManagerCommon.getString("push_notification_user", "mq-agent-user"));
        // User name and password come from config, each with a default value.
        factory.setPassword(managerBase.configManagerCommon.getString("push_notification_pwd", "<PUSH_NOTIFICATION_PASSWORD>"));

        setClientProperties(factory.getClientProperties());
        // Automatic recovery is off because the main loop itself rebuilds the connection, channel
        // and consumer.
        factory.setAutomaticRecoveryEnabled(false);
        factory.setConnectionTimeout(managerBase.configManagerCommon.getInt("push_notification_connection_timeout", 1000 * 60));
        factory.setHandshakeTimeout(managerBase.configManagerCommon.getInt("push_notification_handshake_timeout", 1000 * 10));
        // Connection and handshake timeouts are in milliseconds and the requested heartbeat is in
        // seconds.
        factory.setRequestedHeartbeat(managerBase.configManagerCommon.getInt("push_notification_requestedheartbeat", 60));
        factory.setTopologyRecoveryEnabled(true);
        // no explicit port: 443 with 'use_ssl_push' (default), otherwise 5672
        int port = managerBase.configManagerCommon.getInt("push_notification_port", -1);
        if (port == -1) {
            port = managerBase.configManagerCommon.getBoolean("use_ssl_push", true) ? 443 : 5672;
        }
        if (port == 443) {
            // hosts other than the "22." and dev instances trust only the bundled certificate,
            // the rest use the default context
            if (!StringUtils.containsIgnoreCase(host, "22.") && !StringUtils.endsWithIgnoreCase(host, "agent-dev.example")) {
                String goDaddyBunded;
                // Chooses between two bundled PEM certificates depending on whether the host
                // contains the dev domain.
                if (StringUtils.containsIgnoreCase(factory.getHost(), "agent-dev.example")) {
                    goDaddyBunded = "-----BEGIN CERTIFICATE-----\n" +
                            "MIIGijCCBXKgAwIBAgIJAK5+Z8C41EW7MA0GCSqGSIb3DQEBCwUAMIG0MQswCQYD\n" +
                            "VQQGEwJVUzEQMA4GA1UECBMHQXJpem9uYTETMBEGA1UEBxMKU2NvdHRzZGFsZTEa\n" +
                            "MBgGA1UEChMRR29EYWRkeS5jb20sIEluYy4xLTArBgNVBAsTJGh0dHA6Ly9jZXJ0\n" +
                            "cy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5LzEzMDEGA1UEAxMqR28gRGFkZHkgU2Vj\n" +
                            "dXJlIENlcnRpZmljYXRlIEF1dGhvcml0eSAtIEcyMB4XDTIxMTExNTExNTQ1N1oX\n" +
                            "DTIyMTIxNzExNTQ1N1owFzEVMBMGA1UEAwwMKi5kZXZyZHguY29tMIIBIjANBgkq\n" +
                            "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtriuUrn/3c5yvmuaI6uq6x9B1W2ktrhB\n" +
                            "Lw0O0GP93shbeVqEFPzeMEkwjODPwsyQPCJcwijMQjztFFDk5mWv9QJUj/rP88pz\n" +
                            "UhvYz/TKyYhV3RTY29YolW2xR2YeIoKJBFLe26Umlf5ewyt3wkuXVmYpqrkPJcBZ\n" +
                            "xuHvuIEOBZFltKPC9eg6c8D40MK1ifL9b9Mmelox14j8jEkAar8ZosdCwEdtMVPR\n" +
                            "kabHqooMVLrgOKbP/m/7k1s3JoXvrl8ecJLvlK0FuUVIbIKsuZNQioebMTZsekEH\n" +
                            "16EsznnuFwlIa27RuA870RCljROpPVzJLo+4sbHnVgSXXKxIN4RrvwIDAQABo4ID\n" +
                            "OTCCAzUwDAYDVR0TAQH/BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUH\n" +
                            "AwIwDgYDVR0PAQH/BAQDAgWgMDgGA1UdHwQxMC8wLaAroCmGJ2h0dHA6Ly9jcmwu\n" +
                            "Z29kYWRkeS5jb20vZ2RpZzJzMS0zNDYxLmNybDBdBgNVHSAEVjBUMEgGC2CGSAGG\n" +
                            "/W0BBxcBMDkwNwYIKwYBBQUHAgEWK2h0dHA6Ly9jZXJ0aWZpY2F0ZXMuZ29kYWRk\n" +
                            "eS5jb20vcmVwb3NpdG9yeS8wCAYGZ4EMAQIBMHYGCCsGAQUFBwEBBGowaDAkBggr\n" +
                            "BgEFBQcwAYYYaHR0cDovL29jc3AuZ29kYWRkeS5jb20vMEAGCCsGAQUFBzAChjRo\n" +
                            "dHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkvZ2RpZzIu\n" +
                            "Y3J0MB8GA1UdIwQYMBaAFEDCvSeOzDSDMKIz1/tss/C0LIDOMCMGA1UdEQQcMBqC\n" +
                            "DCouZGV2cmR4LmNvbYIKZGV2cmR4LmNvbTAdBgNVHQ4EFgQUSqMjlwoS5qoFzrTa\n" +
                            "6yXOKwP6rnwwggF+BgorBgEEAdZ5AgQCBIIBbgSCAWoBaAB2ACl5vvCeOTkh8FZz\n" +
                            "n2Old+W+V32cYAr4+U1dJlwlXceEAAABfSNzYbMAAAQDAEcwRQIgUeM5eaPkl8Qz\n" +
                            "O4l8zgbMrLNk1kH0q9xKOmUKPMd3oUwCIQD3dr2WWY7SarthwBoJOgwWhBsj3ftk\n" +
                            "skI4i0O2AzKQmQB2AN+lXqtogk8fbK3uuF9OPlrqzaISpGpejjsSwCBEXCpzAAAB\n" +
                            "fSNzYloAAAQDAEcwRQIgO4bGR+webLI4vZgUYz1E9KG2JjbGuw/93B6RXl3jy/kC\n" +
                            "IQDxsFpQAntW8PpYZgs3HfMD1JFzkGZOfSrQjBPGwyc/vgB2AEHIyrHfIkZKEMah\n" +
                            "OglCh15OMYsbA+vrS8do8JBilgb2AAABfSNzY+UAAAQDAEcwRQIgaDb+kL1ex2k7\n" +
                            "JTbDPTfRxUb/Qud6at5JdyxP4r8HZBoCIQCqDVC2AB+M9dtNFGNQle8zRJfKkjrw\n" +
                            "jTTFGcljknWDfDANBgkqhkiG9w0BAQsFAAOCAQEAIVqf+NEQ54u/abYJJoZw36ja\n" +
                            "E0TH7XXohhJTHrUoCLYmOT1jDJutOb3I3qdkrBvZIFzCuxd3S720ukKlEbzscqgR\n" +
                            "737ZkBZ5bynIoEX1sP70hX2yPdHP5bVde7Z2P+e81ISGYNI9Rih8W91795cHYP/w\n" +
                            "2MoyXKXbdFxFL2MEjB3lK+h7Ep5LnCOj5V5GS0Rf6yMgyBjU2I+Kwu8O0BB46u5/\n" +
                            "jMu0BYgknagbM3JwYhZ5yZvYHC5mO9ADEiAj1UF7twxcW6vz3t+xDGeHNlwxziLU\n" +
                            "sfP9Srsv2xAHrK7Bh5gGaizWH3st3XhL5XOY7bJPW59cQd9lXTGLl42w6bY95A==\n" +
                            "-----END CERTIFICATE-----\n";
                } else {
                    goDaddyBunded = "-----BEGIN CERTIFICATE-----\n" +
                            "MIIFJjCCBA6gAwIBAgIIeNKi6yt0bwMwDQYJKoZIhvcNAQELBQAwgbQxCzAJBgNV\n" +
                            "BAYTAlVTMRAwDgYDVQQIEwdBcml6b25hMRMwEQYDVQQHEwpTY290dHNkYWxlMRow\n" +
                            "GAYDVQQKExFHb0RhZGR5LmNvbSwgSW5jLjEtMCsGA1UECxMkaHR0cDovL2NlcnRz\n" +
                            "LmdvZGFkZHkuY29tL3JlcG9zaXRvcnkvMTMwMQYDVQQDEypHbyBEYWRkeSBTZWN1\n" +
                            "cmUgQ2VydGlmaWNhdGUgQXV0aG9yaXR5IC0gRzIwHhcNMTcwMjAzMTEzNDAxWhcN\n" +
                            "MjAwMzA0MDczNTA1WjA5MSEwHwYDVQQLExhEb21haW4gQ29udHJvbCBWYWxpZGF0\n" +
                            "ZWQxFDASBgNVBAMMCyouZ2xidGguY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8A\n" +
                            "MIIBCgKCAQEAw1ovGBPxnja21HwV+Q3yODAEKUFf2QTu6w+B/tCAQT2ck3cGc5Qp\n" +
                            "gcCJQX8b3eCRlFlz6Ti9QAysuDjD5/Pttgpe1zfAKpZGMI0B4q5jAVgT9SxiAKpJ\n" +
                            "XkVSbX1ChBgCLG/5NEAKKpfly+p1Kd93FoY7OKouSGez3tlmZn43DOl7zqxUKTwH\n" +
                            "hnEhCfYaJjGJmEMiOtziJS2ehcWxMZbdsnyHjpgau8bYVBqeINThKGGzpX14K0+6\n" +
                            "pT3lg6BMHo4JpAWz+tHylQTORv6hjwsc0xlbTULgIWD2WqjwHhc5paxgYzscntWk\n" +
                            "VU7M7gaKrtiUKKrA4ayZP+bjiroMelriFwIDAQABo4IBtDCCAbAwDAYDVR0TAQH/\n" +
                            "BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwDgYDVR0PAQH/BAQD\n" +
                            "AgWgMDcGA1UdHwQwMC4wLKAqoCiGJmh0dHA6Ly9jcmwuZ29kYWRkeS5jb20vZ2Rp\n" +
                            "ZzJzMS00MDEuY3JsMF0GA1UdIARWMFQwSAYLYIZIAYb9bQEHFwEwOTA3BggrBgEF\n" +
                            "BQcCARYraHR0cDovL2NlcnRpZmljYXRlcy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5\n" +
                            "LzAIBgZngQwBAgEwdgYIKwYBBQUHAQEEajBoMCQGCCsGAQUFBzABhhhodHRwOi8v\n" +
                            "b2NzcC5nb2RhZGR5LmNvbS8wQAYIKwYBBQUHMAKGNGh0dHA6Ly9jZXJ0aWZpY2F0\n" +
                            "ZXMuZ29kYWRkeS5jb20vcmVwb3NpdG9yeS9nZGlnMi5jcnQwHwYDVR0jBBgwFoAU\n" +
                            "QMK9J47MNIMwojPX+2yz8LQsgM4wIQYDVR0RBBowGIILKi5nbGJ0aC5jb22CCWds\n" +
                            "YnRoLmNvbTAdBgNVHQ4EFgQUtpoSHUS/0W/KjYY3WKdAnc5T2fIwDQYJKoZIhvcN\n" +
                            "AQELBQADggEBAI9rfQf9iK9i9cdBT1hTpaWtCJVJS8LxhU3kmizyBF4MfbYGe2oM\n" +
                            "K4+6uajKB9HFcZqetE4rlLO/xynHQ5eqwUCWRMIt6aLYWEnyJwuPVtsj4wlv6sJH\n" +
                            "+sgyMWGb4uye8WMjeuKzjc5Wg0nWNx5wwpmTNt9ry8wCOBB4XWZCKSjkKElMmUcY\n" +
                            "FDxwN1V/voHwaePgvIj8FkJZqb3c/JuoXUDkgzS/bbq/S1jwaJOxSOipRWFYfKsf\n" +
                            "WNl01AWOEBZCctyspaguttKfMtpwXuLy424F/6HhvQmugHjMKMX7TaLqf39vVmhf\n" +
                            "iUNf8QdjxTcZSHVeYHrFMYq5tnknfIK9JJk=\n" +
                            "-----END CERTIFICATE-----\n";

                }
                // The PEM text is parsed into a single X.509 certificate.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream bais = new ByteArrayInputStream(goDaddyBunded.getBytes(Charset.forName("UTF-8")));
                X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

                // An empty in-memory key store (load with nulls) gets that one certificate as its
                // only entry, so the trust manager built from it accepts only server chains that
                // lead to it.
                TrustManagerFactory tmfDevice = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyStore caKeyStoreDevice = KeyStore.getInstance(KeyStore.getDefaultType());
                caKeyStoreDevice.load(null, null);

                caKeyStoreDevice.setCertificateEntry("caCert", cert);

                tmfDevice.init(caKeyStoreDevice);
                TrustManager[] trustManagersDevices = tmfDevice.getTrustManagers();

                X509TrustManager x509DeviceTrustManager = null;
                // The first X509TrustManager from the factory is used; if none is returned, null
                // is passed on.
                for (TrustManager tm : trustManagersDevices) {
                    if (tm instanceof X509TrustManager) {
                        x509DeviceTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
                factory.useSslProtocol("TLS", x509DeviceTrustManager);
            } else {
                // This path uses the JVM's default SSL context and its default trust store.
                SSLContext defaultSSLContext = SSLContext.getDefault();
                factory.useSslProtocol(defaultSSLContext);
                // Hostname verification is enabled only on the default-context path. Up to build
                // version 24 it goes through the platform's default HostnameVerifier.
                if (getBuildVersion() > 24) {
                    factory.enableHostnameVerification();
                } else {
                    factory.enableHostnameVerification(HttpsURLConnection.getDefaultHostnameVerifier());
                }
            }
        }
        // The port is set after TLS setup, so it holds whether or not TLS was configured.
        factory.setPort(port);
        this.factory = factory;
    }

    /**
     * add the client identifying data to the properties
     * @param propertyMap
     */
    public void setClientProperties(Map<String,Object> propertyMap) {
        // The subclass's identifying data is sent with the connection's client properties under
        // identification_data.
        propertyMap.put("identification_data", getClientIdentifyingData());
    }

    /**
     * executes initAsync on the manager's thread executor
     * @param mb
     */
    public void init(ManagerBase mb) {
        // The manager must be set before the loop starts, because the loop and initFactory read
        // its config and executor.
        managerBase = mb;

        // The loop runs on the manager's executor and occupies one of its threads for as long as
        // it runs.
        managerBase.threadExecutor.execute(new NamedRunnable("pn initAsync") {
            @Override
            public void run() {
                initAsync();
            }
        });
    }

    /**
     * close the channel and connection
     * null and weird exceptions ignored
     */
    public void stop() {
        // Each close is wrapped separately so a null or already closed channel doesn't stop the
        // connection from closing. The fields keep their references; the loop notices the shutdown
        // through isConnectionOpen or a ShutdownSignalException.
        try {
            channel.close();
        } catch (Exception e) { }
        try {
            connection.close();
        } catch (Exception e) { }
    }

    private boolean checkSuspended() {
        if (!isSuspended) {
            return false;
        }
        return true;
    }

    public void resumeConsumer() {
        log.debug("resuming consumer");
        // Only the flag changes; the loop finds no open connection and reconnects through its
        // backoff branch.
        isSuspended = false;
    }

    public void suspendConsumer() {
        log.debug("suspending consumer");
        // The flag is set before stop, so when the shutdown wakes the loop out of nextDelivery,
        // its next pass sees the suspension and goes to the cleanup branch.
        isSuspended = true;
        stop();
    }

    /**
     * required by ShutdownListener interface
     * @param cause
     */
    @Override
    public void shutdownCompleted(ShutdownSignalException cause) {
        // A normal closing shutdown is logged at debug level; any other cause, including null, is
        // logged as an error.
        if (cause != null && StringUtils.containsIgnoreCase(cause.getMessage(), "clean connection shutdown")) {
            log.debug(cause.getMessage());
        } else {
            log.error("", cause);
        }
    }

    /**
     * override this method to read certain (currently unknown) info about the message
     * @param msg
     */
    public void onMessage(String msg) throws InterruptedException {
        try {
            // Any exception from the manager's handler is logged here and not passed to the
            // runnable.
            managerBase.onGCMMessage(msg);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public String getCurrentHost() {
        // Returns the host of the last built factory, or null before initFactory has completed
        // once.
        if (factory != null)
            return factory.getHost();

        return null;
    }

    /**
     * rebuilds the factory, then suspends and resumes the consumer
     * so the main loop recreates the connection and channel
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     * @throws KeyManagementException
     */
    public void reinitFactory() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        // The rebuilt factory is used by the next createConnection call. Suspending closes the
        // channel and connection, and resuming clears the flag so the loop reconnects.
        initFactory();

        suspendConsumer();

        resumeConsumer();
    }

    /**
     * @return the MQ host override, empty to use the configured host
     */
    protected abstract String getTempMQ();

    /**
     * @return the ID of the device for the client properties
     */
    protected abstract String getClientIdentifyingData();

    /**
     * @return the build version of the agent
     */
    protected abstract int getBuildVersion();

    /**
     * @return if the network is available
     */
    protected abstract boolean isNetworkAvailable();

    /**
     * Consulted per delivery only when checkIfInactiveUser is true; false causes a requeueing nack
     * and a suspension.
     */
    protected abstract boolean checkIsCurrentUser();

    /**
     * Called with the cluster name after each connection whose server properties include it.
     */
    protected abstract void onClusterNameFound(String cluserName);

    /**
     * Runnable used by handleMsg to deliver one message string to onMessage on the executor.
     */
    class MessageRunname extends NamedRunnable {
        String msg;

        public MessageRunname(String name, String msg) {
            super(name);
            this.msg = msg;
        }

        /**
         * This constructor leaves the name to NamedRunnable's no-argument constructor.
         */
        public MessageRunname(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            try {
                // Exceptions from onMessage are logged so that a failing message doesn't propagate
                // to the executor thread.
                onMessage(msg);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }
}
