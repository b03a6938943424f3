/*
 * Handles the registration reply with EVMPCardRegisterResult instead of SdkResult, for transport
 * failures too, so the callback always receives that type. Only the server's code and message are
 * copied into the result.
 */
package app.sdk.network;

import android.util.Log;

import com.fenlera.vezsdklib.keep.EVMPCallback;
import com.fenlera.vezsdklib.keep.EVMPCardRegisterResult;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CardRegisterCallback implements Callback<ResponseBody> {

    public final EVMPCallback callback;
    public final SdkRepository repository;

    public CardRegisterCallback(SdkRepository repository, EVMPCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // 통신 자체 오류
        repository.failNetwork(new EVMPCardRegisterResult(), t, callback);
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        EVMPCardRegisterResult result = new EVMPCardRegisterResult();
        if (response.body() != null) {
            try {
                // There is no zero-length check, so an empty body fails JSON parsing and ends as
                // E997.
                String responseStr = response.body().string();
                JSONObject responseJson = new JSONObject(responseStr);
                repository.parseResultStatus(result, responseJson);
                // On 0000 the reply must hold sdkId and tid; if either is missing, getString
                // throws and the result becomes E997.
                if (result.getStatusCode().equals("0000")) {
                    String sdkId = responseJson.getString("sdkId");
                    String tid = responseJson.getString("tid");
                }
                repository.deliverResult(result, callback);
            } catch (IOException | JSONException e) {
                Log.getStackTraceString(e);
                repository.failServerError(result, callback);
            }
        } else {
            repository.failInternalError(result, callback);
        }
    }
}
