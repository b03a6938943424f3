/*
 * Handles the add-online-card reply. A missing or zero-length body ends as 4009, an unreadable or
 * malformed body as E997, and a transport failure as 1011. Otherwise the server's code and message
 * are delivered, with a card attached only on 0000. Each path hands one result to the repository.
 */
package app.sdk.network;

import android.util.Log;

import app.nfc.CardManager;
import app.sdk.model.CardRecord;
import app.sdk.model.SdkResult;

import com.fenlera.vezsdklib.keep.EVMPCallback;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CardAddCallback implements Callback<ResponseBody> {

    public final EVMPCallback callback;
    public final SdkRepository repository;

    public CardAddCallback(SdkRepository repository, EVMPCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call,
                           Response<ResponseBody> response) {
        SdkResult cardActionResult = new SdkResult();
        if (response.body() != null) {
            // A body with zero length ends as 4009 without being read; an unknown length (-1) is read.
            if (response.body().contentLength() != 0) {
                try {
                    String responseStr = response.body().string();
                    JSONObject responseJson = new JSONObject(responseStr);
                    // The code is set before the card is read, so a 0000 reply that lacks cardNo
                    // still throws, and failServerError then overwrites the 0000 with E997.
                    repository.parseResultStatus(cardActionResult, responseJson);
                    // Example: {"result":{"code":"0000","message":"ok"},"cardNo":"N1"} yields card
                    // N1 with alias N1. A code such as 7002 is passed on with the card left null.
                    if (cardActionResult.getStatusCode().equals("0000")) {
                        String cardNo = responseJson.getString("cardNo");
                        // The FCI is left null. The alias repeats the card number, and the type is online.
                        cardActionResult.card = new CardRecord(cardNo, cardNo, null, CardManager.CARD_TYPE_ONLINE);

                    }
                    repository.deliverResult(cardActionResult, callback);
                } catch (IOException | JSONException e) {
                    Log.getStackTraceString(e);
                    repository.failServerError(cardActionResult, callback);
                }
            } else {
                // 응답 content length 0
                response.body().close();
                repository.failInternalError(cardActionResult, callback);
            }
        } else {
            // 응답 content null
            repository.failInternalError(cardActionResult, callback);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // 통신 자체 오류
        repository.failNetwork(new SdkResult(), t, callback);
    }
}
