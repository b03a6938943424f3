package com.fenlera.vezsdklib.activity;

import app.nfc.base.InstantKeyActivity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

/**
 * Runs the card-emulation session. EVMPTevHCEService is the preferred service for the two AIDs
 * only while this activity is in front. The activity ends with RESULT_OK once the service reports
 * that a SELECT matched.
 */
public class EVMPHceActivity extends InstantKeyActivity {
    public static final int RESULT_FAILED = 0;
    /**
     * Must match the AIDs in EVMPTevHCEService's SELECT_TMONEY_APDU and SELECT_CARD_APDU. A SELECT
     * for any other AID is not routed through this registration.
     */
    public final List<String> aids = Arrays.asList("D4100000030001", "D4100000140001");
    public CardEmulation cardEmulation;

    public BroadcastReceiver detectiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Setting the result and calling finish() happen 500 ms after the broadcast, on the
            // main thread, not inside onReceive.
            handler.postDelayed(() -> {
                // A broadcast with any other action, or a null intent, ends the activity with
                // RESULT_FAILED.
                EVMPHceActivity.this.setResult(intent != null && "evmp_detective".equals(intent.getAction()) ?
                        RESULT_OK : RESULT_FAILED);
                EVMPHceActivity.this.finish();
            }, 500);
        }
    };

    public EVMPHceActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.aid = "D4100000030001"; // T-Money

        cardEmulation = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(this));

        IntentFilter intentFilter = new IntentFilter("evmp_detective");
        LocalBroadcastManager.getInstance(this).registerReceiver(detectiveReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The receiver is dropped here, so no result can be delivered by it after the activity
        // stops.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(detectiveReceiver);
        detectiveReceiver = null;

        // If the activity leaves the screen without finishing, the session is torn down. The
        // dynamic AIDs are removed, the service is stopped, and the activity finishes.
        if (!isFinishing()) {
            ComponentName componentName = new ComponentName(this, EVMPTevHCEService.class);
            cardEmulation.removeAidsForService(componentName, CardEmulation.CATEGORY_OTHER);
            stopService(new Intent(this, EVMPTevHCEService.class));
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null && !sdkStore.isNfcEnabled()) {
            adapter.disableForegroundDispatch(this);
        }

        // Android accepts a preferred service only from a resumed activity. So it is set in
        // onResume and cleared on every pause.
        cardEmulation.unsetPreferredService(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null && !sdkStore.isNfcEnabled()) {
            adapter.enableForegroundDispatch(this, restartIntent, null, null);
        }

        ComponentName componentName = new ComponentName(this, EVMPTevHCEService.class);
        // If the category disallows a foreground preference, no AIDs are registered and no service
        // is preferred.
        if (cardEmulation.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER)) {
            cardEmulation.registerAidsForService(componentName, CardEmulation.CATEGORY_OTHER, aids);
            cardEmulation.setPreferredService(this, componentName);
        }
    }
}
