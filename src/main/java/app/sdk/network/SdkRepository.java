/*
 * Shared by all the response callbacks: it delivers results, sets fixed failure codes, and parses
 * the JSON reply shapes. Each delivery method does nothing when the callback is null, so the
 * result is dropped without notice. The failure methods cast the result to EVMPResult and
 * overwrite any code and message already set. It also holds the PrefsStore that the SDK callbacks
 * write the id into.
 */
package app.sdk.network;

import app.sdk.model.BaseResultHandler;
import app.nfc.CardManager;
import app.sdk.model.CardRecord;
import app.sdk.model.PrefsStore;
import app.sdk.model.SdkInfo;

import com.fenlera.vezsdklib.keep.EVMPCallback;
import com.fenlera.vezsdklib.keep.EVMPResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkRepository extends BaseResultHandler {

    public final PrefsStore prefStore;

    public SdkRepository(PrefsStore preferenceStore) {
        this.prefStore = preferenceStore;
    }

    public <T> void deliverResult(T result, EVMPCallback<T> callback) {
        if (callback == null) return;
        callback.getBody(result);
    }

    /**
     * E997 marks a reply that arrived but could not be read or parsed.
     */
    public <T> void failServerError(T result, EVMPCallback<T> callback) {
        if (callback == null) return;
        EVMPResult evmpResult = (EVMPResult) result;
        evmpResult.setStatusCode("E997");
        evmpResult.setResultMessage("서버결과값에 문제가 발생했습니다.");
        callback.getBody(result);
    }

    public <T> void failNetwork(T result, Throwable t, EVMPCallback<T> callback) {
        if (callback == null) return;
        EVMPResult evmpResult = (EVMPResult) result;
        evmpResult.setStatusCode("1011");
        evmpResult.setResultMessage("네트워크 연결에 오류가 발생하였습니다.");
        callback.getBody(result);
    }

    /**
     * 4009 marks a reply with no body, or a zero-length one in the callbacks that check length.
     */
    public <T> void failInternalError(T result, EVMPCallback<T> callback) {
        if (callback == null) return;
        EVMPResult evmpResult = (EVMPResult) result;
        evmpResult.setStatusCode("4009");
        evmpResult.setResultMessage("internal error");
        callback.getBody(result);
    }

    /**
     * Expects {"result":{"code":...,"message":...}}. A missing object or field throws
     * JSONException, which the callbacks turn into E997.
     */
    public void parseResultStatus(EVMPResult result, JSONObject responseJson) throws JSONException {
        JSONObject info = responseJson.getJSONObject("result");
        result.setStatusCode(info.getString("code"));
        result.setResultMessage(info.getString("message"));
    }

    /**
     * Each field read from sdkInfo must be present, or getString throws JSONException.
     */
    public SdkInfo parseSdkInfo(JSONObject responseJson) throws JSONException {
        SdkInfo sdkInfo = new SdkInfo();
        JSONObject sdkInfoJson = responseJson.getJSONObject("sdkInfo");
        sdkInfo.sdkId = sdkInfoJson.getString("sdkId");
        sdkInfo.sdkVersion = sdkInfoJson.getString("sdkVersion");
        sdkInfo.requiredUpdateVersion = sdkInfoJson.getString("requiredUpdateVersion");
        sdkInfo.sdkState = sdkInfoJson.getString("sdkState");
        String updateDatetime = sdkInfoJson.getString("updateDatetime");
        String updateYn = sdkInfoJson.getString("updateYn");
        return sdkInfo;
    }

    /**
     * Maps each cardList entry to an online card whose alias repeats its number. An empty array
     * gives an empty list, and one entry that lacks cardNo or fci fails the whole list. Example:
     * two entries give two records in reply order.
     */
    public List<CardRecord> parseCardList(JSONObject responseJson) throws JSONException {
        List<CardRecord> cards = new ArrayList<>();
        JSONArray responseCardList = responseJson.getJSONArray("cardList");
        for (int i = 0; i < responseCardList.length(); i++) {
            JSONObject jsonObject = responseCardList.getJSONObject(i);
            String cardNumber = jsonObject.getString("cardNo");
            String fciNumber = jsonObject.getString("fci");
            // The alias repeats the card number, and the type is online.
            cards.add(new CardRecord(cardNumber, cardNumber, fciNumber, CardManager.CARD_TYPE_ONLINE));
        }
        return cards;
    }

}
