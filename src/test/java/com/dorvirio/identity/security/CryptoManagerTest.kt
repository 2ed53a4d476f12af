/*
 * Checks CryptoManager's authenticated encryption: base64 output that differs on every call, a
 * round trip under the same AAD and a tag failure under another. It also pins the exact messages
 * for a payload that is too short and for one with a wrong IV-length byte.
 */
package com.dorvirio.identity.security

import android.util.Base64
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {

    private fun secret() = "account list".toByteArray()

    @Test
    fun encryptsUnderAnAadAndDecryptsBack() {
        val plaintext = secret()
        val first = CryptoManager.encrypt(plaintext, "user-1")
        // encrypt zeroes the plaintext array it was given, so the test compares against a fresh
        // secret().
        assertArrayEquals(ByteArray(plaintext.size), plaintext)
        // Two encryptions of the same input differ, so a fresh IV or nonce is drawn each call.
        assertNotEquals(first, CryptoManager.encrypt(secret(), "user-1"))
        assertArrayEquals(secret(), CryptoManager.decrypt(first, "user-1"))
        assertThrows(AEADBadTagException::class.java) { CryptoManager.decrypt(first, "user-2") }
    }

    @Test
    fun malformedPayloadsAreRefused() {
        // 13 bytes is below the length the decoder accepts, so this fails before any IV handling.
        val short = Base64.encodeToString(ByteArray(13) { 12 }, Base64.NO_WRAP)
        assertEquals(
            "Malformed ciphertext payload: insufficient length",
            assertThrows(IllegalArgumentException::class.java) { CryptoManager.decrypt(short, "user-1") }.message
        )
        val payload = Base64.decode(CryptoManager.encrypt(secret(), "user-1"), Base64.NO_WRAP)
        // The first decoded byte holds the IV length. 16 is refused, and the message echoes that
        // value.
        payload[0] = 16
        val badIvLength = Base64.encodeToString(payload, Base64.NO_WRAP)
        assertEquals(
            "Invalid IV length in ciphertext: 16",
            assertThrows(IllegalArgumentException::class.java) { CryptoManager.decrypt(badIvLength, "user-1") }.message
        )
    }
}
