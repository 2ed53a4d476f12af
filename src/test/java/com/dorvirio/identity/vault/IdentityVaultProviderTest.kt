/*
 * Drives IdentityVaultProvider directly through ContentResolver.call with raw method names and
 * extras keys, the string contract the SDK relies on. The tests cover saving with an explicit
 * active id, logout, token claims, empty payloads, refusals, replay and clock-skew checks, and the
 * per-minute rate limit. Sync notifications are counted on URI_SYNC_STATE through the shadow
 * resolver. Calls come from the test's own UID, which the caller gate accepts.
 */
package com.dorvirio.identity.vault

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.dorvirio.identity.TWO_ACCOUNTS
import com.dorvirio.identity.saveAccounts
import com.dorvirio.identity.security.CryptoManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdentityVaultProviderTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val vaultUri = Uri.parse("content://com.dorvirio.identity.vault")

    private fun call(method: String, vararg extras: Pair<String, Any>): Bundle {
        val bundle = Bundle()
        for ((key, value) in extras) {
            // Only Long values stay typed, so the timestamp extra arrives as a long and everything
            // else as a string.
            if (value is Long) bundle.putLong(key, value) else bundle.putString(key, value.toString())
        }
        return context.contentResolver.call(vaultUri, method, null, bundle)!!
    }

    /**
     * Counts every notification on that URI since the test began, so the value accumulates across
     * calls within one test.
     */
    private fun syncNotifications() =
        shadowOf(context.contentResolver).notifiedUris.count { it.uri == IdentityVaultProvider.URI_SYNC_STATE }

    @Test
    fun savedAccountsReadBackWithActiveId() {
        val saved = call(
            "save_accounts",
            "extra_accounts_payload" to TWO_ACCOUNTS,
            "extra_master_token" to "master-1",
            "extra_target_account_id" to "b2"
        )
        assertTrue(saved.getBoolean("result_success"))
        // One notification per successful save.
        assertEquals(1, syncNotifications())

        val read = call("get_accounts")
        assertEquals(2, JSONArray(read.getString("result_accounts_json")).length())
        assertEquals("b2", read.getString("result_active_account_id"))

        val cursor = context.contentResolver.query(IdentityVaultProvider.URI_ACCOUNTS, null, null, null, null)!!
        val active = mutableMapOf<String, Int>()
        // In the cursor, column 0 is the account id and column 4 the active flag as 0 or 1.
        while (cursor.moveToNext()) active[cursor.getString(0)] = cursor.getInt(4)
        assertEquals(mapOf("a1" to 0, "b2" to 1), active)
    }

    @Test
    fun logoutClearsAccountsAndMasterToken() {
        saveAccounts(context)
        assertTrue(call("logout").getBoolean("result_success"))
        // 2 is one notification from saveAccounts plus one from logout.
        assertEquals(2, syncNotifications())

        val read = call("get_accounts")
        assertEquals("[]", read.getString("result_accounts_json"))
        // With no account active, the id comes back as an empty string, not null.
        assertEquals("", read.getString("result_active_account_id"))
        assertFalse(call("get_delegated_token").getBoolean("result_success"))
    }

    @Test
    fun delegatedTokenCarriesAudienceSubjectAndThumbprint() {
        saveAccounts(context)
        call("switch_active_account", "extra_target_account_id" to "b2")
        val result = call("get_delegated_token", "extra_target_audience" to context.packageName, "extra_dpop_jkt" to "jkt-1")
        assertTrue(result.getBoolean("result_success"))

        // The delegated token is a CryptoManager ciphertext with the audience as AAD, so it
        // decrypts only with that same package name.
        val claims = JSONObject(String(CryptoManager.decrypt(result.getString("result_delegated_token")!!, context.packageName)))
        assertEquals(context.packageName, claims.getString("aud"))
        assertEquals("b2", claims.getString("sub"))
        assertEquals("jkt-1", claims.getJSONObject("cnf").getString("jkt"))
    }

    @Test
    fun emptyPayloadClearsEverything() {
        // A blank string and a padded empty array both clear the vault. Each pass saves again
        // first, so there is always something to clear.
        for (payload in listOf("", " [] ")) {
            saveAccounts(context)
            assertTrue(saveAccounts(context, payload).getBoolean("result_success"))
            assertEquals("[]", call("get_accounts").getString("result_accounts_json"))
            assertFalse(call("get_delegated_token").getBoolean("result_success"))
        }
    }

    @Test
    fun refusedRequests() {
        // A switch without a target id is refused, and an unknown method gives a failure bundle
        // rather than an exception.
        assertFalse(call("switch_active_account").getBoolean("result_success"))
        assertFalse(call("no_such_method").getBoolean("result_success"))

        // An empty master token counts as no session when a token is requested.
        saveAccounts(context, masterToken = "")
        assertEquals("No active session in Identity Vault", call("get_delegated_token").getString("result_error"))

        saveAccounts(context)
        // An audience other than the calling package is refused, and no token comes back with the
        // failure.
        val otherAudience = call("get_delegated_token", "extra_target_audience" to "com.dorvirio.other")
        assertFalse(otherAudience.getBoolean("result_success"))
        assertNull(otherAudience.getString("result_delegated_token"))
    }

    @Test
    fun replayedNonceAndStaleTimestampAreRefused() {
        val now = System.currentTimeMillis()
        assertTrue(call("get_accounts", "extra_nonce" to "n-1", "extra_timestamp" to now).getBoolean("result_success"))
        // The same nonce is refused on reuse even with a fresh timestamp.
        assertFalse(call("get_accounts", "extra_nonce" to "n-1", "extra_timestamp" to now).getBoolean("result_success"))
        // A timestamp 31 s old or 31 s ahead is refused.
        assertFalse(call("get_accounts", "extra_timestamp" to now - 31_000L).getBoolean("result_success"))
        assertFalse(call("get_accounts", "extra_timestamp" to now + 31_000L).getBoolean("result_success"))
    }

    @Test
    fun sixtyFirstCallInAMinuteIsRefused() {
        // Nonce and timestamp are optional, as these calls omit them. The 61st call in quick
        // succession fails.
        repeat(60) { assertTrue(call("get_accounts").getBoolean("result_success")) }
        val refused = call("get_accounts")
        assertFalse(refused.getBoolean("result_success"))
        assertTrue(refused.getString("result_error")!!.startsWith("Rate limit exceeded"))
    }
}
