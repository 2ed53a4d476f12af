package com.dorvirio.identity.sdk

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.dorvirio.identity.security.CryptoManager
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.SignatureException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * IdentityClient — Client-side SDK for apps to integrate with the TzInbox Vault.
 *
 * Calls route through the vault's content provider via
 * [android.content.ContentResolver.call] and [android.content.ContentResolver.query].
 *
 * Usage:
 * ```kotlin
 * val result = IdentityClient.getDelegatedToken(context)
 * if (result != null) {
 *     // Use result.token with DPoP header for API calls
 * }
 * ```
 */
object IdentityClient {

    private const val VAULT_AUTHORITY = "com.dorvirio.identity.vault"
    private val VAULT_CALL_URI: Uri = Uri.parse("content://$VAULT_AUTHORITY")
    private val ACCOUNTS_QUERY_URI: Uri = Uri.parse("content://$VAULT_AUTHORITY/accounts")

    private val secureRandom = SecureRandom()

    /**
     * Generates a 256-bit (64-char hex) cryptographically secure anti-replay nonce.
     */
    fun generateNonce(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        // 32 random bytes, each formatted as two lowercase hex digits, give 64 characters. For
        // example, the byte -1 becomes "ff" and 10 becomes "0a".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The vault authority counts only when the vault package holds it and passes the same
     * [AuthHandoffLauncher.isVaultAvailable] check as a handoff.
     */
    private fun isVaultProviderTrusted(context: Context): Boolean {
        val provider = context.packageManager.resolveContentProvider(VAULT_AUTHORITY, 0) ?: return false
        return provider.packageName == AuthHandoffLauncher.VAULT_PACKAGE_NAME &&
            AuthHandoffLauncher.isVaultAvailable(context)
    }

    /**
     * Retrieves the list of accounts from the vault.
     *
     * @param context The caller's application context.
     * @return List of [MeshAccount] or empty if the vault is unavailable or returns nothing.
     */
    fun getAccounts(context: Context): List<MeshAccount> {
        val accounts = mutableListOf<MeshAccount>()
        if (!isVaultProviderTrusted(context)) return accounts

        // First, try to query ContentProvider directly for real account data
        try {
            val cursor: Cursor? = context.contentResolver.query(ACCOUNTS_QUERY_URI, null, null, null, null)
            if (cursor != null) cursor.use {
                while (cursor.moveToNext()) {
                    val idIdx = cursor.getColumnIndex("account_id")
                    val emailIdx = cursor.getColumnIndex("email")
                    val nameIdx = cursor.getColumnIndex("name")
                    val avatarIdx = cursor.getColumnIndex("avatar_url")
                    val activeIdx = cursor.getColumnIndex("is_active")

                    val id = if (idIdx >= 0) cursor.getString(idIdx) else ""
                    val email = if (emailIdx >= 0) cursor.getString(emailIdx) else ""
                    // Without a name column, the display name falls back to the email.
                    val name = if (nameIdx >= 0) cursor.getString(nameIdx) else email
                    val avatarUrl = if (avatarIdx >= 0) cursor.getString(avatarIdx) else ""
                    // Only the exact value 1 counts as active. A missing column means inactive.
                    val isActive = if (activeIdx >= 0) cursor.getInt(activeIdx) == 1 else false

                    // Rows with neither an id nor an email are dropped.
                    if (id.isNotEmpty() || email.isNotEmpty()) {
                        accounts.add(
                            MeshAccount(
                                id = id,
                                email = email,
                                name = name,
                                avatarUrl = avatarUrl ?: "",
                                isActive = isActive
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Falls through to ContentResolver.call below if nothing was read
        }

        // If still empty, try ContentResolver.call
        if (accounts.isEmpty()) {
            try {
                val extras = Bundle().apply {
                    // Even this read carries a fresh nonce and timestamp, as every vault call
                    // does.
                    putString("extra_nonce", generateNonce())
                    putLong("extra_timestamp", System.currentTimeMillis())
                }
                val result = context.contentResolver.call(
                    VAULT_CALL_URI,
                    "get_accounts",
                    null,
                    extras
                )

                if (result != null && result.getBoolean("result_success", false)) {
                    val accountsJson = result.getString("result_accounts_json", "[]")
                    val activeId = result.getString("result_active_account_id", "")
                    val array = JSONArray(accountsJson)
                    for (i in 0 until array.length()) {
                        // Array entries that are not JSON objects are skipped.
                        val obj = array.optJSONObject(i) ?: continue
                        val id = obj.optString("id", "")
                        val email = obj.optString("email", "")
                        val name = obj.optString("name", email)
                        val avatarUrl = obj.optString("avatar", "")
                        accounts.add(
                            MeshAccount(
                                id = id,
                                email = email,
                                name = name,
                                avatarUrl = avatarUrl,
                                isActive = (id == activeId || (activeId.isEmpty() && i == 0))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Both are failed, empty accounts list
            }
        }

        return accounts
    }

    /**
     * Requests a delegated access token from the vault.
     *
     * Generates a fresh DPoP keypair, computes its thumbprint, and sends the
     * request to the vault together with the provided audience.
     *
     * @param context The caller's application context.
     * @param audience The intended recipient service identifier.
     * @return A [DelegatedTokenResult] containing the token, keypair, and metadata,
     *   or null if the vault refuses the request or any error occurs.
     */
    fun getDelegatedToken(context: Context, audience: String = context.packageName): DelegatedTokenResult? {
        // Any exception, including failure to generate the keypair, gives null. Each call makes a
        // new keypair, so a token matches only the keys in its own result.
        if (!isVaultProviderTrusted(context)) return null
        return try {
            // 1. Generate a fresh DPoP keypair
            val dpopKeyPair = CryptoManager.generateDPoPKeyPair()

            // 2. Compute JWK thumbprint of the public key
            val dpopJkt = CryptoManager.computeJWKThumbprint(dpopKeyPair)

            // 3. Prepare extra parameters for security handshake
            val nonce = generateNonce()
            val timestamp = System.currentTimeMillis()
            val extras = Bundle().apply {
                putString("extra_nonce", nonce)
                putLong("extra_timestamp", timestamp)
                putString("extra_target_audience", audience)
                putString("extra_dpop_jkt", dpopJkt)
            }

            // 4. Send the ContentResolver.call to TzInbox Provider
            val result = context.contentResolver.call(
                VAULT_CALL_URI,
                "get_delegated_token",
                null,
                extras
            )

            if (result == null) {
                null
            } else if (!result.getBoolean("result_success", false)) {
                null
            } else {
                // A success flag without a token still makes the whole call return null.
                val token = result.getString("result_delegated_token") ?: return null
                // The vault's omission of an expiry is read as 900 seconds, which is 15 minutes.
                val expiresInSeconds = result.getLong("result_expires_in", 900L)
                val activeAccountId = result.getString("result_active_account_id", "")

                DelegatedTokenResult(
                    token = token,
                    dpopKeyPair = dpopKeyPair,
                    dpopJkt = dpopJkt,
                    expiresInSeconds = expiresInSeconds,
                    activeAccountId = activeAccountId
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Switches the active account in the vault.
     *
     * @param context The caller's application context.
     * @param targetAccountId The ID of the account to activate.
     * @return true if the switch was successful, false otherwise.
     */
    fun switchActiveAccount(context: Context, targetAccountId: String): Boolean {
        if (!isVaultProviderTrusted(context)) return false
        return try {
            val extras = Bundle().apply {
                putString("extra_nonce", generateNonce())
                putLong("extra_timestamp", System.currentTimeMillis())
                putString("extra_target_account_id", targetAccountId)
            }

            // The target id is sent both as the call argument and in the extras.
            val result = context.contentResolver.call(
                VAULT_CALL_URI,
                "switch_active_account",
                targetAccountId,
                extras
            )

            // A null bundle or a missing success flag both count as failure.
            result?.getBoolean("result_success", false) ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Creates a DPoP proof header string for an outbound API call.
     *
     * Constructs the DPoP JWT with:
     * - Header: typ=dpop+jwt, alg=ES256, jwk={public key components}
     * - Payload: jti (nonce), htm (HTTP method), htu (HTTP URL), iat, ath
     * - Signature: produced with the DPoP keypair over "header.payload"
     *
     * @param result The [DelegatedTokenResult] from [getDelegatedToken].
     * @param httpMethod The HTTP method (e.g., "POST").
     * @param httpUrl The target HTTP URL.
     * @return The complete DPoP proof JWT string.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class, JSONException::class)
    fun createDPoPHeader(result: DelegatedTokenResult, httpMethod: String, httpUrl: String): String {
        val header = JSONObject()
        header.put("typ", "dpop+jwt")
        header.put("alg", "ES256")
        val jwk = JSONObject()
        jwk.put("kty", "EC")
        jwk.put("crv", "P-256")
        // Extract x and y coordinates from the public key
        val publicKeyBytes = result.dpopKeyPair.public.encoded
        // ECPublicKey encoded format: extract the uncompressed point
        val jwkX = Base64.encodeToString(publicKeyBytes.takeLast(64).take(32).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // For a P-256 key in its 91-byte X.509 encoding, the tail is 0x04, then X (32 bytes), then
        // Y (32 bytes). So Y is bytes 59..90 and X, taken above, is bytes 27..58.
        val jwkY = Base64.encodeToString(publicKeyBytes.takeLast(32).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        jwk.put("x", jwkX)
        jwk.put("y", jwkY)
        header.put("jwk", jwk)

        val payload = JSONObject()
        // A fresh jti for every proof, so no two proofs share an identifier even for the same
        // request.
        payload.put("jti", generateNonce())
        // Uppercased so that "post" and "POST" produce the same claim.
        payload.put("htm", httpMethod.uppercase())
        payload.put("htu", httpUrl)
        // Whole seconds since the epoch. For example, 1_700_000_000_123 ms becomes 1_700_000_000.
        payload.put("iat", System.currentTimeMillis() / 1000)

        // ath: SHA-256 of the access token's ASCII bytes
        val athBytes = MessageDigest.getInstance("SHA-256").digest(result.token.toByteArray(Charsets.US_ASCII))
        payload.put("ath", Base64.encodeToString(athBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))

        val headerB64 = Base64.encodeToString(
            header.toString().toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
        val payloadB64 = Base64.encodeToString(
            payload.toString().toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )

        // The signature covers exactly these two URL-safe, unpadded, unwrapped segments joined by
        // a dot. Changing any Base64 flag changes the bytes that are signed.
        val signingInput = "$headerB64.$payloadB64"
        val signature = CryptoManager.signDPoPProof(result.dpopKeyPair, signingInput)

        // Compact form with three dot-separated segments: header, payload and signature.
        return "$signingInput.$signature"
    }
}
