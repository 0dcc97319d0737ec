/*
 * Wraps the one version string a module reports, such as V1.0.5. It stays null until set, and
 * toString shows it for logging.
 */
package com.alreno.upgrade.pojo;

/**
 * The firmware version that a module's status page reports
 */
public class DeviceFirmwareVersion {

    // "V%d.%d.%d"
    private String appVersion;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public String toString() {
        return "DeviceFirmwareVersion{appVersion=" + appVersion + "}";
    }
}
