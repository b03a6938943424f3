/*
 * Extends the common result with the SDK info that handleSdkRegisterResponse sets after a
 * successful registration. The getters read from sdkInfo, so when registration fails and sdkInfo
 * stays null, getSdkId, getSdkState and getSdkVersion throw NullPointerException.
 */
package com.fenlera.vezsdklib.keep;

import androidx.annotation.Keep;

import com.fenlera.vezsdklib.data.EVMPSdkInfo;

@Keep
public class EVMPRegisterResult extends EVMPResult {

    public EVMPSdkInfo sdkInfo;

    @Keep
    public String getSdkId() {
        return sdkInfo.getSdkId();
    }

    @Keep
    public EVMPSdkInfo getSdkInfo() {
        return sdkInfo;
    }

    @Keep
    public String getSdkState() {
        return sdkInfo.getSdkState();
    }

    @Keep
    public String getSdkVersion() {
        return sdkInfo.getSdkVersion();
    }

    public void setSdkInfo(EVMPSdkInfo value) {
        this.sdkInfo = value;
    }
}
