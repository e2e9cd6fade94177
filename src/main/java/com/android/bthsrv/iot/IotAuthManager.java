package com.android.bthsrv.iot;

import com.android.bthsrv.ConfigManager;
import com.belrorel.agent.commons.ManagerBase;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.crt.auth.credentials.X509CredentialsProvider;
import software.amazon.awssdk.crt.io.ClientBootstrap;
import software.amazon.awssdk.crt.io.TlsContext;
import software.amazon.awssdk.crt.io.TlsContextOptions;

/**
 * The device's AWS IoT settings, read from prefs/props as the server provisions them: the data
 * endpoint (MQTT over WSS, SigV4), and the device certificate, key and role alias that the IoT
 * credentials provider exchanges for temporary AWS credentials.
 */
public class IotAuthManager {

    private final ManagerBase managerBase;

    public IotAuthManager(ManagerBase managerBase) {
        this.managerBase = managerBase;
    }

    private String pref(String key, String def) {
        return managerBase.getPrefOrPropString(key, def);
    }

    private int prefInt(String key, int def) {
        try {
            return Integer.parseInt(pref(key, String.valueOf(def)).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** The cert/key are kept as sensitive strings; a plain pref/prop is the fallback. */
    private String secret(String key) {
        String value = ConfigManager.get().getSensitiveString(key, null);
        return StringUtils.isNotEmpty(value) ? value : pref(key, null);
    }

    /** Whether everything needed to sign with IoT credentials is provisioned. */
    public boolean isProvisioned() {
        return StringUtils.isNoneBlank(getClientEndpoint(), getRegion(), pref("iot_credentials_endpoint", null),
                pref("iot_role_alias", null), secret("iot_cert"), secret("iot_private_key"));
    }

    public String getClientEndpoint() {
        return pref("iot_endpoint", null);
    }

    public String getRegion() {
        return pref("iot_region", null);
    }

    public int getPort() {
        return prefInt("iot_port", 443);
    }

    /** PEM of the CA to trust, or null for the system trust store. */
    public String getRootCa() {
        return StringUtils.trimToNull(pref("iot_root_ca", null));
    }

    public int getKeepAliveSecs() {
        return prefInt("iot_keep_alive_secs", 60);
    }

    public int getNumThreads() {
        return prefInt("iot_num_threads", 1);
    }

    public int getOpTimeoutMs() {
        return prefInt("iot_op_timeout_ms", 30000);
    }

    /**
     * Credentials provider of the IoT credentials endpoint for this thing (mTLS with the device
     * certificate). The caller owns and closes it.
     */
    public X509CredentialsProvider buildX509Provider(String thingName, ClientBootstrap bootstrap) throws Exception {
        if (!isProvisioned()) {
            throw new IllegalStateException("IoT credentials are not provisioned");
        }
        try (TlsContextOptions options = TlsContextOptions.createWithMtls(secret("iot_cert"), secret("iot_private_key"))) {
            if (getRootCa() != null) {
                options.overrideDefaultTrustStore(getRootCa());
            }
            try (TlsContext tls = new TlsContext(options)) {
                return new X509CredentialsProvider.X509CredentialsProviderBuilder()
                        .withClientBootstrap(bootstrap)
                        .withTlsContext(tls)
                        .withEndpoint(pref("iot_credentials_endpoint", null))
                        .withRoleAlias(pref("iot_role_alias", null))
                        .withThingName(thingName)
                        .build();
            }
        }
    }
}
