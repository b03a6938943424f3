/*
 * Handles replies where only the status matters. It copies the server's code and message into an
 * SdkResult and delivers it with no payload. A missing or zero-length body gives 4009, a body that
 * is not JSON with a result object gives E997, and a transport failure gives 1011.
 */
package app.sdk.network;

import android.util.Log;

import app.sdk.model.SdkResult;

import com.fenlera.vezsdklib.keep.EVMPCallback;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GenericCallback implements Callback<ResponseBody> {

    public final EVMPCallback callback;
    public final SdkRepository repository;

    public GenericCallback(SdkRepository repository, EVMPCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call,
                           Response<ResponseBody> response) {
        SdkResult emptyBodyResult = new SdkResult();
        if (response.body() != null) {
            // A zero length ends as 4009 without being read; an unknown length (-1) is read.
            if (response.body().contentLength() != 0) {
                try {
                    String responseStr = response.body().string();
                    JSONObject responseJson = new JSONObject(responseStr);
                    // Example: {"result":{"code":"7002","message":"m"}} is delivered as code 7002
                    // with message m. A reply that lacks result, or its code or message, throws
                    // and becomes E997.
                    repository.parseResultStatus(emptyBodyResult, responseJson);
                    repository.deliverResult(emptyBodyResult, callback);
                } catch (IOException | JSONException e) {
                    Log.getStackTraceString(e);
                    repository.failServerError(emptyBodyResult, callback);
                }
            } else {
                // 응답 content length 0
                response.body().close();
                repository.failInternalError(emptyBodyResult, callback);
            }
        } else {
            // 응답 content null
            repository.failInternalError(emptyBodyResult, callback);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // 통신 자체 오류
        repository.failNetwork(new SdkResult(), t, callback);
    }
}
