/*
 * Declares a certificate provisioning entry point whose constructor, getInstance and provisionCert
 * each throw RuntimeException when called, so any call to this class fails at runtime.
 */
package com.samsung.android.knox.zt.devicetrust.cert;

import android.content.Context;

import com.samsung.android.knox.zt.KnoxZtException;

public class CertProvisioningManager {
   public CertProvisioningManager() {
      throw new RuntimeException("Stub!");
   }

   public static CertProvisioningManager getInstance(Context context) {
      throw new RuntimeException("Stub!");
   }

   public int provisionCert(CertProvisionProfile certProvisionProfile, ICertProvisionListener listener) throws KnoxZtException {
      throw new RuntimeException("Stub!");
   }
}
