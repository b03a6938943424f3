/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * unwrapped Base64. Both directions build the key through buildAesKey, which keeps only the first
 * 16 characters of the secret and also records them in the static iv field. The same 16 key bytes
 * are then reused as the IV, so a string only decrypts with a secret that shares those 16
 * characters. The hex converters and the Android ID lookup stand apart from the cipher path.
 */
package app.nfc;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CardCrypto {

    // set by buildAesKey: the first 16 characters of the key
    public static String iv;

    public static String decrypt(String cipherText, String secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        SecretKeySpec keySpec = buildAesKey( secretKey );
        IvParameterSpec ivSpec = new IvParameterSpec( keySpec.getEncoded() );
        c.init( Cipher.DECRYPT_MODE, keySpec, ivSpec );
        // A wrong key or corrupted ciphertext normally surfaces here as BadPaddingException, while
        // input that is not Base64 fails earlier inside Base64.decode with
        // IllegalArgumentException.
        byte[] decodeByte = c.doFinal( Base64.decode( cipherText, Base64.NO_WRAP ) );
        return new String( decodeByte, StandardCharsets.UTF_8 );
    }

    public static String encrypt(String plainText, String secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        SecretKeySpec keySpec = buildAesKey( secretKey );
        IvParameterSpec ivSpec = new IvParameterSpec( keySpec.getEncoded() );
        c.init( Cipher.ENCRYPT_MODE, keySpec, ivSpec );
        byte[] encrypted = c.doFinal( plainText.getBytes( StandardCharsets.UTF_8 ) );
        return new String( Base64.encode( encrypted, Base64.NO_WRAP ) );
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
    }

    public static String bytesToHex(byte[] bytes) {
        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        // Each byte becomes two uppercase characters, and the mask maps negative bytes into
        // 0..255; for example (byte) -60 becomes 0xC4 and yields "C4".
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }

        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit is shifted into the high nibble and the second is added as the low
            // nibble; "0aFF" gives {0x0A, (byte) 0xFF}, and both letter cases are accepted.
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    public static SecretKeySpec buildAesKey(String key) {
        // Throws StringIndexOutOfBoundsException for keys shorter than 16 characters, which
        // CardManager catches alongside the crypto exceptions.
        iv = key.substring(0, 16);
        byte[] aesKey = new byte[16];
        byte[] keyBytes = iv.getBytes(StandardCharsets.UTF_8);
        // Every character encodes to at least one UTF-8 byte, so 16 characters always fill the
        // 16-byte array (AES-128); extra bytes from multibyte characters are dropped.
        System.arraycopy(keyBytes, 0, aesKey, 0, Math.min(keyBytes.length, aesKey.length));
        return new SecretKeySpec(aesKey, "AES");
    }
}
