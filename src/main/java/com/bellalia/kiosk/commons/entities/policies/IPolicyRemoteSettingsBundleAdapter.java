/*
 * Callback contract for showing app-not-allowed and compliance dialogs and for handling a policy's
 * remote settings bundle.
 */
package com.bellalia.kiosk.commons.entities.policies;

public interface IPolicyRemoteSettingsBundleAdapter {
  void showAppNotAllowedDialog(String appName, String condition);

  void showComplianceDialog(int complianceType);

  void handleRemoteSettingsBundle(Policy policy,
      boolean showAppNoAllowdDialog);
}
