/*
 * Handles the add-SDK reply. On 0000 it parses sdkInfo, stores its sdkId under the EVMPSdkId
 * preference that PrefsStore.getSdkId reads, and attaches the info to the result before
 * delivering. Other codes pass through unchanged; null bodies give 4009, parse errors E997 and
 * transport failures 1011.
 */
package app.sdk.network;

import android.content.SharedPreferences;
import android.util.Log;

import app.sdk.model.PrefsStore;
import app.sdk.model.SdkInfo;
import app.sdk.model.SdkResult;

import com.fenlera.vezsdklib.keep.EVMPCallback;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SdkRegisterCallback implements Callback<ResponseBody> {

    public final EVMPCallback callback;
    public final SdkRepository repository;

    public SdkRegisterCallback(SdkRepository repository, EVMPCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call,
                           Response<ResponseBody> response) {
        SdkResult addSdkResult = new SdkResult();
        if (response.body() != null) {
            try {
                // Empty bodies get no length check and end as E997 when the JSON parse fails.
                String responseStr = response.body().string();
                JSONObject responseJson = new JSONObject(responseStr);
                repository.parseResultStatus(addSdkResult, responseJson);
                if (addSdkResult.getStatusCode()
                        .equals("0000")) {
                    // Parsing comes before any write, so a reply with an incomplete sdkInfo stores
                    // nothing and ends as E997.
                    SdkInfo sdkInfo = repository.parseSdkInfo(responseJson);
                    PrefsStore prefStore = repository.prefStore;
                    String sdkId = sdkInfo.sdkId;
                    SharedPreferences.Editor editor = prefStore.prefs.edit();
                    editor.putString("EVMPSdkId", sdkId);
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so getSdkId sees the new id even in code that runs straight after.
                    editor.apply();
                    addSdkResult.sdkInfo = sdkInfo;
                }
                repository.deliverResult(addSdkResult, callback);
            } catch (JSONException | IOException e) {
                Log.getStackTraceString(e);
                // 서버결과값 파싱 문제
                repository.failServerError(addSdkResult, callback);
            }
        } else {
            repository.failInternalError(addSdkResult, callback);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // 통신 자체 오류
        repository.failNetwork(new SdkResult(), t, callback);
    }

}
