/*
 * Pins CardCrypto to the card server's format. Encrypting a fixed card number under StubServers'
 * default key must give one known string on every run, and decrypting that string must restore the
 * number. The test also checks that hex output is uppercase while parsing accepts lowercase.
 */
package app.nfc

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServers

@RunWith(RobolectricTestRunner::class)
class CardCryptoTest {
    @Test
    fun cardNumbersGoRoundTheServersCipherAndApdusRoundHex() {
        // The card server's own encryption of this number with the default key
        val encrypted = "c5R8KI5p3pwEDHqRqKHorWD7BJctfniO0Q7tQ+7zPRQ="
        assertEquals(encrypted, CardCrypto.encrypt("1010012345678901", StubServers.DEFAULT_KEY))
        assertEquals("1010012345678901", CardCrypto.decrypt(encrypted, StubServers.DEFAULT_KEY))

        val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x07, 0xD4.toByte(), 0x10, 0x00, 0x00, 0x03, 0x00, 0x01)
        assertEquals("00A4040007D4100000030001", CardCrypto.bytesToHex(select))
        assertArrayEquals(select, CardCrypto.hexToBytes("00a4040007d4100000030001"))
    }
}
