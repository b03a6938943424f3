/*
 * Registers two activity result launchers on the host activity, one for card registration and one
 * for card emulation, and forwards each result to the single resultListener that CardManager
 * installs just before launching. The listener is one-shot: each handler clears it after
 * delivering. Because registerForActivityResult must run before the activity reaches STARTED, the
 * helper has to be built early in the activity's lifecycle. The emulation handler also tears down
 * the HCE service and its dynamically registered AIDs.
 */
package app.nfc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.fenlera.vezsdklib.activity.EVMPTevHCEService;

public class NfcHceHelper {

    public ComponentActivity activity;                // parent Activity
    public CardEmulation cardEmulation;
    public ActivityResultLauncher<Intent> cardRegisterLauncher;
    public ActivityResultLauncher<Intent> hceLauncher;

    public HceResultListener resultListener = null;

    public NfcHceHelper(ComponentActivity ctx) {
        activity = ctx;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(ctx);
        cardEmulation = CardEmulation.getInstance(adapter);

        // 카드 등록 결과 처리
        cardRegisterLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onCardRegisterResult
        );

        // HCE 결과 처리
        hceLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                ComponentName comp = new ComponentName( activity, EVMPTevHCEService.class );
                String category = "other";
                // Removes the service's AIDs in the "other" category and then stops it, so no card
                // stays emulated after the activity returns; the listener always receives an empty
                // number and FCI.
                cardEmulation.removeAidsForService( comp, category );
                activity.stopService( new Intent( activity, EVMPTevHCEService.class ) );
                
                HceResultListener listener = resultListener;
                if (listener != null) {
                    listener.onResult(result.getResultCode(), "", "");
                }
                // Cleared even when no listener was set, so a stale listener never receives a
                // later result.
                resultListener = null;
            }
        );
    }

    public final void onCardRegisterResult(ActivityResult result) {
        if (resultListener == null) return;
        int resultCode = result.getResultCode();
        Intent data = result.getData();

        // With no result data, the listener gets "error" for both values and stays installed.
        if (data == null) {
            resultListener.onResult(resultCode, "error", "error");
            return;
        }

        String cardNumber = "";
        String cardFci = "";

        // Number and FCI are read only on success, and other codes pass empty strings; a missing
        // extra yields null.
        if (resultCode == Activity.RESULT_OK) {
            cardNumber = data.getStringExtra( "Card-Number" );
            cardFci = data.getStringExtra( "Card-FCI" );
        }

        resultListener.onResult(resultCode, cardNumber, cardFci);
        resultListener = null;
    }
}
