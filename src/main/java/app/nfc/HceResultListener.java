/*
 * Lets a caller receive a result code and optional card strings through one callback.
 */
package app.nfc;

/**
 * Single-method listener. onResult receives the activity result code and, for a card read, the
 * card number and FCI.
 */
public interface HceResultListener {
    void onResult(int resultCode, String cardNumber, String cardFci);
}
