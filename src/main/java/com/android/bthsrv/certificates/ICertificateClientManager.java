/*
 * Contract for getting an enrolled certificate chain together with the private key that matches
 * it.
 */
package com.android.bthsrv.certificates;

import android.util.Pair;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

public interface ICertificateClientManager
{
    Pair <List<Certificate>, PrivateKey> enrollAndGetCertificate() throws Exception;
}
