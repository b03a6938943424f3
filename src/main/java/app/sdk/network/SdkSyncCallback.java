/*
 * Handles the sync reply. On 0000 it parses sdkInfo, stores its sdkId under EVMPSdkId, and
 * attaches both the info and the card list before delivering. Other codes pass through with no
 * payload; null bodies give 4009, parse errors E997 and transport failures 1011.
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

public class SdkSyncCallback implements Callback<ResponseBody> {

    public final EVMPCallback callback;
    public final SdkRepository repository;

    public SdkSyncCallback(SdkRepository repository, EVMPCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call,
                           Response<ResponseBody> response) {
        SdkResult syncSdkResult = new SdkResult();
        if (response.body() != null) {
            try {
                // An empty body gets no length check and fails the JSON parse, ending as E997.
                String responseStr = response.body().string();
                JSONObject responseJson = new JSONObject(responseStr);
                repository.parseResultStatus(syncSdkResult, responseJson);
                if (syncSdkResult.getStatusCode()
                        .equals("0000")) {
                    // The id is saved before the card list is parsed, so a reply with a bad
                    // cardList leaves the new id stored while the caller receives E997.
                    SdkInfo sdkInfo = repository.parseSdkInfo(responseJson);
                    PrefsStore prefStore = repository.prefStore;
                    String sdkId = sdkInfo.sdkId;
                    SharedPreferences.Editor editor = prefStore.prefs.edit();
                    editor.putString("EVMPSdkId", sdkId);
                    editor.apply();
                    syncSdkResult.sdkInfo = sdkInfo;
                    // Example: a 0000 reply with two cardList entries delivers sdkInfo plus two
                    // online card records.
                    syncSdkResult.cardList = repository.parseCardList(responseJson);
                }
                repository.deliverResult(syncSdkResult, callback);
            } catch (IOException | JSONException e) {
                Log.getStackTraceString(e);
                repository.failServerError(syncSdkResult, callback);
            }
        } else {
            // 통신자체는 성공
            repository.failInternalError(syncSdkResult, callback);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // 통신 자체 오류
        repository.failNetwork(new SdkResult(), t, callback);
    }
}
