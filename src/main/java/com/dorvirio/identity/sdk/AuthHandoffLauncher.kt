package com.dorvirio.identity.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.dorvirio.identity.security.CallerValidator
import org.json.JSONObject

/**
 * AuthHandoffLauncher — Cross-app Authentication Handoff Intent Launcher.
 *
 * Launches the TzInbox vault auth screen (`TzAuthActivity`) so the user can pick an
 * account, and reads the chosen account back from the activity result.
 *
 * The result intent carries the request nonce and the approved account as JSON; the
 * nonce is checked against the one sent with the request.
 */
object AuthHandoffLauncher {

    const val VAULT_PACKAGE_NAME = "com.dorvirio.tzinbox"
    const val VAULT_AUTH_ACTIVITY = "com.dorvirio.identity.vault.TzAuthActivity"
    const val REQUEST_CODE_TZ_AUTH = 9801

    /**
     * Holds the nonce of the single outstanding request. Each launch overwrites it, so only a
     * result for the most recent launch can match.
     */
    private var activeRequestNonce: String? = null

    /**
     * Checks if the TzInbox mail vault package is installed and authorized on this machine.
     */
    fun isVaultAvailable(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(VAULT_PACKAGE_NAME, 0)
            // getPackageInfo throws NameNotFoundException for a missing package, so the
            // authorization check only runs for an installed vault.
            CallerValidator.isPackageAuthorized(context, VAULT_PACKAGE_NAME)
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Launches the auth handoff activity matching the target application [activity].
     * Returns false if the TzInbox app is missing or unauthorized.
     */
    fun launchAuthHandoff(activity: Activity, appDisplayName: String): Boolean {
        if (!isVaultAvailable(activity)) return false

        // Save active request nonce for tracking and verifying return results
        val nonce = IdentityClient.generateNonce()
        // Stored before the activity starts, so the result for this launch finds it in place.
        activeRequestNonce = nonce

        val intent = Intent().apply {
            setClassName(VAULT_PACKAGE_NAME, VAULT_AUTH_ACTIVITY)
            putExtra("request_nonce", nonce)
            putExtra("request_audience", activity.packageName)
            putExtra("calling_app_name", appDisplayName)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        activity.startActivityForResult(intent, REQUEST_CODE_TZ_AUTH)
        return true
    }

    /**
     * Handles Activity.onActivityResult from the caller. If it matches TZ_AUTH code,
     * verifies the result and returns the chosen [MeshAccount].
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): MeshAccount? {
        if (requestCode != REQUEST_CODE_TZ_AUTH) return null
        if (resultCode != Activity.RESULT_OK || data == null) return null

        // Verify that the returned nonce matches exactly the active request nonce
        val returnedNonce = data.getStringExtra("auth_nonce")
        // A null or empty nonce is rejected outright. When no request is pending, the stored value
        // is null and no returned nonce can equal it.
        if (returnedNonce.isNullOrEmpty() || returnedNonce != activeRequestNonce) {
            // Mismatch or invalid nonce return
            return null
        }

        // Clear active request nonce after verifying the single result
        activeRequestNonce = null

        val accountJson = data.getStringExtra("auth_account") ?: return null
        return try {
            val obj = JSONObject(accountJson)
            // Missing fields become empty strings. isActive is always true because this is the
            // account returned for the request.
            MeshAccount(
                id = obj.optString("id", ""),
                email = obj.optString("email", ""),
                name = obj.optString("name", ""),
                avatarUrl = obj.optString("avatar", ""),
                isActive = true
            )
        } catch (e: Exception) {
            // Malformed JSON yields null after the nonce has already been cleared, so the same
            // result cannot be accepted on a second attempt.
            null
        }
    }
}
