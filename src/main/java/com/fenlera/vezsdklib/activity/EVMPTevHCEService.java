package com.fenlera.vezsdklib.activity;

import app.nfc.CardCrypto;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Objects;

/**
 * Answers a SELECT for one of the two AIDs with the FCI passed in at start plus 9000. Every other
 * command gets ERROR_RESPONSE.
 */
public class EVMPTevHCEService extends HostApduService {
    public static final byte[] SELECT_TMONEY_APDU = new byte[] {
            (byte) 0x00, // CLA Class
            (byte) 0xA4, // INS Instruction
            (byte) 0x04, // P1 Parameter 1
            (byte) 0x00, // P2 Parameter 2
            (byte) 0x07, // Length

            (byte) 0xd4, (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x00, (byte) 0x01 // T-Money
    };

    public static final byte[] SELECT_CARD_APDU = new byte[] {
            (byte) 0x00, // CLA Class
            (byte) 0xA4, // INS Instruction
            (byte) 0x04, // P1 Parameter 1
            (byte) 0x00, // P2 Parameter 2
            (byte) 0x07, // Length

            (byte) 0xd4, (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x14, (byte) 0x00, (byte) 0x01
    };

    public static final byte[] ERROR_RESPONSE = new byte[] {(byte) 0x6A, (byte) 0x83};
    public String hceFci = "";
    /**
     * Any value other than 2 selects the first AID.
     */
    public int aidType = 1; // 1: D4100000030001, 2: D4100000140001

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // Compare AID
        byte[] selectAid = SELECT_TMONEY_APDU;
        if (aidType == 2) {
            selectAid = SELECT_CARD_APDU;
        }

        // Only the first selectAid.length bytes are compared, so a SELECT with trailing bytes such
        // as Le still matches. Shorter commands never match.
        if (selectAid.length <= commandApdu.length) {
            int diff = 0;
            // Collects differences over every byte instead of stopping at the first mismatch.
            for (int i = 0; i < selectAid.length; i++) {
                diff |= selectAid[i] ^ commandApdu[i];
            }

            if (diff == 0) {
                // With an empty FCI the reply is only 9000, and EVMPHceActivity gets no broadcast
                // and stays open.
                if (!hceFci.isEmpty()) {
                    Intent intent = new Intent("evmp_detective");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }

                return CardCrypto.hexToBytes(hceFci + "9000");
            }
        }

        return ERROR_RESPONSE;
    }

    @Override
    public void onDeactivated(int reason) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start overwrites the FCI and AID type from the previous one, and a restart without
        // an intent keeps them. A missing "HCE-FCI" extra means an empty FCI, a missing "CARD_AID"
        // extra means 1.
        if (intent != null) {
            hceFci = Objects.toString(intent.getStringExtra("HCE-FCI"), "");
            aidType = intent.getIntExtra("CARD_AID", 1);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
