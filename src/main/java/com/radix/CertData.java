package com.radix;

/**
 * What the certificate lookup answers about the device's system companion app; the scmanager
 * helper reads it as a map under this class name.
 */
public class CertData {
}
