/*
 * Wraps the private "evmp-pref" preferences. It reads the stored SDK id and card list, sets or
 * clears the one-time instant key, and appends cards to a JSON array kept as one string. The
 * getters return an empty string or false when a key is absent.
 */
package app.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefsStore {

    public final SharedPreferences prefs;

    public PrefsStore(Context ctx) {
        prefs = ctx.getSharedPreferences("evmp-pref", Context.MODE_PRIVATE);
    }

    public String getSdkId() {
        return prefs.getString("EVMPSdkId", "");
    }

    public String getCardList() {
        return prefs.getString("CardList", "");
    }

    public void saveInstantKey(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("InstantKey", value);
        edit.apply();
    }

    /**
     * Reads, changes and rewrites the whole array with no duplicate check, so saving the same card
     * twice stores it twice. Invalid stored JSON throws before anything is written. The alias is
     * not stored, and org.json drops a key whose value is null, so a null FCI leaves no
     * cardFCINumber entry.
     */
    public void saveCard(CardRecord card) throws JSONException {
        String prevJson = getCardList();
        JSONArray updatedArray;
        if (prevJson.isEmpty()) {
            updatedArray = new JSONArray();
        } else {
            updatedArray = new JSONArray(prevJson);
        }
        JSONObject cardObj = new JSONObject();
        try {
            cardObj.put("cardNumber", card.cardNumber);
            cardObj.put("cardFCINumber", card.cardFciNumber);
            cardObj.put("cardType", card.cardType);
            cardObj.put("offlineCardType", card.offlineCardType);
        } catch (JSONException ignored) {
            Log.getStackTraceString(ignored);
        }
        updatedArray.put(cardObj);
        String newCardList = updatedArray.toString();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CardList", newCardList);
        editor.apply();
    }

    public boolean isNfcEnabled() {
        return prefs.getBoolean("EVMPSdkNFCEnableWhenCardRead", false);
    }

}
