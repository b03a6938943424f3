package com.fenlera.vezsdklib.data;

/**
 * Plain holder. Every field is null until its setter runs.
 */
public class EVMPSdkInfo {
    private String sdkId;
    private String sdkVersion;
    private String sdkState;

    public String getSdkId() {
        return sdkId;
    }

    public String getSdkState() {
        return sdkState;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    public void setSdkState(String sdkState) {
        this.sdkState = sdkState;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
