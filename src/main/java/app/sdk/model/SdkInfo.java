/*
 * Holds the four sdkInfo strings that SdkRepository.parseSdkInfo copies from a server reply.
 */
package app.sdk.model;

public class SdkInfo {
    public String sdkId;
    public String sdkVersion;
    public String requiredUpdateVersion;
    public String sdkState;
}
