/*
 * Keeps the in-memory list of registered cards and the credentials that unlock them, and drives
 * the card register, card use and re-register flows, reporting each outcome to an EVMPCallback as
 * a status code and message. Card numbers and FCIs arrive encrypted, either from a server
 * SdkResult or from the JSON card list in PrefsStore, and are decrypted with encKey through
 * CardCrypto before entering cardList, so encKey must be set first. Registration and emulation
 * hand an Intent to NfcHceHelper after installing a one-shot listener that routes the activity
 * result back here. Stored cards load on a worker thread, and the callback is posted back to the
 * main looper.
 */
package app.nfc;

import app.sdk.model.CardRecord;
import app.sdk.model.PrefsStore;
import app.sdk.model.ResultErrorHandler;
import app.sdk.model.SdkResult;

import app.sdk.network.ApiClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fenlera.vezsdklib.activity.EVMPTevHCEService;
import com.fenlera.vezsdklib.data.EVMPCardInfo;
import com.fenlera.vezsdklib.data.EVMPSdkInfo;
import com.fenlera.vezsdklib.keep.EVMPCallback;
import com.fenlera.vezsdklib.keep.EVMPCardListResult;
import com.fenlera.vezsdklib.keep.EVMPCardReRegisterResult;
import com.fenlera.vezsdklib.keep.EVMPCardRegisterResult;
import com.fenlera.vezsdklib.keep.EVMPResult;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CardManager extends ResultErrorHandler {

    public Context context = null;

    /**
     * Copy-on-write because the worker thread in fetchCardList adds cards while the main thread
     * scans or removes them; each loop iterates a snapshot and never throws
     * ConcurrentModificationException.
     */
    public List<CardRecord> cardList = new CopyOnWriteArrayList<>();

    public ApiClient apiClient;
    public PrefsStore preferences;
    public NfcHceHelper nfcHelper;

    /**
     * Must be at least 16 characters, since CardCrypto uses exactly its first 16; a shorter key
     * ends up in the failEncryptionKey paths.
     */
    public String encKey = null;
    public String sdkId = null;
    public String spId = null;
    public String appKey = null;

    /**
     * Checked only by getMissingField, and only when a tid is required; isInitialized ignores it.
     */
    public String tid = null;

    public static final int CARD_TYPE_ONLINE = 1;
    /**
     * New registrations are always stored with this type, and fetchCardList reports only cards of
     * this type.
     */
    public static final int CARD_TYPE_OFFLINE = 2;

    public static final String SYSTEM_TYPE_APP = "A";
    public static final String SYSTEM_TYPE_SERVER = "S";
    /**
     * Compared against sdkState in checkSdkState; only the app value lets the SDK proceed.
     */
    public static final String SYSTEM_TYPE_TOTAL = "T";


    /**
     * SDK ID 일치 여부 확인
     */
    public boolean isSdkIdMatch(String sdkId) {
        // A null or empty id never matches, even when the stored id is empty too.
        if (sdkId == null || sdkId.isEmpty()) return false;
        return sdkId.equals(preferences.getSdkId());
    }

    public final boolean isCardRegistered(String cardNumber) {
        // Linear scan by plain card number; callers rely on it to keep cardList free of duplicate
        // numbers.
        if (cardList.size() == 0) return false;
        for (CardRecord card : cardList) {
            if (card.cardNumber.equals(cardNumber)) return true;
        }
        return false;
    }

    public final void loadCardList(String cardData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Expects a JSON array of objects with cardNumber, an encrypted cardFCINumber, cardType
        // and offlineCardType; an empty string means nothing is stored.
        if (cardData.isEmpty()) return;
        JSONArray jsonCards = new JSONArray(cardData);
        for (int i = 0; i < jsonCards.length(); i++) {
            JSONObject jsonObject = jsonCards.getJSONObject(i);
            String cardNumber = jsonObject.getString("cardNumber");
            // Known numbers are skipped before decrypting, so reloading the same stored list adds
            // nothing. If a JSONException aborts the loop, cards added before the malformed entry
            // stay in the list.
            if (isCardRegistered(cardNumber)) continue;
            String cardFci = jsonObject.getString("cardFCINumber");
            // Only the FCI is decrypted; the stored card number is used as it stands.
            cardFci = CardCrypto.decrypt(cardFci, encKey);
            int cardType = jsonObject.getInt("cardType");
            int offlineCardType = jsonObject.getInt("offlineCardType");
            CardRecord card = new CardRecord(cardNumber, cardFci, cardType);
            card.offlineCardType = offlineCardType;
            if (!isCardRegistered(cardNumber)) cardList.add(card);
        }
    }

    /**
     * Returns the alias of the first card whose number matches, otherwise the encrypted card
     * number, or null when encryption fails, for example with a missing or short encKey.
     */
    public String getCardNumberFromCardList(String cardNumber) {
        String alias = null;
        for (CardRecord card : cardList) {
            if (card.cardNumber.equals(cardNumber)) {
                alias = card.cardAlias;
                break;
            }
        }

        // not in the list: derive it by encrypting the card number
        if (alias == null) {
            try {
                alias = CardCrypto.encrypt(cardNumber, encKey);
            } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | StringIndexOutOfBoundsException e) {
                Log.getStackTraceString(e);
            }
        }

        return alias;
    }

    public void setPackageName(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            // A null or empty name falls back to this default, so apiClient always receives a
            // value.
            packageName = "com.mobile1";
        }
        apiClient.packageName = packageName;
    }

    public void removeCard(CardRecord cardRecord, boolean isAlias) {
        if (cardList.size() == 0) return;
        if (cardRecord == null) return;
        // isAlias picks which field identifies the card; a record whose chosen field is empty
        // removes nothing.
        String cardKey = isAlias ? cardRecord.cardAlias : cardRecord.cardNumber;
        if (TextUtils.isEmpty(cardKey)) return;
        CardRecord targetFind = null;
        for (CardRecord item : cardList) {
            String itemKey = isAlias ? item.cardAlias : item.cardNumber;
            if (cardKey.equals(itemKey)) {
                targetFind = item;
                break;
            }
        }
        // Only the first matching record is removed.
        if (targetFind != null) cardList.remove(targetFind);
    }

    public List<EVMPCardInfo> registerCards(List<CardRecord> tmoneyCardList) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        List<EVMPCardInfo> modelList = new ArrayList<>();

        if ( tmoneyCardList != null && tmoneyCardList.size() != 0 ) {
            // Each record is decrypted in place, so the caller's objects change and must not be
            // passed in again. The returned list covers every input card, including ones already
            // in cardList. An exception stops the loop with the earlier cards already decrypted
            // and added.
            for ( CardRecord card : tmoneyCardList ) {
                decryptCard(card);
                if ( !isCardRegistered( card.cardNumber ) ) {
                    cardList.add( card );
                }
                modelList.add( card.toEvmpCardInfo() );
            }
        }
        return modelList;
    }

    private void handleCardRegister(EVMPCallback callback, int resultCode, String cardNumber, String cardFci) {
        // With no callback nothing is saved, because this return comes before the save.
        if (callback == null) return;
        EVMPCardRegisterResult result = new EVMPCardRegisterResult();

        // RESULT_OK with a known number reports C999 with the already-registered message;
        // RESULT_OK with a new number saves the card and reports 0000; code 2 reports C995; any
        // other code, including cancel, reports C998.
        if (resultCode == Activity.RESULT_OK) {
            if (isCardRegistered(cardNumber)) {
                result.setCardInfo(cardNumber, CARD_TYPE_OFFLINE);
                result.setStatusCode("C999");
                result.setResultMessage("이미 등록된 카드입니다.");
            } else {
                try {
                    // Encryption runs before the record exists, so a bad encKey leaves nothing
                    // saved and nothing added.
                    String encryptedFci = CardCrypto.encrypt(cardFci, encKey);
                    CardRecord card = new CardRecord(cardNumber, cardFci, encryptedFci, CARD_TYPE_OFFLINE);
                    // A JSONException from saving is reported as a read failure, and the card is
                    // then not added to cardList.
                    preferences.saveCard(card);
                    card.cardFciNumber = cardFci; // saved encrypted, kept plain in memory for HCE
                    cardList.add(card);
                    result.setCardInfo(cardNumber, CARD_TYPE_OFFLINE);
                    result.setStatusCode("0000");
                } catch (JSONException e) {
                    Log.getStackTraceString(e);
                    failCardRead(result);
                } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | StringIndexOutOfBoundsException e) {
                    Log.getStackTraceString(e);
                    failEncryptionKey(result);
                }
            }
        } else if (resultCode == 2) {
            result.setStatusCode("C995");
            result.setResultMessage("티머니카드가 아닙니다.");
        } else {
            result.setStatusCode("C998");
            result.setResultMessage("카드등록이 취소되었습니다.");
        }

        notifyCallback(result, callback);
    }

    public String checkSdkState(SdkResult response) {
        // Any state other than the app value yields S995, and the total value first clears the
        // stored card list and SDK id so the next load starts empty. Example: state "S" returns
        // S995 without touching preferences, and state "A" with required version "1.1.0" returns
        // S996.
        if (!response.sdkInfo.sdkState.equals(SYSTEM_TYPE_APP)) {
            if (response.sdkInfo.sdkState.equals(SYSTEM_TYPE_TOTAL)) {
                SharedPreferences.Editor editor = preferences.prefs.edit();
                editor.putString("CardList", "");
                editor.putString("EVMPSdkId", "");
                editor.apply();
            }
            return "S995";
        } else if (isSdkUpdateRequired(response.sdkInfo.requiredUpdateVersion)) {
            return "S996";
        } else {
            return "0000";
        }
    }

    public void reRegisterCard(SdkResult response, EVMPCallback<EVMPCardReRegisterResult> callback) {
        // S995 and S996 go straight to callback.getBody without the null check that notifyCallback
        // applies.
        if (isSuccess(response)) {
            String sdkState = checkSdkState(response);
            if (sdkState.equals("S995")) {
                EVMPCardReRegisterResult result = new EVMPCardReRegisterResult();
                result.setStatusCode("S995");
                result.setResultMessage("SDK 사용에 문제가 발생했습니다.");
                callback.getBody(result);
                return;
            } else if (sdkState.equals("S996")) {
                EVMPCardReRegisterResult result = new EVMPCardReRegisterResult();
                result.setStatusCode("S996");
                result.setResultMessage("필수 업데이트가 존재합니다.");
                callback.getBody(result);
                return;
            }

            EVMPCardReRegisterResult result = new EVMPCardReRegisterResult();
            // The sync writes its status into this shared result, which finishReRegister then
            // completes with SDK info and the card list.
            syncSdkData(response, result, syncResult -> finishReRegister(response, result, callback, syncResult));
        } else {
            EVMPCardReRegisterResult result = new EVMPCardReRegisterResult();
            result.setStatusCode(response.getStatusCode());
            result.setResultMessage(response.getResultMessage());
            notifyCallback(result, callback);
        }
    }

    private void finishReRegister(SdkResult sdkResponse, EVMPCardReRegisterResult result, EVMPCallback callback, EVMPResult syncResult) {
        EVMPSdkInfo sdkInfo = new EVMPSdkInfo();
        sdkInfo.setSdkId( sdkResponse.sdkInfo.sdkId );
        sdkInfo.setSdkState( sdkResponse.sdkInfo.sdkState );
        sdkInfo.setSdkVersion( sdkResponse.sdkInfo.sdkVersion );
        result.setSdkInfo(sdkInfo);

        List<EVMPCardInfo> modelList = new ArrayList<>();
        // Lists every card in memory, online and offline, whereas fetchCardList keeps only offline
        // cards.
        for (CardRecord card : cardList) {
            modelList.add(card.toEvmpCardInfo());
        }
        result.setCardList(modelList);
        notifyCallback(result, callback);
    }

    private void handleCardUseResult(EVMPCallback callback, int resultCode, String cardNumber, String cardFci) {
        EVMPResult result = new EVMPResult();

        // Any other code, including a cancelled emulation, reports C994; the card number and FCI
        // play no part.
        if (resultCode == Activity.RESULT_OK) {
            result.setStatusCode("0000");
            result.setResultMessage("성공");
        } else {
            result.setStatusCode("C994");
            result.setResultMessage("카드 사용이 취소되었습니다.");
        }

        notifyCallback(result, callback);
    }

    public void syncSdkData(SdkResult response, EVMPResult result, EVMPCallback<EVMPResult> callback) {
        // Clearing first makes the server list replace what was in memory; requestCardList later
        // merges stored cards back and skips numbers already present.
        cardList.clear();

        List<CardRecord> dataList = response.cardList;
        if (dataList != null && dataList.size() > 0) {
            try {
                for (CardRecord card : dataList) {
                    decryptCard(card);
                    cardList.add(card);
                }
            } catch (Exception e) {
                Log.getStackTraceString(e);
                failEncryptionKey(result);
                callback.getBody(new EVMPResult());
                return;
            }
        }

        // The server status stands unless loading the stored list fails, in which case that
        // failure overwrites it.
        result.setStatusCode(response.getStatusCode());
        result.setResultMessage(response.getResultMessage());

        requestCardList(syncResult -> {
            if (!isSuccess(syncResult)) {
                result.setStatusCode(syncResult.getStatusCode());
                result.setResultMessage(syncResult.getResultMessage());
            }
            callback.getBody(new EVMPResult());
        });
    }

    public void decryptCard(CardRecord card) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Decrypts in place, so each record must hold Base64 ciphertext and pass through here
        // exactly once; a second call would try to decrypt plain text.
        card.cardNumber = CardCrypto.decrypt(card.cardNumber, encKey);
        card.cardFciNumber = CardCrypto.decrypt(card.cardFciNumber, encKey);
    }

    public void startCardRegister(Intent intent, EVMPCallback<EVMPCardRegisterResult> callback) {
        NfcHceHelper helper = nfcHelper;
        // The listener is installed before launching so the helper can route the single result
        // back; the helper clears it after delivery.
        helper.resultListener = (resultCode, cardNumber, cardFci) -> handleCardRegister(callback, resultCode, cardNumber, cardFci);
        helper.cardRegisterLauncher.launch(intent);
    }

    public void startCardEmulation(Intent intent, String cardFci, int aidId, EVMPCallback<EVMPResult> callback) {
        NfcHceHelper helper = nfcHelper;
        helper.resultListener = (resultCode, cardNumber, resultFci) -> handleCardUseResult(callback, resultCode, cardNumber, resultFci);
        // The service starts after the emulation activity is launched and receives the plain FCI
        // and the AID id as extras; the helper's HCE result handler stops it again and removes its
        // AIDs.
        helper.hceLauncher.launch(intent);
        Intent hceIntent = new Intent(helper.activity, EVMPTevHCEService.class);
        hceIntent.putExtra("HCE-FCI", cardFci);
        hceIntent.putExtra("CARD_AID", aidId);
        helper.activity.startService(hceIntent);
    }

    public final String getMissingField(boolean isTidRequired, boolean skipEncKeyCheck) {
        // Returns the first missing field in this fixed order, or an empty string. sdkId is needed
        // only when no tid is required, and tid only when it is. Example: with isTidRequired true,
        // spId and appKey set, encKey empty and skipEncKeyCheck false, the result is "encKey".
        if (isBlank(spId)) return "spId";
        if (isBlank(appKey)) return "appKey";
        if (isBlank(sdkId) && !isTidRequired) return "sdkId";
        if (isBlank(encKey) && !skipEncKeyCheck) return "encKey";
        if (isBlank(tid) && isTidRequired) return "tid";
        return "";
    }

    public void requestCardList(EVMPCallback<EVMPCardListResult> callback) {
        EVMPCardListResult result = new EVMPCardListResult();
        // Parsing and decryption run off the main thread, but the callback still runs on the main
        // thread.
        new Thread(() -> fetchCardList(result, callback)).start();
    }

    private void fetchCardList(EVMPCardListResult result, EVMPCallback callback) {
        try {
            String cardData = preferences.getCardList();
            loadCardList(cardData);
            result.setStatusCode("0000");

            List<EVMPCardInfo> modelList = new ArrayList<>();
            for (CardRecord card : cardList) {
                // Only offline cards are reported, though online cards loaded earlier remain in
                // cardList.
                if (card.cardType == CARD_TYPE_OFFLINE) {
                    modelList.add(card.toEvmpCardInfo());
                }
            }
            result.setCardList(modelList);
        } catch (JSONException e) {
            Log.getStackTraceString(e);
            failCardRead(result);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | StringIndexOutOfBoundsException e) {
            Log.getStackTraceString(e);
            failEncryptionKey(result);
        } finally {
            // Posting from finally guarantees the callback fires once per request, on the main
            // looper, even when loading fails.
            new Handler(Looper.getMainLooper()).post(() -> callback.getBody(result));
        }
    }

    public boolean isInitialized() {
        // All four credentials must be non-empty; tid is not part of this check.
        if (isBlank(spId)) return false;
        if (isBlank(appKey)) return false;
        if (isBlank(sdkId)) return false;
        return !isBlank(encKey);
    }

    // true when the given version is newer than this SDK's own version
    public final boolean isSdkUpdateRequired(String currentVersion) {
        // Compares numerically part by part and stops at the first difference. Example: "1.1.0"
        // against "1.0.6" ties on 1, then 1 exceeds 0, so the result is true; "1.0" against
        // "1.0.6" compares only two parts, ties on both, and returns false.
        if (currentVersion == null || currentVersion.isEmpty()) return false;
        
        String[] required = "1.0.6".split("\\.");
        String[] current = currentVersion.split("\\.");
        
        int length = Math.min(required.length, current.length);
        
        for (int i = 0; i < length; i++) {
            try {
                int reqPart = Integer.parseInt(required[i]);
                int curPart = Integer.parseInt(current[i]);
                
                if (reqPart < curPart) {
                    return true;
                } else if (reqPart > curPart) {
                    return false;
                }
            } catch (Exception e) {
                // A part that is not a number is logged and skipped, and the comparison moves on
                // to the next part.
                Log.getStackTraceString(e);
            }
        }
        
        return false;
    }

    public <T> void notifyCallback(T result, EVMPCallback<T> callback) {
        // A null callback or a null result is dropped silently.
        if (callback != null && result != null) {
            callback.getBody(result);
        }
    }

    public boolean isBlank(String value) {
        // Whitespace-only strings count as present.
        return value == null || value.isEmpty();
    }


}
