/*
 * Fields shared by ApiClient and its header interceptor. When pendingTid is non-null, the next
 * request uses it up.
 */
package app.sdk.network;

public abstract class ApiClientBase {
    public ApiService apiService;
    public String pendingTid = null;
    public String transactionPrefix;
    public String deviceId, osVersion, packageName;
    public SdkRepository repository;

}
