/*
 * Keeps an encrypted account list, an active account id and an encrypted master token in private
 * SharedPreferences and serves them to other apps through ContentProvider query and call. Both
 * query and call run verifyCallerAndAntiReplay before touching storage. That check resolves the
 * caller's package from the Binder UID, spends one token from that UID's TokenBucket and, when
 * call passes extras, checks the timestamp and nonce against seenNonces. call then dispatches on
 * the method string; save, switch and logout persist with apply and then notify URI_SYNC_STATE.
 * Exceptions raised inside either entry point are caught and become a RESULT_SUCCESS false bundle,
 * or an empty cursor for query.
 */
package com.dorvirio.identity.vault

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import com.dorvirio.identity.security.CallerValidator
import com.dorvirio.identity.security.CryptoManager
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * IdentityVaultProvider — cross-app account vault exposed over ContentProvider IPC.
 *
 * Stores the encrypted account list, the active account ID and the encrypted
 * master token, and issues delegated tokens bound to the calling package.
 *
 * Security properties:
 *   - Secret Master Tokens are encrypted under namespace "dorvirio_master_token".
 *   - Calls are checked against the Binder calling UID, rate-limited per UID
 *     and guarded against replay by timestamp and nonce.
 *   - Delegated tokens bind issuer ("iss"), audience ("aud") and subject ("sub")
 *     and are encrypted under the audience's namespace.
 */
class IdentityVaultProvider : ContentProvider() {

    companion object {
        const val AUTHORITY_VAULT = "com.dorvirio.identity.vault"
        const val AUTHORITY_SYNC = "com.dorvirio.identity.sync"

        private const val PREFS_NAME = "tz_identity_vault_store"
        private const val KEY_ENCRYPTED_ACCOUNTS = "encrypted_accounts"
        private const val KEY_ACTIVE_ACCOUNT_ID = "active_account_id"
        private const val KEY_ENCRYPTED_MASTER_TOKEN = "encrypted_master_token"

        val URI_ACCOUNTS: Uri = Uri.parse("content://com.dorvirio.identity.vault/accounts")
        /**
         * The write paths in call notify this URI, not URI_ACCOUNTS, so observers must register on
         * the sync authority to hear about account changes.
         */
        val URI_SYNC_STATE: Uri = Uri.parse("content://com.dorvirio.identity.sync/state")

        // Bundle Call Methods
        const val METHOD_GET_ACCOUNTS = "get_accounts"
        /**
         * call matches these strings exactly in its when block; any other method string gets the
         * "Unknown method" error bundle.
         */
        const val METHOD_SAVE_ACCOUNTS = "save_accounts"
        const val METHOD_SWITCH_ACTIVE_ACCOUNT = "switch_active_account"
        const val METHOD_LOGOUT = "logout"
        const val METHOD_GET_DELEGATED_TOKEN = "get_delegated_token"

        // Bundle Extras
        const val EXTRA_ACCOUNTS_PAYLOAD = "extra_accounts_payload"
        const val EXTRA_MASTER_TOKEN = "extra_master_token"
        const val EXTRA_TARGET_ACCOUNT_ID = "extra_target_account_id"
        const val EXTRA_TARGET_AUDIENCE = "extra_target_audience"
        const val EXTRA_DPOP_JKT = "extra_dpop_jkt"
        /**
         * An absent or empty nonce skips the duplicate check and is not recorded.
         */
        const val EXTRA_NONCE = "extra_nonce"
        /**
         * Read with getLong in epoch milliseconds; an absent value defaults to 0, and any value
         * that is not positive skips the skew check.
         */
        const val EXTRA_TIMESTAMP = "extra_timestamp"
        const val RESULT_ACCOUNTS_JSON = "result_accounts_json"
        const val RESULT_ACTIVE_ACCOUNT_ID = "result_active_account_id"
        const val RESULT_DELEGATED_TOKEN = "result_delegated_token"
        /**
         * Given in seconds and set to 900, the same offset that call adds to iat to get exp.
         */
        const val RESULT_EXPIRES_IN = "result_expires_in"
        const val RESULT_SUCCESS = "result_success"
        const val RESULT_ERROR = "result_error"

        /**
         * The skew counts in either direction because of Math.abs: with now = 100000 and timestamp
         * = 131000 the delta is 31000, which is over 30000 and is rejected; timestamp = 70000
         * gives exactly 30000, which passes.
         */
        private const val MAX_TIMESTAMP_SKEW_MS = 30000L // 30 seconds allowed Skew
        private const val NONCE_CACHE_CAPACITY = 2048
    }

    // Thread-safe LRU cache of seen Nonces to prevent replay attacks
    private val seenNonces = Collections.synchronizedMap(object : LinkedHashMap<String, Long>(NONCE_CACHE_CAPACITY, 0.75f, true) {
        // Backs seenNonces, an access-ordered LinkedHashMap inside a synchronized wrapper: after
        // any put takes the size past 2048 the eldest entry is dropped, so at most 2048 nonces are
        // remembered. A dropped nonce no longer counts as seen. The Long value records when the
        // nonce was first stored, but lookups test only the key.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean {
            return size > NONCE_CACHE_CAPACITY
        }
    })

    // Thread-safe Per-UID Rate Limiter utilizing Token Bucket Algorithm:
    // Capacity: 60 tokens, Refill rate: 1 token/sec (60 calls per minute)
    private val rateLimiters = ConcurrentHashMap<Int, TokenBucket>()

    /**
     * One bucket per calling UID, created lazily in rateLimiters and starting full, so a new UID
     * can make 60 calls at once and is then held to about one call per second.
     */
    private class TokenBucket {
        private val capacity = 60.0
        private val refillRatePerSecond = 1.0
        var tokens = capacity
        var lastRefillTimestamp = System.currentTimeMillis()

        // Synchronized so that concurrent Binder threads for the same UID cannot lose a refill or
        // double-spend a token. Refill is computed from elapsed time on each call, not by a timer.
        @Synchronized
        fun tryConsume(): Boolean {
            val now = System.currentTimeMillis()
            val elapsedSeconds = (now - lastRefillTimestamp) / 1000.0
            // Example: with 0.4 tokens and 2.5 s elapsed, tokens becomes 2.9 and the call
            // succeeds, leaving 1.9. After 100 s idle from 10 tokens, the sum 110 is capped at 60.
            tokens = (tokens + (elapsedSeconds * refillRatePerSecond)).coerceAtMost(capacity)
            // Reset on every call, including rejected ones. The elapsed credit has already been
            // folded into tokens, so no refill is lost.
            lastRefillTimestamp = now

            return if (tokens >= 1.0) {
                tokens -= 1.0
                true
            } else {
                false
            }
        }
    }

    /**
     * Anti-replay & Calling identity guard.
     * Validates the calling UID, applies the rate limit, and validates timestamp/nonce.
     */
    private fun verifyCallerAndAntiReplay(extras: Bundle?): String {
        // Runs the checks in a fixed order: caller validation, then rate limit, then replay. A
        // request later rejected for replay has therefore already spent a rate-limit token.
        val ctx = context ?: throw SecurityException("Provider context is null")
        val callingUid = Binder.getCallingUid()

        // 1. Verify caller validity (CallerValidator package audit)
        val packageName = CallerValidator.validateCallingUid(ctx, callingUid)

        // 2. Check rate limiter
        val limiter = rateLimiters.computeIfAbsent(callingUid) { TokenBucket() }
        if (!limiter.tryConsume()) {
            throw SecurityException("Rate limit exceeded for calling UID $callingUid ($packageName)")
        }

        // 3. Anti-replay: verify timestamp skew and verify unseen nonce
        if (extras != null) {
            val timestamp = extras.getLong(EXTRA_TIMESTAMP, 0L)
            val nonce = extras.getString(EXTRA_NONCE)

            if (timestamp > 0L) {
                val now = System.currentTimeMillis()
                if (Math.abs(now - timestamp) > MAX_TIMESTAMP_SKEW_MS) {
                    throw SecurityException("Anti-replay violation: timestamp delta exceeds allowable window ($timestamp vs $now)")
                }
            }

            // The nonce is recorded only after the timestamp check has passed, so a request
            // rejected for skew does not use up its nonce.
            if (!nonce.isNullOrEmpty()) {
                if (seenNonces.containsKey(nonce)) {
                    throw SecurityException("Anti-replay violation: duplicate nonce detected ($nonce)")
                }
                seenNonces[nonce] = System.currentTimeMillis()
            }
        }

        // call treats this package as the only audience allowed for a delegated token.
        return packageName
    }

    override fun onCreate(): Boolean = true

    /**
     * Ignores uri, projection, selection and sortOrder: every query returns the same six columns,
     * one row per account object.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val cursor = MatrixCursor(arrayOf("account_id", "email", "name", "avatar_url", "is_active", "accounts_json"))
        try {
            // Passing null applies only caller validation and the rate limit; query never checks a
            // timestamp or nonce.
            verifyCallerAndAntiReplay(null)
            val ctx = context ?: return cursor
            val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val encryptedAccountsJson = prefs.getString(KEY_ENCRYPTED_ACCOUNTS, null)
            val activeId = prefs.getString(KEY_ACTIVE_ACCOUNT_ID, "") ?: ""

            val accountsJsonString = if (!encryptedAccountsJson.isNullOrEmpty()) {
                try {
                    // A decryption failure becomes null here, so the caller gets an empty cursor
                    // rather than an error.
                    val decryptedBytes = CryptoManager.decrypt(encryptedAccountsJson, "dorvirio_vault_root")
                    val str = String(decryptedBytes, Charsets.UTF_8)
                    // The String constructor copies the decoded bytes, so wiping the array
                    // afterwards does not change str.
                    CryptoManager.wipeMemory(decryptedBytes)
                    str
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }

            if (!accountsJsonString.isNullOrEmpty()) {
                // Malformed JSON throws here. The outer catch then returns the cursor, which is
                // still empty at this point.
                val jsonArray = JSONArray(accountsJsonString)
                for (i in 0 until jsonArray.length()) {
                    // Entries that are not JSON objects are skipped, but i still advances, which
                    // affects the index-0 fallback below.
                    val obj = jsonArray.optJSONObject(i) ?: continue
                    val id = obj.optString("id", "")
                    val email = obj.optString("email", "")
                    val name = obj.optString("name", "")
                    val avatar = obj.optString("avatar", "")
                    // An explicit match wins. With no stored active id the row at JSON index 0 is
                    // marked active: for activeId "" and ids ["a","b"], "a" gets 1 and "b" gets 0.
                    // If index 0 is not an object, no row is active.
                    val isActive = if (id == activeId || (activeId.isEmpty() && i == 0)) 1 else 0

                    // Every row repeats the whole decrypted list in accounts_json, so a reader can
                    // take the full list from any row.
                    cursor.addRow(arrayOf(id, email, name, avatar, isActive, accountsJsonString))
                }
            }
        } catch (e: Exception) {
            // safe cursor
        }
        return cursor
    }

    /**
     * Returns the same directory MIME type whatever uri is given.
     */
    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/vnd.com.dorvirio.identity.accounts"

    /**
     * insert, delete and update do nothing, so all writes go through call.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /**
     * Standard IPC routing for writing/switching/signing tokens.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val res = Bundle()
        // Without a context, call returns an error before any caller check or rate-limit charge.
        val ctx = context ?: run {
            res.putBoolean(RESULT_SUCCESS, false)
            res.putString(RESULT_ERROR, "Context unavailable")
            return res
        }

        try {
            // A SecurityException from verification falls through to the outer catch, so the
            // caller receives RESULT_SUCCESS false with the message instead of an exception across
            // IPC.
            val callerPackage = verifyCallerAndAntiReplay(extras)
            val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            when (method) {
                METHOD_SAVE_ACCOUNTS -> {
                    val payload = extras?.getString(EXTRA_ACCOUNTS_PAYLOAD)
                    val masterToken = extras?.getString(EXTRA_MASTER_TOKEN)
                    val explicitActiveId = extras?.getString(EXTRA_TARGET_ACCOUNT_ID)

                    // An empty list is handled like logout: "  []  " trims to "[]" and clears all
                    // three keys, while "[ ]" does not match and is stored as a normal payload.
                    if (payload.isNullOrEmpty() || payload.trim() == "[]") {
                        prefs.edit()
                            .remove(KEY_ENCRYPTED_ACCOUNTS)
                            .remove(KEY_ACTIVE_ACCOUNT_ID)
                            .remove(KEY_ENCRYPTED_MASTER_TOKEN)
                            .apply()
                        ctx.contentResolver.notifyChange(URI_SYNC_STATE, null)
                        res.putBoolean(RESULT_SUCCESS, true)
                        return res
                    }

                    // The payload is encrypted as given and not parsed first. Text that is not
                    // JSON is stored; query then yields no rows for it, and get_accounts returns
                    // it unchanged.
                    val encPayload = CryptoManager.encrypt(payload.toByteArray(Charsets.UTF_8), "dorvirio_vault_root")
                    val editor = prefs.edit().putString(KEY_ENCRYPTED_ACCOUNTS, encPayload)

                    // Set active account ID
                    if (!explicitActiveId.isNullOrEmpty()) {
                        // An explicit id takes priority and is stored without being compared with
                        // the ids in the payload.
                        editor.putString(KEY_ACTIVE_ACCOUNT_ID, explicitActiveId)
                    } else {
                        // Falls back to the first entry's id. If parsing fails or that id is
                        // empty, the key is neither set nor removed, so the previously stored
                        // active id stays.
                        try {
                            val arr = JSONArray(payload)
                            if (arr.length() > 0) {
                                val firstObj = arr.getJSONObject(0)
                                val firstId = firstObj.optString("id", "")
                                if (firstId.isNotEmpty()) {
                                    editor.putString(KEY_ACTIVE_ACCOUNT_ID, firstId)
                                }
                            }
                        } catch (e: Exception) {
                            // ignore
                        }
                    }

                    // Encrypt Master Token under separate strict key "dorvirio_master_token"
                    if (!masterToken.isNullOrEmpty()) {
                        val encToken = CryptoManager.encrypt(masterToken.toByteArray(Charsets.UTF_8), "dorvirio_master_token")
                        editor.putString(KEY_ENCRYPTED_MASTER_TOKEN, encToken)
                    } else {
                        // Saving without a master token removes any stored token, so
                        // get_delegated_token reports no session until a token is saved again.
                        editor.remove(KEY_ENCRYPTED_MASTER_TOKEN)
                    }

                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a query made right after this in the same process sees the
                    // new values.
                    editor.apply()
                    ctx.contentResolver.notifyChange(URI_SYNC_STATE, null)
                    res.putBoolean(RESULT_SUCCESS, true)
                }

                METHOD_GET_ACCOUNTS -> {
                    val encAccounts = prefs.getString(KEY_ENCRYPTED_ACCOUNTS, null)
                    val activeId = prefs.getString(KEY_ACTIVE_ACCOUNT_ID, "") ?: ""

                    if (!encAccounts.isNullOrEmpty()) {
                        // Here a decryption failure throws to the outer catch and returns
                        // RESULT_SUCCESS false, unlike query, which swallows it.
                        val decryptedBytes = CryptoManager.decrypt(encAccounts, "dorvirio_vault_root")
                        res.putString(RESULT_ACCOUNTS_JSON, String(decryptedBytes, Charsets.UTF_8))
                        CryptoManager.wipeMemory(decryptedBytes)
                    } else {
                        // With nothing stored the caller gets "[]", and RESULT_ACTIVE_ACCOUNT_ID
                        // may then be "".
                        res.putString(RESULT_ACCOUNTS_JSON, "[]")
                    }
                    res.putString(RESULT_ACTIVE_ACCOUNT_ID, activeId)
                    res.putBoolean(RESULT_SUCCESS, true)
                }

                METHOD_SWITCH_ACTIVE_ACCOUNT -> {
                    // The extras value wins over arg; arg is used only when the extra is absent.
                    val targetId = extras?.getString(EXTRA_TARGET_ACCOUNT_ID) ?: arg
                    if (targetId.isNullOrEmpty()) {
                        res.putBoolean(RESULT_SUCCESS, false)
                        res.putString(RESULT_ERROR, "Invalid target account ID")
                    } else {
                        prefs.edit().putString(KEY_ACTIVE_ACCOUNT_ID, targetId).apply()
                        ctx.contentResolver.notifyChange(URI_SYNC_STATE, null)
                        res.putBoolean(RESULT_SUCCESS, true)
                        res.putString(RESULT_ACTIVE_ACCOUNT_ID, targetId)
                    }
                }

                // Clears the same three keys as an empty save_accounts payload.
                METHOD_LOGOUT -> {
                    prefs.edit()
                        .remove(KEY_ENCRYPTED_ACCOUNTS)
                        .remove(KEY_ACTIVE_ACCOUNT_ID)
                        .remove(KEY_ENCRYPTED_MASTER_TOKEN)
                        .apply()
                    ctx.contentResolver.notifyChange(URI_SYNC_STATE, null)
                    res.putBoolean(RESULT_SUCCESS, true)
                }

                METHOD_GET_DELEGATED_TOKEN -> {
                    // Defaults to the caller's own package. Any other requested audience throws,
                    // and the caller gets an error bundle.
                    val requestedAud = extras?.getString(EXTRA_TARGET_AUDIENCE) ?: callerPackage
                    // Bind token to Caller Package exclusively for strict audience enforcement
                    if (requestedAud != callerPackage) {
                        throw SecurityException("Audience mismatch: caller $callerPackage cannot request token for $requestedAud")
                    }

                    val dpopJkt = extras?.getString(EXTRA_DPOP_JKT) ?: ""
                    // With no stored active id, sub is the empty string.
                    val activeId = prefs.getString(KEY_ACTIVE_ACCOUNT_ID, "") ?: ""

                    val encMasterToken = prefs.getString(KEY_ENCRYPTED_MASTER_TOKEN, null)
                    val rawMasterToken = if (!encMasterToken.isNullOrEmpty()) {
                        // Decrypt using the dedicated namespace "dorvirio_master_token"
                        val decryptedBytes = CryptoManager.decrypt(encMasterToken, "dorvirio_master_token")
                        val tokenStr = String(decryptedBytes, Charsets.UTF_8)
                        CryptoManager.wipeMemory(decryptedBytes)
                        tokenStr
                    } else {
                        null
                    }

                    // A missing token and a token that decrypts to an empty string give the same
                    // "No active session" error.
                    if (rawMasterToken.isNullOrEmpty()) {
                        res.putBoolean(RESULT_SUCCESS, false)
                        res.putString(RESULT_ERROR, "No active session in Identity Vault")
                    } else {
                        // Delegated token claims: iss, aud (callerPackage), sub (activeId), iat, exp,
                        // optional cnf.jkt (dpopJkt) and a hash reference to the master token
                        val claims = JSONObject().apply {
                            put("iss", "https://issuer.example")
                            put("aud", requestedAud)
                            put("sub", activeId)
                            put("iat", System.currentTimeMillis() / 1000)
                            // exp comes from its own clock read plus 900: if that read gives 1000
                            // s, exp is 1900. Because iat is read separately, exp minus iat is
                            // 900, or 901 if the two reads fall on either side of a second
                            // boundary.
                            put("exp", (System.currentTimeMillis() / 1000) + 900) // 15 minutes
                            if (dpopJkt.isNotEmpty()) {
                                put("cnf", JSONObject().apply { put("jkt", dpopJkt) })
                            }
                            // Stores the Int from String.hashCode of the decrypted master token.
                            put("ref_hash", rawMasterToken.hashCode())
                        }

                        // Encrypt the claims under the audience's namespace
                        val claimsBytes = claims.toString().toByteArray(Charsets.UTF_8)
                        // Because of the audience check above, the namespace string passed here is
                        // always the caller's package name.
                        val delegatedToken = CryptoManager.encrypt(claimsBytes, requestedAud)

                        res.putBoolean(RESULT_SUCCESS, true)
                        res.putString(RESULT_DELEGATED_TOKEN, delegatedToken)
                        res.putLong(RESULT_EXPIRES_IN, 900L)
                        res.putString(RESULT_ACTIVE_ACCOUNT_ID, activeId)
                    }
                }

                else -> {
                    // Reached only after verification has passed, so an unknown method still
                    // spends a rate-limit token and a nonce.
                    res.putBoolean(RESULT_SUCCESS, false)
                    res.putString(RESULT_ERROR, "Unknown method: $method")
                }
            }
        } catch (e: Exception) {
            // Any exception from a branch, including CryptoManager failures and the audience
            // mismatch, ends here; a null message becomes the generic "Vault IPC Error" text.
            res.putBoolean(RESULT_SUCCESS, false)
            res.putString(RESULT_ERROR, e.message ?: "Vault IPC Error")
        }
        return res
    }
}
