/*
 * Builds a Retrofit ApiService on an OkHttp client whose interceptor adds form and JSON headers,
 * an App-Info string and a transaction id to every request. The id is pendingTid, used once when
 * it is set, or else transactionPrefix plus a millisecond timestamp. The field values live in
 * ApiClientBase and are read when each request runs.
 */
package app.sdk.network;

import app.sdk.model.PrefsStore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

public class ApiClient extends ApiClientBase {

    public String sdkId;
    public String deviceUuid;
    public final SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyyMMddHHmmssSSS", Locale.KOREA);

    /**
     * The interceptor reads packageName, deviceId and osVersion when each request runs, not when
     * the client is built, so fields assigned after the Retrofit build still take effect.
     */
    public ApiClient(PrefsStore store, String baseUrl, String deviceUuid,  String packageName) {
        apiService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createHttpClient())
                .build()
                .create(ApiService.class);
        this.deviceUuid = deviceUuid;
        this.packageName = packageName;
        this.repository = new SdkRepository(store);
    }

    public void prepare() {

    }

    /**
     * After this the instance cannot issue calls, since apiService and repository are null.
     */
    public void release() {
        apiService = null;
        sdkId = null;
        repository = null;
        pendingTid = null;
        deviceId = null;
        osVersion = null;
    }

    public final OkHttpClient createHttpClient() {
        HeaderInterceptor headerInterceptor = new HeaderInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(headerInterceptor);
        return builder.build();
    }

    public class HeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain)
                throws IOException {
            // Example: "AOS;" + packageName + ";null;null" before deviceId and osVersion are set.
            String appInfo = "AOS;" + packageName + ";" + deviceId + ";" + osVersion;
            Date currentTime = new Date();

            // 미리 지정된 tid가 있으면 한 번만 사용하고, 없으면 prefix + 시각으로 생성
            String tid;
            // Reading and clearing pendingTid under one lock means only one of several concurrent
            // requests gets it. The shared SimpleDateFormat is not thread-safe, and here it is
            // used only inside the lock.
            synchronized (ApiClient.this) {
                if (pendingTid != null) {
                    tid = pendingTid;
                    pendingTid = null;
                } else {
                    tid = transactionPrefix + timestampFormat.format(currentTime);
                }
            }

            Request newRequest = chain.request().newBuilder()
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Accept", "application/json")
                    .addHeader("App-Info", appInfo)
                    .addHeader("tid", tid)
                    .build();
            return chain.proceed(newRequest);
        }
    }

}
