/*
 * Mutable holder for one pending package download and the install that follows it. It carries the
 * source (url, fileId), the package and split flag, the local paths, the retry count, the profile
 * and repo ids, and the originating command. Each field stays at its Java default (null, false or
 * 0) until its setter runs, so a reader must handle unset values. The public no-argument
 * constructor and getter/setter pairs give the class the plain bean shape. The fields are
 * package-private, so classes in this package can read or write them without the accessors.
 */
package com.android.bthsrv.services;

import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;

import java.util.HashMap;

/**
 * What PackageInstallDownloadCoordinator keeps with a package download so that the install can
 * run (or be retried) when the download completes, also after a restart.
 */
public class PackageInstallDownloadMetaData {
    String flowType;
    String packageName;
    String url;
    String fileId;
    /**
     * Extra values for the install, keyed by name; the getter and setter hand over this same map
     * object, so changes through either side are seen by both.
     */
    HashMap<String, Object> properties;
    /**
     * The command that asked for this package, so its status can be reported once the download or
     * install finishes.
     */
    CommandAndDeviceCommandId commandAndDeviceCommandId;
    boolean splitApk;
    /**
     * Starts at 0 on a fresh instance; nothing here raises it, so whoever retries must call the
     * setter.
     */
    int retryCount;
    /**
     * Both paths start as null and are kept apart from each other; nothing in this class links or
     * checks them.
     */
    String downloadPath;
    String apkPath;
    String profileId;
    String profileVersion;
    String repoItemId;

    public PackageInstallDownloadMetaData() {
    }

    public String getFlowType() { return flowType; }
    public void setFlowType(String flowType) { this.flowType = flowType; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public HashMap<String, Object> getProperties() { return properties; }
    public void setProperties(HashMap<String, Object> properties) { this.properties = properties; }
    public CommandAndDeviceCommandId getCommandAndDeviceCommandId() { return commandAndDeviceCommandId; }
    public void setCommandAndDeviceCommandId(CommandAndDeviceCommandId commandAndDeviceCommandId) { this.commandAndDeviceCommandId = commandAndDeviceCommandId; }
    public boolean isSplitApk() { return splitApk; }
    public void setSplitApk(boolean splitApk) { this.splitApk = splitApk; }
    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public String getDownloadPath() { return downloadPath; }
    public void setDownloadPath(String downloadPath) { this.downloadPath = downloadPath; }
    public String getApkPath() { return apkPath; }
    public void setApkPath(String apkPath) { this.apkPath = apkPath; }
    public String getProfileId() { return profileId; }
    public void setProfileId(String profileId) { this.profileId = profileId; }
    public String getProfileVersion() { return profileVersion; }
    public void setProfileVersion(String profileVersion) { this.profileVersion = profileVersion; }
    public String getRepoItemId() { return repoItemId; }
    public void setRepoItemId(String repoItemId) { this.repoItemId = repoItemId; }
}
