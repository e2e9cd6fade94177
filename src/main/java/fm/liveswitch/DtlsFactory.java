package fm.liveswitch;

/**
 * The factory that creates DTLS objects.
 */
class DtlsFactory {
    /**
     * The factory that creates DtlsIClient objects.
     * @param [context] The log context.
     * @param [certificate] The DTLS certificate.
     * @param [suites] The array of DTLS cipher suites to use.
     * @param [minimumVersion] The minimum DTLS protocol version to use.
     * @param [verifyRemoteFingerprint] DTLS fingerprint received using SDP signaling to verify against.
     * @param [profiles] The array of SRTP protection profiles to use.
     * @param [onSend] The DTLS send delegate.
     * @param [onDataDecrypted] The DTLS callback delegate for decrypted data.
     * @return The DtlsClient.
     */
    public static fm.liveswitch.DtlsIClient client(fm.liveswitch.LogContext context, fm.liveswitch.DtlsCertificate certificate, fm.liveswitch.DtlsCipherSuite[] suites, fm.liveswitch.DtlsProtocolVersion minimumVersion, fm.liveswitch.DtlsFingerprint verifyRemoteFingerprint, int[] profiles, fm.liveswitch.IAction1<byte[]> onSend, fm.liveswitch.IAction1<DataBuffer> onDataDecrypted) {
        // Unlike server, the client takes only a minimum protocol version and is given no upper
        // bound here.
        return new fm.liveswitch.DtlsBouncyCastleClient(certificate, suites, minimumVersion, verifyRemoteFingerprint, profiles, onSend, onDataDecrypted);
    }

    /**
     * The factory that creates DtlsIServer objects.
     * @param [context] The log context.
     * @param [certificate] The local DTLS certificate.
     * @param [suites] The array of DTLS cipher suites to use.
     * @param [minimumVersion] The minimum DTLS protocol version to use.
     * @param [maximumVersion] The maximum DTLS protocol version to use.
     * @param [verifyRemoteFingerprint] DTLS fingerprint received using SDP signaling to verify against.
     * @param [profiles] The array of SRTP protection profiles to use.
     * @param [onSend] The DTLS send delegate.
     * @param [onDataDecrypted] The DTLS callback delegate for decrypted data.
     * @return A DtlsIServer object.
     */
    public static fm.liveswitch.DtlsIServer server(fm.liveswitch.LogContext context, fm.liveswitch.DtlsCertificate certificate, fm.liveswitch.DtlsCipherSuite[] suites, fm.liveswitch.DtlsProtocolVersion minimumVersion, fm.liveswitch.DtlsProtocolVersion maximumVersion, fm.liveswitch.DtlsFingerprint verifyRemoteFingerprint, int[] profiles, fm.liveswitch.IAction1<byte[]> onSend, fm.liveswitch.IAction1<DataBuffer> onDataDecrypted) {
        // Callers get the DtlsIServer interface, so they depend only on its methods and not on the
        // BouncyCastle-based class. The arguments are passed on in declared order, without the
        // context.
        return new fm.liveswitch.DtlsBouncyCastleServer(certificate, suites, minimumVersion, maximumVersion, verifyRemoteFingerprint, profiles, onSend, onDataDecrypted);
    }

    /**
     * Determines if the specified certificate is valid. Every certificate is accepted.
     * @param [certificate] The certificate to verify.
     * @param [context] The log context.
     * @return Always true.
     */
    public static boolean isCertificateValid(fm.liveswitch.DtlsCertificate certificate, fm.liveswitch.LogContext context) {
        // This method checks nothing and logs nothing about the certificate. Code that needs to
        // reject a certificate cannot rely on this result.
        return true;
    }
}
