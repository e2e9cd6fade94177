package fm.liveswitch;

/**
 * The interface for a DTLS server.
 */
interface DtlsIServer {
    /**
     * Closes the DTLS connection.
     */
    void close();

    /**
     * Enables detection of possibly blocked DTLS traffic.
     * @param [timeoutms] The timeout in milliseconds.
     */
    void enableDtlsBlockingDetection(int timeoutms);

    /**
     * Returns the keying material that has been negotiated.
     * @return The handshake keying material.
     */
    byte[] getKeyingMaterial();

    /**
     * Gets the selected SRTP protection profile. -1 for none.
     */
    int getSelectedSrtpProtectionProfile();

    /**
     * Opens the DTLS connection.
     * @return The error, if opening failed.
     */
    fm.liveswitch.Error open();

    /**
     * Receives the DTLS data.
     * @param [packet] The received packet.
     */
    void receive(DataBuffer packet);

    /**
     * Sends the DTLS data.
     * @param [packet] The packet to send.
     */
    void send(DataBuffer packet);

    /**
     * Sets the DTLS callback delegate for decrypted data.
     * @param [onDataDecrypted] The callback for decrypted data.
     */
    void setOnDataDecrypted(fm.liveswitch.IAction1<DataBuffer> onDataDecrypted);

    /**
     * Sets the callback that will be alerted if DTLS is possibly blocked.
     * @param [onDtlsPossiblyBlocked] The callback to alert.
     */
    void setOnDtlsPossiblyBlocked(fm.liveswitch.IAction1<Integer> onDtlsPossiblyBlocked);

    /**
     * Sets the OnError delegate.
     * @param [onError] The error callback.
     */
    void setOnError(fm.liveswitch.IAction1<Exception> onError);

    /**
     * Sets the callback that should be alerted when keying material is available.
     * @param [onKeyingMaterialAvailable] The callback to alert.
     */
    void setOnKeyingMaterialAvailable(fm.liveswitch.IAction1<DataBuffer> onKeyingMaterialAvailable);
}
