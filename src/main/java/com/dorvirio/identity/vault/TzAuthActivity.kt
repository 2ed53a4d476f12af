/*
 * Serves the vault's side of the sign-in handoff. onCreate first refuses the request, cancelling
 * and finishing, when the request_audience extra is missing or CallerValidator.validatePackage
 * rejects it. Otherwise it lists the accounts from IdentityClient.getAccounts. A tap goes to
 * onAccountPicked, which makes that account active in the vault and returns it as JSON with the
 * request's nonce before finishing.
 */
package com.dorvirio.identity.vault

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.dorvirio.identity.sdk.AuthHandoffLauncher
import com.dorvirio.identity.sdk.IdentityClient
import com.dorvirio.identity.sdk.MeshAccount
import com.dorvirio.identity.security.CallerValidator
import com.dorvirio.identity.security.IntegrityGuard
import org.json.JSONObject

/**
 * TzAuthActivity — the vault's account screen for the sign-in handoff started by
 * [AuthHandoffLauncher.launchAuthHandoff].
 *
 * Lists the vault's accounts; the picked one becomes the vault's active account and is returned
 * to the requesting app with the request nonce.
 */
class TzAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the caller check, so the window carries FLAG_SECURE even for a request that
        // is refused.
        IntegrityGuard.applyWindowProtection(this)

        val audience = intent.getStringExtra("request_audience")
        // A SecurityException from the validator counts as a refusal, the same as a false result.
        val authorized = try {
            audience != null && CallerValidator.validatePackage(this, audience)
        } catch (e: SecurityException) {
            false
        }
        if (!authorized) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // Falls back to the audience package name when the calling_app_name extra is absent.
        title = "Sign in to ${intent.getStringExtra("calling_app_name") ?: audience}"
        val accounts = IdentityClient.getAccounts(this)

        val list = ListView(this)
        list.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            accounts.map { "${it.name}\n${it.email}" }
        )
        // Position indexes the same accounts list that the adapter was built from, so the tapped
        // row and the returned account always agree.
        list.setOnItemClickListener { _, _, position, _ -> onAccountPicked(accounts[position]) }
        setContentView(list)
    }

    private fun onAccountPicked(account: MeshAccount) {
        // The switch happens before the result is set, so the caller's next getAccounts already
        // shows this account active, as TzAuthActivityTest checks.
        IdentityClient.switchActiveAccount(this, account.id)
        val accountJson = JSONObject()
            .put("id", account.id)
            .put("email", account.email)
            .put("name", account.name)
            .put("avatar", account.avatarUrl)
        setResult(
            RESULT_OK,
            Intent()
                .putExtra("auth_nonce", intent.getStringExtra("request_nonce"))
                .putExtra("auth_account", accountJson.toString())
        )
        finish()
    }
}
