/*
 * Serves as the SDK's public entry point for registering the SDK, issuing, listing and deleting
 * member cards, and running NFC card emulation, on top of state inherited from CardManager
 * (cardList, preferences, apiClient, nfcHelper and the key fields). Request methods first check
 * local state such as initialization, the stored SDK id, the card count, NFC availability and
 * required parameters, and report failures synchronously through the caller's EVMPCallback.
 * Otherwise they configure the shared ApiClient and enqueue a Retrofit call whose callback class
 * produces an SdkResult. The private handle methods copy that into a public result, update
 * cardList, preferences or keys, and hand it on. The host activity must forward onResume and
 * onPause, and destroy ends the instance's use.
 */
package com.fenlera.vezsdklib.keep;

import app.nfc.CardCrypto;
import app.nfc.CardManager;
import app.nfc.NfcHceHelper;
import app.sdk.model.CardRecord;
import app.sdk.model.PrefsStore;
import app.sdk.model.SdkResult;
import app.sdk.network.ApiClient;
import app.sdk.network.CardAddCallback;
import app.sdk.network.CardListCallback;
import app.sdk.network.CardLookupCallback;
import app.sdk.network.CardRegisterCallback;
import app.sdk.network.GenericCallback;
import app.sdk.network.SdkRegisterCallback;
import app.sdk.network.SdkSyncCallback;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;

import com.fenlera.vezsdklib.data.EVMPCardInfo;
import com.fenlera.vezsdklib.data.EVMPSdkInfo;
import com.fenlera.vezsdklib.data.EVMPUserInfo;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

@Keep
public class EVMPClient extends CardManager {
    @Keep
    public static final String SERVER_DEVELOPMENT = "dev";
    @Keep
    public static final String SERVER_PRODUCTION = "production";

    /**
     * Kept for foreground NFC dispatch in onResume and onPause; destroy sets it to null.
     */
    public ComponentActivity activity;
    /**
     * NfcAdapter.getDefaultAdapter returns null on devices without NFC, so every NFC path checks
     * for null before using it.
     */
    public final NfcAdapter nfcAdapter;
    /**
     * Relaunches the same activity class with FLAG_ACTIVITY_SINGLE_TOP, so a discovered tag is
     * delivered to the running instance instead of stacking a new one; recent Android versions
     * require an explicit mutability flag, here FLAG_IMMUTABLE.
     */
    public PendingIntent nfcPendingIntent;
    /**
     * Starts as development to match the base URL the constructor picks; only setServerType
     * changes it.
     */
    private String serverType = SERVER_DEVELOPMENT;

    /**
     * Fills the inherited CardManager fields in dependency order: context first, then PrefsStore
     * built from it, then ApiClient, which takes the preferences, and finally the NFC helper bound
     * to the activity.
     */
    public EVMPClient(final ComponentActivity activity) {
        super();
        this.activity = activity;
        // The application context is stored rather than the activity, so the preferences and API
        // client outlive the activity.
        super.context = this.activity.getApplicationContext();
        super.preferences = new PrefsStore(this.context);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // Always begins on the development server; a later setServerType call replaces this
        // client.
        super.apiClient = new ApiClient(this.preferences, "https://dev.cardsdk.example:32423/app/",
                CardCrypto.getAndroidId(this.context), this.context.getPackageName());
        super.nfcHelper = new NfcHceHelper(activity);

        //NFC 이벤트 사용을 위한 설정
        nfcPendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 콜백 핸들러
    ///////////////////////////////////////////////////////////////////////////


    private void handleCardListResponse(final EVMPCallback callback, final SdkResult response) {
        // 카드 리스트 정보
        EVMPCardListResult ret = new EVMPCardListResult();
        // The status and message are copied first so the caller gets them even when the request
        // failed.
        ret.setStatusCode(response.getStatusCode());
        ret.setResultMessage(response.getResultMessage());

        // Cards are decrypted only on success; any cipher exception or a
        // StringIndexOutOfBoundsException from a malformed value replaces the status with the
        // encryption-key failure and leaves the card list unset.
        if (super.isSuccess(response)) {
            try {
                List<EVMPCardInfo> list = super.registerCards(response.cardList);
                ret.setCardList(list);
            } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                     | IllegalBlockSizeException | BadPaddingException | InvalidKeyException
                     | StringIndexOutOfBoundsException e) {
                Log.getStackTraceString(e);
                super.failEncryptionKey(ret);
            }
        }

        // Runs on every path, so the caller always receives exactly one result.
        notifyCallback(ret, callback);
    }

    /**
     * Used for system code "T": on success it runs syncSdkData first, and only when that completes
     * is the public list rebuilt from the inherited cardList, converting each CardRecord with
     * toEvmpCardInfo and then notifying. A failed status skips the sync and notifies at once.
     */
    private void handleCardListWithInfo(final EVMPCallback callback, final SdkResult response) {
        // 카드 리스트 정보
        EVMPCardListResult ret = new EVMPCardListResult();
        ret.setStatusCode(response.getStatusCode());
        ret.setResultMessage(response.getResultMessage());

        if (super.isSuccess(ret)) {
            super.syncSdkData(response, ret, v -> {
                ArrayList<EVMPCardInfo> cardInfos = new ArrayList<>();
                for (CardRecord record : cardList) {
                    cardInfos.add(record.toEvmpCardInfo());
                }
                ret.setCardList(cardInfos);

                // 완료
                notifyCallback(ret, callback);
            });
        } else {
            // 완료
            notifyCallback(ret, callback);
        }
    }

    /**
     * On success removes the card the server returned from local storage through removeCard with
     * the flag true; the copied status is reported either way.
     */
    private void handleCardDeleteResponse(final EVMPCallback callback, final SdkResult response) {
        EVMPResult responseResult = new EVMPResult();
        responseResult.setStatusCode(response.getStatusCode());
        responseResult.setResultMessage(response.getResultMessage());

        if (super.isSuccess(response)) {
            super.removeCard(response.card, true);
        }

        notifyCallback(responseResult, callback);
    }

    /**
     * The returned card is decrypted in place before it joins cardList, so cardList holds
     * decrypted records; if decryption throws, the card is not added and the result becomes the
     * encryption-key failure.
     */
    private void handleCardEnrollResponse(final EVMPCallback callback, final SdkResult response) {
        EVMPCardRegisterResult regResult = new EVMPCardRegisterResult();
        regResult.setStatusCode(response.getStatusCode());
        regResult.setResultMessage(response.getResultMessage());
        if (super.isSuccess(response)) {
            try {
                CardRecord newCard = response.card;
                decryptCard(newCard);

                cardList.add(newCard);
                regResult.setCardInfo(newCard.cardNumber, CARD_TYPE_ONLINE);
            } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                     | IllegalBlockSizeException | BadPaddingException | InvalidKeyException
                     | StringIndexOutOfBoundsException e) {
                Log.getStackTraceString(e);
                super.failEncryptionKey(regResult);
            }
        }
        notifyCallback(regResult, callback);
    }

    private void handleSdkRegisterResponse(final EVMPCallback callback, final SdkResult response) {
        EVMPRegisterResult registerResult = new EVMPRegisterResult();
        registerResult.setStatusCode(response.getStatusCode());
        registerResult.setResultMessage(response.getResultMessage());

        if (super.isSuccess(response)) {
            // A successful response can still end the request: a state error is reported with its
            // own message, and a forced update goes through failUpdateRequired; both return before
            // sdkId changes.
            String sdkCheckResult = super.checkSdkState(response);
            if (sdkCheckResult.equals(EVMPResultCode.EVMP_SDK_STATE_ERROR)) {
                EVMPCardReRegisterResult errorResult = new EVMPCardReRegisterResult();
                errorResult.setStatusCode(EVMPResultCode.EVMP_SDK_STATE_ERROR);
                errorResult.setResultMessage("SDK 사용에 문제가 발생했습니다.");
                callback.getBody(errorResult);
                return;
            } else if (sdkCheckResult.equals(EVMPResultCode.EVMP_SDK_FORCE_UPDATE)) {
                EVMPCardReRegisterResult updateRequiredResult = new EVMPCardReRegisterResult();
                super.failUpdateRequired(updateRequiredResult, callback);
                return;
            }

            // The server-assigned id goes into the inherited sdkId field, and id, state and
            // version are copied into the public result.
            sdkId = response.sdkInfo.sdkId;

            EVMPSdkInfo sdkInfo = new EVMPSdkInfo();
            sdkInfo.setSdkId(response.sdkInfo.sdkId);
            sdkInfo.setSdkState(response.sdkInfo.sdkState);
            sdkInfo.setSdkVersion(response.sdkInfo.sdkVersion);
            registerResult.setSdkInfo(sdkInfo);
        }

        notifyCallback(registerResult, callback);
    }

    private void handleSdkResetResponse(final EVMPCallback callback, final SdkResult response) {
        // On success the saved card list and SDK id are overwritten with empty strings, which the
        // isEmpty checks in registerSdk, resetSdk and memberCardDelete read as nothing stored, and
        // the in-memory keys are cleared.
        if (super.isSuccess(response)) {
            SharedPreferences.Editor editor = preferences.prefs
                    .edit();
            
            editor.putString("CardList", "");
            editor.putString("EVMPSdkId", "");
            editor.apply();
            
            encKey = null;
            spId = null;
            appKey = null;
            tid = null;
        }

        // Forwards the SdkResult itself, not a copied EVMPResult.
        notifyCallback(response, callback);
    }

    /**
     * The instance cannot be reused after this. nfcHelper, apiClient and cardList become null, and
     * the request methods use them without null checks.
     */
    @Keep
    public void destroy() {
        // The helper's activity and listener references are cleared before the helper is dropped,
        // so anything still holding the helper no longer reaches the activity.
        nfcHelper.activity = null;
        nfcHelper.resultListener = null;
        nfcHelper = null;

        apiClient.release();
        apiClient = null;

        // The list is emptied before its reference is dropped, so other holders of the same list
        // also see it empty.
        cardList.clear();
        cardList = null;

        activity = null;
        nfcPendingIntent = null;
    }

    @Keep
    public String getSdkVersion() {
        // A fixed string, separate from the sdkVersion the server reports in EVMPSdkInfo.
        return "1.0.6";
    }

    @Keep
    public void getCardInfoList(final String systemCode, final String sdkId_, final EVMPCallback<EVMPCardListResult> reqCallback) {
        if (!super.isInitialized()) {
            EVMPCardListResult notRegistered = new EVMPCardListResult();
            super.failRegistrationRequired(notRegistered, reqCallback);
            return;
        }

        if (!super.isSdkIdMatch(sdkId_)) {
            EVMPCardListResult mismatch = new EVMPCardListResult();
            super.failSdkIdMismatch(mismatch, reqCallback);
            return;
        }
        // The in-memory id is updated only after both checks pass.
        sdkId = sdkId_;

        switch (systemCode) {
            case "S": {
                EVMPCallback<SdkResult> responseCallback = response -> handleCardListResponse(reqCallback, response);
                // The client is prepared and given the SDK id before the call is built; the other
                // request methods follow the same order.
                super.apiClient.prepare();
                super.apiClient.sdkId = sdkId_;
                Call<ResponseBody> call = super.apiClient.apiService.readCardList(sdkId_);
                call.enqueue(new CardListCallback(super.apiClient.repository, responseCallback));
                break;
            }
            case "T": {
                EVMPCallback<SdkResult> responseCallback = response -> handleCardListWithInfo(reqCallback, response);
                super.apiClient.prepare();
                super.apiClient.sdkId = sdkId_;
                Call<ResponseBody> call = super.apiClient.apiService.readCardList(sdkId_);
                call.enqueue(new CardListCallback(super.apiClient.repository, responseCallback));
                break;
            }
            case "A":
                super.requestCardList(reqCallback);
                break;
            default:
                EVMPCardListResult fail = new EVMPCardListResult();
                super.failMissingParameter(fail, "sysDvsCd", reqCallback);
                break;
        }
    }

    @Keep
    public void memberCardDelete(final String cardId, final int cardDvs, final String sdkId_, final EVMPCallback<EVMPResult> reqCallback) {
        if (!super.isInitialized()) {
            EVMPCardListResult notRegistered = new EVMPCardListResult();
            super.failRegistrationRequired(notRegistered, reqCallback);
            return;
        }

        if (!super.isSdkIdMatch(sdkId_)) {
            EVMPCardListResult mismatch = new EVMPCardListResult();
            super.failSdkIdMismatch(mismatch, reqCallback);
            return;
        }
        sdkId = sdkId_;

        if (cardDvs == CARD_TYPE_OFFLINE) {
            final EVMPResult result = new EVMPResult();
            try {
                String savedCardListJson = preferences.getCardList();

                // An empty saved string, as resetSdk writes, counts as an already deleted card.
                if (!savedCardListJson.isEmpty()) {
                    JSONArray cardListJSONArray = new JSONArray(savedCardListJson);

                    int cardIdx = -1;

                    // Only the first card whose cardNumber equals cardId is removed. Example:
                    // saved [{"cardNumber":"A"},{"cardNumber":"B"}] with cardId "B" gives cardIdx
                    // 1 and writes back [{"cardNumber":"A"}].
                    for (int inx = 0; inx < cardListJSONArray.length(); inx++) {
                        JSONObject cardOb = cardListJSONArray.getJSONObject(inx);

                        // getString throws JSONException when an entry has no cardNumber, which
                        // the catch below turns into a card-read failure.
                        if (cardOb.getString("cardNumber").equals(cardId)) {
                            cardIdx = inx;
                            break;
                        }
                    }

                    if (cardIdx != -1) {
                        cardListJSONArray.remove(cardIdx);
                        SharedPreferences.Editor editor = preferences.prefs.edit();
                        editor.putString("CardList", cardListJSONArray.toString());
                        editor.apply();
                        CardRecord card = null;
                        // The in-memory list is searched on its own; if the card is missing there,
                        // the delete still succeeds because preferences were already updated.
                        if (cardList.size() != 0 && !TextUtils.isEmpty(cardId)) {
                            for (CardRecord cardRecord : cardList) {
                                if (cardId.equals(cardRecord.cardNumber)) {
                                    card = cardRecord;
                                    break;
                                }
                            }
                            if (card != null) {
                                cardList.remove(card);
                            }
                        }

                        result.setStatusCode(EVMPResultCode.EVMP_SUCCESS);
                    } else {
                        result.setStatusCode(EVMPResultCode.EVMP_CARD_ERASED_CARD);
                        result.setResultMessage("이미 삭제된 카드입니다.");
                    }

                } else {
                    result.setStatusCode(EVMPResultCode.EVMP_CARD_ERASED_CARD);
                    result.setResultMessage("이미 삭제된 카드입니다.");
                }
            } catch (JSONException ex) {
                Log.getStackTraceString(ex);
                super.failCardRead(result);
            }

            // The offline path answers synchronously, before this method returns.
            reqCallback.getBody(result);
        } else {
            // For server cards the id is mapped to a card number through the in-memory list; a
            // null result is reported as an encryption-key failure and no request is sent.
            String offlineCardNo = super.getCardNumberFromCardList(cardId);
            if (offlineCardNo == null) {
                EVMPResult errResult = new EVMPResult();
                super.failEncryptionKey(errResult);
                reqCallback.getBody(errResult);
                return;
            }
            EVMPCallback<SdkResult> responseCallback = response -> handleCardDeleteResponse(reqCallback, response);
            apiClient.sdkId = sdkId_;
            HashMap<String, Object> params = new HashMap<>();
            params.put("sdkId", sdkId_);
            params.put("cardNo", offlineCardNo);
            Call<ResponseBody> call = apiClient.apiService.deleteCard(params);
            call.enqueue(new CardAddCallback(apiClient.repository, responseCallback));
        }
    }

    @Keep
    public void memberCardEnrollment(EVMPUserInfo userInfo, final String sdkId_, final EVMPCallback<EVMPCardRegisterResult> callback){
        if (!super.isInitialized()) {
            EVMPCardRegisterResult notRegistered = new EVMPCardRegisterResult();
            super.failRegistrationRequired(notRegistered, callback);
            return;
        }

        if (!super.isSdkIdMatch(sdkId_)) {
            EVMPCardRegisterResult mismatch = new EVMPCardRegisterResult();
            super.failSdkIdMismatch(mismatch, callback);
            return;
        }

        // The limit counts every card in cardList. With 9 cards the request proceeds and can make
        // a tenth; with 10 it fails at once with EVMP_CARD_REGISTER_EXCEED.
        if (cardList.size() >= 10) {
            EVMPCardRegisterResult result = new EVMPCardRegisterResult();
            result.setStatusCode(EVMPResultCode.EVMP_CARD_REGISTER_EXCEED);
            result.setResultMessage("최대 10 장까지 발급가능합니다");
            callback.getBody(result);
            return;
        }

        sdkId = sdkId_;

        //카드 발급
        EVMPCallback<SdkResult> responseCallback = response -> handleCardEnrollResponse(callback, response);
        apiClient.prepare();
        apiClient.sdkId = sdkId_;
        HashMap<String, Object> params = new HashMap<>();
        params.put("sdkId", sdkId_);
        if (userInfo != null) {
            // userInfo is optional; when given, its fields are added next to sdkId in the request
            // body.
            userInfo.putData(params);
        }
        Call<ResponseBody> call = apiClient.apiService.addOnlineCard(params);
        call.enqueue(new CardLookupCallback(apiClient.repository, responseCallback));
    }

    @Keep
    public void memberCardReEnrollment(EVMPUserInfo userInfo
            , final String spId_
            , final String deviceId
            , final String sdkId
            , final String encKey_
            , final EVMPCallback<EVMPCardReRegisterResult> reqCallback) {
        // The key fields are set before validation, so getMissingField checks these new values,
        // and they stay assigned even when validation fails.
        this.spId = spId_;
        this.appKey = deviceId;
        this.encKey = encKey_;

        // The parameter named sdkId hides the inherited field, so this is needed here, and every
        // later bare sdkId in this method means the parameter.
        this.sdkId = sdkId;

        String missingParam = super.getMissingField(false, false);
        if (!missingParam.isEmpty()) {
            EVMPCardReRegisterResult missingResult = new EVMPCardReRegisterResult();
            super.failMissingParameter(missingResult, missingParam, reqCallback);
            return;
        }

        // 1. : prefs 에 sdk id 존재 여부 확인
        if (!preferences.getSdkId().isEmpty()) {
            if (!super.isSdkIdMatch(this.sdkId)) {
                EVMPCardReRegisterResult unequal = new EVMPCardReRegisterResult();
                super.failSdkIdMismatch(unequal, reqCallback);
                return;
            }
        }

        // The reissue response is handled by reRegisterCard, the same handler syncSdk uses.
        EVMPCallback<SdkResult> responseCallback = response -> reRegisterCard(response, reqCallback);
        apiClient.prepare();
        apiClient.transactionPrefix = spId_;
        apiClient.deviceId = deviceId;
        apiClient.sdkId = sdkId;
        Call<ResponseBody> call = apiClient.apiService.reissueCard(sdkId);
        call.enqueue(new SdkSyncCallback(apiClient.repository, responseCallback));
    }

    @Keep
    public void memberCardTransaction(final String cardId, Intent intent, EVMPCallback<EVMPResult> reqCallback) {
        // Checks run in order of NFC, initialization, Intent and card presence, and the first
        // failure is reported synchronously.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            EVMPResult nfcError = new EVMPResult();
            nfcError.setStatusCode(EVMPResultCode.EVMP_NFC_ENABLE_ERROR);
            nfcError.setResultMessage("NFC 설정 오류 입니다.");
            reqCallback.getBody(nfcError);
            return;
        }

        if (!super.isInitialized()) {
            EVMPResult notRegistered = new EVMPResult();
            super.failRegistrationRequired(notRegistered, reqCallback);
            return;
        }

        if (intent == null) {
            EVMPResult missingParam = new EVMPResult();
            missingParam.setStatusCode(EVMPResultCode.EVMP_ERROR_REQUIRED_PARAMETER);
            missingParam.setResultMessage("필수 파라미터가 없습니다.");
            reqCallback.getBody(missingParam);
            return;
        }

        // 1. : 리스트에 카드가 있는지 확인
        CardRecord checkCard = null;

        // Cards are matched on cardNumber, the same key memberCardDelete uses.
        for (CardRecord card : cardList) {
            if (card.cardNumber.equals(cardId)) {
                checkCard = card;
                break;
            }
        }

        if (checkCard == null) {
            EVMPResult cardDeleteErrorResult = new EVMPResult();
            cardDeleteErrorResult.setStatusCode(EVMPResultCode.EVMP_CARD_ERASED_CARD);
            cardDeleteErrorResult.setResultMessage("이미 삭제된 카드입니다.");
            reqCallback.getBody(cardDeleteErrorResult);
            return;
        }

        // nextInt(9999) yields 0 to 9998; the same value is saved in preferences and put in the
        // Intent extra "instantKey" before emulation starts.
        int instantKey = new SecureRandom().nextInt(9999);
        preferences.saveInstantKey(instantKey);

        intent.putExtra("instantKey", instantKey);
        // Emulation uses the FCI number and offline card type of the matched record.
        startCardEmulation(intent, checkCard.cardFciNumber, checkCard.offlineCardType, reqCallback);
    }

    @Keep
    public void offlineCardRegister(final String sdkId_, Intent intent, final EVMPCallback<EVMPCardRegisterResult> reqCallback) {
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            EVMPCardRegisterResult nfcError = new EVMPCardRegisterResult();
            nfcError.setStatusCode(EVMPResultCode.EVMP_NFC_ENABLE_ERROR);
            nfcError.setResultMessage("NFC 설정 오류 입니다.");
            reqCallback.getBody(nfcError);
            return;
        }

        if (!super.isInitialized()) {
            EVMPCardRegisterResult notRegistered = new EVMPCardRegisterResult();
            super.failRegistrationRequired(notRegistered, reqCallback);
            return;
        }

        if (intent == null) {
            EVMPCardRegisterResult missingParam = new EVMPCardRegisterResult();
            missingParam.setStatusCode(EVMPResultCode.EVMP_ERROR_REQUIRED_PARAMETER);
            missingParam.setResultMessage("필수 파라미터가 없습니다.");
            reqCallback.getBody(missingParam);
            return;
        }

        if (!super.isSdkIdMatch(sdkId_)) {
            EVMPCardRegisterResult mismatch = new EVMPCardRegisterResult();
            super.failSdkIdMismatch(mismatch, reqCallback);
            return;
        }

        if (cardList.size() >= 10) {
            EVMPCardRegisterResult result = new EVMPCardRegisterResult();
            result.setStatusCode(EVMPResultCode.EVMP_CARD_REGISTER_EXCEED);
            result.setResultMessage("최대 10 장까지 발급가능합니다");
            reqCallback.getBody(result);
            return;
        }

        sdkId = sdkId_;

        // 1. : 카드 발급
        EVMPCallback<EVMPCardRegisterResult> responseCallback = response -> {
            // On success a fresh instant key is stored and added to the Intent, and
            // startCardRegister receives the caller's callback, so the final result comes from the
            // NFC registration, not the server.
            if (response.getStatusCode().equals(EVMPResultCode.EVMP_SUCCESS)) {

                int instantKey = new SecureRandom().nextInt(9999);

                preferences.saveInstantKey(instantKey);

                intent.putExtra("instantKey", instantKey);

                startCardRegister(intent, reqCallback);
            } else {
                // A failed server step forwards the server result without touching NFC.
                notifyCallback(response, reqCallback);
            }
        };
        apiClient.prepare();
        apiClient.sdkId = sdkId_;
        Call<ResponseBody> call = apiClient.apiService.addOfflineCard(sdkId_);
        call.enqueue(new CardRegisterCallback(apiClient.repository, responseCallback));
    }

    @Keep
    public void registerSdk(EVMPUserInfo userInfo
            , final String spId_
            , final String androidId
            , final String encKey_
            , final String tid_
            , final EVMPCallback<EVMPRegisterResult> callback){

        // 0. : 파라미터 체크
        this.spId = spId_;
        // The keys are stored before the parameter check so getMissingField can read them; this
        // path passes true as the first flag, while re-enrollment and sync pass false.
        this.appKey = androidId;
        this.encKey = encKey_;
        this.tid = tid_;

        String missingParam = getMissingField(true, false);
        if (!missingParam.isEmpty()) {
            EVMPRegisterResult missingResult = new EVMPRegisterResult();
            super.failMissingParameter(missingResult, missingParam, callback);
            return;
        }

        // 1. : prefs 에 sdk id 존재 여부 확인
        if (!preferences.getSdkId().isEmpty()) {
            EVMPRegisterResult sdkExist = new EVMPRegisterResult();
            sdkExist.setStatusCode(EVMPResultCode.EVMP_SDK_EXIST_ERROR);
            sdkExist.setResultMessage("SDK 내부에 저장된 SDK ID 가 존재합니다.");
            callback.getBody(sdkExist);
            return;
        }

        //암호화키 값 설정
        encKey = encKey_;

        // 2. : SDK 등록
        EVMPCallback<SdkResult> responseCallback = response -> handleSdkRegisterResponse(callback, response);
        // The client is prepared before deviceUuid is read from it, and the same UUID is sent as
        // "deviceUUID" alongside any userInfo fields.
        apiClient.prepare();
        apiClient.transactionPrefix = spId_;
        apiClient.deviceId = androidId;
        apiClient.pendingTid = tid_;
        String deviceUuid = apiClient.deviceUuid;
        HashMap<String, Object> params = new HashMap<>();
        if (userInfo != null) {
            userInfo.putData(params);
        }
        params.put("deviceUUID", deviceUuid);
        Call<ResponseBody> call = apiClient.apiService.addSdk(params);
        call.enqueue(new SdkRegisterCallback(apiClient.repository, responseCallback));
    }

    @Keep
    public void resetSdk(final String spId_, final String androidId, final EVMPCallback<EVMPResult> callback) {
        this.spId = spId_;
        this.appKey = androidId;

        String missingParam = "";
        // Only spId and appKey are required, checked in that order, so when both are blank the
        // reported name is "spId".
        if (isBlank(spId_)) {
            missingParam = "spId";
        } else if (isBlank(appKey)) {
            missingParam = "appKey";
        }
        if (!missingParam.isEmpty()) {
            EVMPRegisterResult missingResult = new EVMPRegisterResult();
            super.failMissingParameter(missingResult, missingParam, callback);
            return;
        }

        // The reset request targets the saved id, not a caller-supplied one.
        if (!preferences.getSdkId().isEmpty()) {
            String savedSdkId = preferences.getSdkId();
            EVMPCallback<SdkResult> responseCallback = response -> handleSdkResetResponse(callback, response);
            apiClient.transactionPrefix = spId_;
            apiClient.deviceId = androidId;
            apiClient.sdkId = savedSdkId;
            Call<ResponseBody> call = apiClient.apiService.resetSdk(savedSdkId);
            call.enqueue(new GenericCallback(apiClient.repository, responseCallback));
        } else {
            // empty 이면 이미 삭제된 것으로 판단
            EVMPResult alreadyDeleted = new EVMPResult();
            // With no saved id there is nothing to reset, so success with an empty message is
            // reported without a request.
            alreadyDeleted.setStatusCode(EVMPResultCode.EVMP_SUCCESS);
            alreadyDeleted.setResultMessage("");
            notifyCallback(alreadyDeleted, callback);
        }
    }

    @Keep
    public void setNFCEnableWhenCardRead(boolean isEnable) {
        // apply writes to disk in the background, but later reads of the same SharedPreferences
        // see the value at once.
        SharedPreferences.Editor editor = preferences.prefs.edit();
        editor.putBoolean("EVMPSdkNFCEnableWhenCardRead", isEnable);
        editor.apply();
    }

    @Keep
    public boolean getNFCEnableWhenCardRead() {
        // This is the value onResume and onPause read: when it is true they skip foreground
        // dispatch.
        return preferences.isNfcEnabled();
    }

    @Keep
    public Boolean isNfcEnabled() {
        // Reports the device adapter's state, independent of the preference flag read by
        // getNFCEnableWhenCardRead.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * The server picked by the last setServerType, "dev" until then. Kotlin's serverType property
     * needs this getter.
     */
    @Keep
    public String getServerType() {
        return serverType;
    }

    @Keep
    public void setServerType(String type) {
        // The old client is released before the new one is built; fields such as transactionPrefix
        // and deviceId set on it do not carry over.
        if (apiClient != null) {
            apiClient.release();
        }
        apiClient = null;

        String devServerAddress = "https://dev.cardsdk.example:32423/app/";
        String prodServerAddress = "https://cardsdk.example:32423/app/";
        String serverAddress = prodServerAddress;

        // Only the exact string "dev" selects development; any other value, such as "prod",
        // selects production and stores SERVER_PRODUCTION. A null type throws NullPointerException
        // here.
        if (type.equals(SERVER_DEVELOPMENT)) {
            serverAddress = devServerAddress;
        }
        serverType = type.equals(SERVER_DEVELOPMENT) ? SERVER_DEVELOPMENT : SERVER_PRODUCTION;
        // The new client receives the base URL chosen above, the device's ANDROID_ID and the
        // package name.
        apiClient = new ApiClient(this.preferences, serverAddress
                , Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID)
                , this.context.getPackageName());
    }

    /**
     * Sets only the in-memory field. Preferences and apiClient keep their values.
     */
    @Keep
    public void setSdkId(String id) {
        this.sdkId = id;
    }

    @Keep
    public void syncSdk(final String spId_, final String deviceId, final String encKey_, final String sdkId_, final EVMPCallback<EVMPCardReRegisterResult> reqCallback) {
        spId = spId_;
        appKey = deviceId;
        encKey = encKey_;
        sdkId = sdkId_;

        String missingParam = super.getMissingField(false, false);
        if (!missingParam.isEmpty()) {
            EVMPCardReRegisterResult missingResult = new EVMPCardReRegisterResult();
            super.failMissingParameter(missingResult, missingParam, reqCallback);
            return;
        }

        if (!super.isSdkIdMatch(sdkId)) {
            EVMPCardReRegisterResult mismatch = new EVMPCardReRegisterResult();
            super.failSdkIdMismatch(mismatch, reqCallback);
            return;
        }

        EVMPCallback<SdkResult> responseCallback = response -> reRegisterCard(response, reqCallback);
        apiClient.prepare();
        apiClient.transactionPrefix = spId_;
        apiClient.deviceId = deviceId;
        apiClient.sdkId = sdkId_;
        Call<ResponseBody> call = apiClient.apiService.syncSdk(sdkId_);
        call.enqueue(new SdkSyncCallback(apiClient.repository, responseCallback));
    }

    public void onResume() {
        // Passing null filters and tech lists makes this activity receive every discovered tag
        // while it is in the foreground; the platform requires this call from onResume, paired
        // with the disable in onPause.
        if (nfcAdapter != null && !preferences.isNfcEnabled()) {
            nfcAdapter.enableForegroundDispatch(activity, nfcPendingIntent, null, null);
        }
    }

    public void onPause() {
        // Uses the same condition as onResume, so dispatch is disabled only where it was enabled,
        // provided the flag did not change in between.
        if (nfcAdapter != null && !preferences.isNfcEnabled()) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }
}
