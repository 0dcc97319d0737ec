/*
 * Holds one module's state: its MAC, IP and model, the firmware version read from it, when
 * discovery last saw it, and how far its upgrade has got. The object is plain and mutable. The
 * tests read and change it through the adapters' device lists, for example by moving lastFoundTime
 * back to trigger the offline sweep.
 */
package com.alreno.upgrade.pojo;

/**
 * A Wi-Fi module found on the local network
 */
public class Device {

    /**
     * Only mac has no setter, so it stays fixed for the object's life. ip and model can be
     * replaced, as when a known module reappears at a new address.
     */
    private String mac;
    private String ip;
    private String model;
    private DeviceFirmwareVersion firmwareVersion;
    // A module just found does not count as offline
    private long lastFoundTime = System.currentTimeMillis();
    // null: not upgrading; 1: uploading; 2: validating; 0: success; -1: fail
    private Integer upgradeState;
    /**
     * Boxed like upgradeState, so it can be null. The upgrading list shows a failed row with its
     * code, as in fail(2001).
     */
    private Integer upgradeErrorCode;

    /**
     * firmwareVersion, upgradeState and upgradeErrorCode start null, and model may itself be null,
     * as the tests pass it.
     */
    public Device(String mac, String ip, String model) {
        this.mac = mac;
        this.ip = ip;
        this.model = model;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public DeviceFirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(DeviceFirmwareVersion firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public long getLastFoundTime() {
        return lastFoundTime;
    }

    public void setLastFoundTime(long lastFoundTime) {
        this.lastFoundTime = lastFoundTime;
    }

    public Integer getUpgradeState() {
        return upgradeState;
    }

    public void setUpgradeState(Integer upgradeState) {
        this.upgradeState = upgradeState;
    }

    public Integer getUpgradeErrorCode() {
        return upgradeErrorCode;
    }

    public void setUpgradeErrorCode(Integer upgradeErrorCode) {
        this.upgradeErrorCode = upgradeErrorCode;
    }

    @Override
    public String toString() {
        // Unset fields print as null, and firmwareVersion prints through its own toString.
        return "Device{mac=" + mac + ", ip=" + ip + ", model=" + model
                + ", firmwareVersion=" + firmwareVersion + ", lastFoundTime=" + lastFoundTime
                + ", upgradeState=" + upgradeState + ", upgradeErrorCode=" + upgradeErrorCode + "}";
    }
}
