// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the certificate provisioning profile type.
package com.samsung.android.knox.zt.devicetrust.cert;

public class CertProvisionProfile {
}
