/*
 * Runs the whole handoff inside one test. A caller activity launches the handoff, and the intent
 * it started is fed to TzAuthActivity. The result of the picked account goes back through
 * AuthHandoffLauncher.handleActivityResult. The test checks the nonce binding, where a forged
 * nonce and a second use of a real one both give null. It also checks that an untrusted requester
 * is cancelled before any list is shown.
 */
package com.dorvirio.identity.vault

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ListView
import com.dorvirio.identity.saveAccounts
import com.dorvirio.identity.sdk.AuthHandoffLauncher
import com.dorvirio.identity.sdk.IdentityClient
import com.dorvirio.identity.sdk.MeshAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TzAuthActivityTest {

    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val requestCode = AuthHandoffLauncher.REQUEST_CODE_TZ_AUTH

    /** Starts the handoff from the caller and runs the intent it started as the vault's screen. */
    private fun launchScreen(): TzAuthActivity {
        assertTrue(AuthHandoffLauncher.launchAuthHandoff(caller, "Dorvirio Mail"))
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        // Builds the screen from the exact intent the launcher started, so request_audience and
        // request_nonce are the launcher's own.
        return Robolectric.buildActivity(TzAuthActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun pickedAccountReturnsToTheCallerOnce() {
        saveAccounts(caller)
        val screen = launchScreen()
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // The content view's only child is the ListView set in onCreate.
        val list = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        // Position 1 is b2, the second saved account.
        list.performItemClick(null, 1, 1)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val result = shadowOf(screen).resultIntent

        // A copy of the real result whose nonce is replaced by a fresh one the launcher never
        // issued.
        val forged = Intent(result).putExtra("auth_nonce", IdentityClient.generateNonce())
        assertNull(AuthHandoffLauncher.handleActivityResult(requestCode, Activity.RESULT_OK, forged))
        assertEquals(
            MeshAccount("b2", "bob@dorvirio.com", "Bob", "https://img/b2", true),
            AuthHandoffLauncher.handleActivityResult(requestCode, Activity.RESULT_OK, result)
        )
        // The same valid result gives null the second time, because the first success used up the
        // nonce.
        assertNull(AuthHandoffLauncher.handleActivityResult(requestCode, Activity.RESULT_OK, result))
        // The switch made by the vault screen is visible to the caller through the SDK.
        assertEquals("b2", IdentityClient.getAccounts(caller).single { it.isActive }.id)
    }

    @Test
    fun untrustedRequesterIsCanceled() {
        // Carries no nonce and no calling_app_name, and names a package the validator rejects.
        val request = Intent(caller, TzAuthActivity::class.java).putExtra("request_audience", "com.example.mail")
        val screen = Robolectric.buildActivity(TzAuthActivity::class.java, request).setup().get()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
