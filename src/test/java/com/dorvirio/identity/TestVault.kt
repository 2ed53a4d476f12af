package com.dorvirio.identity

import android.content.Context
import android.os.Bundle
import com.dorvirio.identity.vault.IdentityVaultProvider

/** Two accounts as the vault app saves them after sign-in; a1 comes first and so is active. */
const val TWO_ACCOUNTS = """[{"id":"a1","email":"ann@dorvirio.com","name":"Ann","avatar":"https://img/a1"},""" +
    """{"id":"b2","email":"bob@dorvirio.com","name":"Bob","avatar":"https://img/b2"}]"""

/** Saves [payload] with [masterToken] through the vault's save_accounts call. */
fun saveAccounts(context: Context, payload: String = TWO_ACCOUNTS, masterToken: String = "master-1"): Bundle {
    val extras = Bundle()
    extras.putString(IdentityVaultProvider.EXTRA_ACCOUNTS_PAYLOAD, payload)
    extras.putString(IdentityVaultProvider.EXTRA_MASTER_TOKEN, masterToken)
    return context.contentResolver.call(IdentityVaultProvider.URI_ACCOUNTS, IdentityVaultProvider.METHOD_SAVE_ACCOUNTS, null, extras)!!
}
