/*
 * Handles the card-list reply. It parses the status, attaches the parsed list only on 0000, and
 * delivers the result. Unreadable or malformed replies end as E997, a null body as 4009, and
 * transport failures as 1011.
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

public class CardListCallback implements Callback<ResponseBody> {

    public final EVMPCallback callback;
    public final SdkRepository repository;

    public CardListCallback(SdkRepository repository, EVMPCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call,
                           Response<ResponseBody> response) {
        SdkResult cardListResult = new SdkResult();
        if (response.body() != null) {
            try {
                // There is no zero-length check here, so an empty body reads as "" and new
                // JSONObject("") throws. That gives E997, not the 4009 that the card callbacks
                // give.
                String responseStr = response.body().string();
                JSONObject responseJson = new JSONObject(responseStr);
                repository.parseResultStatus(cardListResult, responseJson);
                if (cardListResult.getStatusCode().equals("0000")) {
                    int cardListCnt = responseJson.getInt("cardListCnt");
                    // A single card entry that lacks cardNo or fci throws, and the whole list is
                    // lost as E997.
                    cardListResult.cardList = repository.parseCardList(responseJson);
                }
                // Codes other than 0000 are delivered with cardList left null.
                repository.deliverResult(cardListResult, callback);
            } catch (IOException | JSONException e) {
                Log.getStackTraceString(e);
                repository.failServerError(cardListResult, callback);
            }
        } else {
            // 응답 content null
            repository.failInternalError(cardListResult, callback);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // 통신 자체 오류
        repository.failNetwork(new SdkResult(), t, callback);
    }
}
