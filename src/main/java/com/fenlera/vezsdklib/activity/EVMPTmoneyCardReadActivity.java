package com.fenlera.vezsdklib.activity;

import app.nfc.CardCrypto;
import app.nfc.base.InstantKeyActivity;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a card's FCI over IsoDep by SELECTing aid. Results are RESULT_OK with "Card-FCI" and
 * "Card-Number", 2 or 0 for other status words, and 3 on IOException.
 */
public class EVMPTmoneyCardReadActivity extends InstantKeyActivity implements NfcAdapter.ReaderCallback {
    public EVMPTmoneyCardReadActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.aid = "D4100000030001";
    }

    @Override
    public void onResume() {
        super.onResume();

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            if (!sdkStore.isNfcEnabled()) {
                adapter.enableForegroundDispatch(this, restartIntent, null, null);
            }
            // Only type A and B tags, with no NDEF probing.
            adapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            if (!sdkStore.isNfcEnabled()) {
                adapter.disableForegroundDispatch(this);
            }
            adapter.disableReaderMode(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        Intent intent = new Intent();
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null) {
            byte[] response;

            try {
                isoDep.connect();

                // Select AID
                String cmdString =
                        "00A40400" + String.format("%02X", aid.length() / 2) + aid;
                // Built from aid. "D4100000030001" is 14 hex characters, so Lc is 07 and the
                // command is 00A4040007D4100000030001.
                response = isoDep.transceive(CardCrypto.hexToBytes(cmdString));

                // The last two bytes are the status word, and the payload is everything before
                // them.
                byte[] statusWord = { response[response.length - 2], response[response.length - 1] };
                byte[] payload = Arrays.copyOf(response, response.length - 2);
                if (Arrays.equals(STATUS_OK, statusWord)) {
                    // FCI TLV
                    String fci = CardCrypto.bytesToHex(payload);
                    intent.putExtra("Card-FCI", fci);
                    // Hex characters 16 to 31 of the FCI, i.e. payload bytes 8 to 15.
                    intent.putExtra("Card-Number", fci.substring(16, 32));
                    setResult(RESULT_OK, intent);
                } else if (Arrays.equals(STATUS_FILE_NOT_FOUND, statusWord)) {
                    setResult(2);
                } else {
                    setResult(RESULT_CANCELED);
                }

                finish();
                return;
            } catch (IOException e) {
                setResult(3);
            } finally {
                try {
                    isoDep.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Reached for a non-IsoDep tag, where no result is set, or after an IOException, where the
        // result is 3.
        finish();
    }
}
