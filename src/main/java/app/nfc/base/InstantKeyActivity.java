/*
 * Runs only when it is launched with a one-time key that matches the key stored in preferences.
 * Any other launch ends at once with RESULT_CANCELED. It also prepares a single-top PendingIntent
 * that relaunches its own runtime class.
 */
package app.nfc.base;

import app.sdk.model.PrefsStore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

public class InstantKeyActivity extends Activity {
    public PendingIntent restartIntent = null;

    public static final byte[] STATUS_OK = new byte[] {(byte) 0x90, (byte) 0x00};
    public static final byte[] STATUS_FILE_NOT_FOUND = new byte[] {(byte) 0x6A, (byte) 0x82};
    public PrefsStore sdkStore;
    public String aid = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdkStore = new PrefsStore(this);
        Intent intent = new Intent(this, this.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        restartIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        if (getIntent() != null) {
            try {
                int intentKey = getIntent().getIntExtra("instantKey", 0);
                int storedKey = sdkStore.prefs.getInt("InstantKey", 0);
                // The stored key is cleared before the comparison, so it is used up even when the
                // check fails. Example: intent 7 and stored 7 pass once; a second launch with 7
                // finds 0 and is cancelled.
                sdkStore.saveInstantKey(0); // 일회성이라 바로 삭제 처리
                if (intentKey > 0 && storedKey > 0 && intentKey == storedKey) {
                    //처리 진행
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } catch (Exception ignored) {
                finish();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the closing animation.
        overridePendingTransition(0, 0);
    }

}
