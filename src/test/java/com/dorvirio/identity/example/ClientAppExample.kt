package com.dorvirio.identity.example

import android.content.Context
import com.dorvirio.identity.saveAccounts
import com.dorvirio.identity.sdk.IdentityClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: a client app's calls through the SDK against the vault, with Robolectric as the
 * Android host. Run it with the README's example command; the default test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class ClientAppExample {

    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()

        // The vault app's part: after sign-in it saves the accounts and the master token.
        println("vault saved two accounts: " + saveAccounts(context).getBoolean("result_success"))

        // The client app's part, through the SDK.
        IdentityClient.getAccounts(context).forEach { println("account: $it") }
        println("switch to b2: " + IdentityClient.switchActiveAccount(context, "b2"))
        println("active account: " + IdentityClient.getAccounts(context).single { it.isActive })

        val token = IdentityClient.getDelegatedToken(context) ?: error("the vault issued no token")
        println("delegated token for ${token.activeAccountId}, expires in ${token.expiresInSeconds} s: ${token.token}")
        println("DPoP: " + IdentityClient.createDPoPHeader(token, "POST", "https://api.dorvirio.com/mail/send"))
    }
}
