/*
 * Installs fake packages in Robolectric's package manager with chosen UIDs and signing
 * certificates. It then calls get_accounts on the vault while ShadowBinder reports each UID as the
 * caller. Only a name the validator accepts, signed with the vault's own certificate, is served.
 * An unknown UID, an unaccepted name with the right certificate and an accepted-looking name with
 * another certificate all get a failure bundle whose error starts with "Caller verification
 * failed".
 */
package com.dorvirio.identity.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import com.dorvirio.identity.vault.IdentityVaultProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** The caller gate that every vault call passes, for calls from another app's UID. */
@RunWith(RobolectricTestRunner::class)
class CallerValidatorTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(context.packageManager)
    private val vaultCertificate = Signature("0a0b0c0d")

    private fun sign(info: PackageInfo, certificate: Signature) {
        // Sets both the legacy signatures array and signingInfo, so the check sees the certificate
        // whichever of the two the validator reads.
        info.signatures = arrayOf(certificate)
        info.signingInfo = SigningInfo()
        shadowOf(info.signingInfo).setSignatures(arrayOf(certificate))
    }

    private fun install(packageName: String, uid: Int, certificate: Signature) {
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = packageName
        info.applicationInfo!!.uid = uid
        sign(info, certificate)
        packageManager.installPackage(info)
        // Maps the UID to the package, so a lookup of the calling UID resolves to this package.
        packageManager.setPackagesForUid(uid, packageName)
    }

    private fun callAs(uid: Int): Bundle {
        // Binder.getCallingUid inside the provider's call returns this value.
        ShadowBinder.setCallingUid(uid)
        return context.contentResolver.call(IdentityVaultProvider.URI_ACCOUNTS, "get_accounts", null, Bundle())!!
    }

    @Test
    fun onlyTrustedPackagesSignedLikeTheVaultAreServed() {
        // The test application plays the vault, so it gets the same certificate as the trusted
        // package.
        sign(packageManager.getInternalMutablePackageInfo(context.packageName), vaultCertificate)
        install("com.dorvirio.mail", 10101, vaultCertificate)
        install("com.example.mail", 10102, vaultCertificate)
        install("com.dorvirio.forged", 10103, Signature("0e0f"))

        assertTrue(callAs(10101).getBoolean("result_success"))
        // 10100 has no installed package, 10102 has an unaccepted name and 10103 has a different
        // certificate.
        for (uid in listOf(10100, 10102, 10103)) {
            val refused = callAs(uid)
            assertFalse(refused.getBoolean("result_success"))
            assertTrue(refused.getString("result_error")!!.startsWith("Caller verification failed"))
        }
    }
}
