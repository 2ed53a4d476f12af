/*
 * Tests IdentityClient against the vault provider running in the same Robolectric application,
 * with saveAccounts seeding the two-account payload first. The DPoP test rebuilds by hand what a
 * resource server would check: the ath hash, the jwk coordinates, the RFC 7638 thumbprint and the
 * ES256 signature. It therefore pins the wire format instead of trusting the SDK's own helpers.
 * The last test puts another package behind the vault's authority and expects every call to fail
 * closed.
 */
package com.dorvirio.identity.sdk

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.util.Base64
import com.dorvirio.identity.saveAccounts
import com.dorvirio.identity.security.CryptoManager
import com.dorvirio.identity.vault.IdentityVaultProvider
import java.math.BigInteger
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdentityClientTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val urlSafe = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /**
     * Returns a list rather than calling single, so a state with no active account or with several
     * shows up as a plain assertion failure.
     */
    private fun activeIds() = IdentityClient.getAccounts(context).filter { it.isActive }.map { it.id }

    @Test
    fun readsAccountsAndSwitchesTheActiveOne() {
        saveAccounts(context)
        val accounts = IdentityClient.getAccounts(context)
        assertEquals(listOf("a1", "b2"), accounts.map { it.id })
        // The second account is saved inactive, because a1 comes first in the payload and becomes
        // the active one.
        assertEquals(MeshAccount("b2", "bob@dorvirio.com", "Bob", "https://img/b2", false), accounts[1])
        assertEquals(listOf("a1"), activeIds())

        assertTrue(IdentityClient.switchActiveAccount(context, "b2"))
        assertEquals(listOf("b2"), activeIds())
    }

    @Test
    fun delegatedTokenIsBoundToItsKeyPairAndActiveAccount() {
        // With nothing saved yet, the call gives null rather than throwing.
        assertNull(IdentityClient.getDelegatedToken(context))

        saveAccounts(context)
        IdentityClient.switchActiveAccount(context, "b2")
        val result = IdentityClient.getDelegatedToken(context)!!
        assertEquals(CryptoManager.computeJWKThumbprint(result.dpopKeyPair), result.dpopJkt)
        assertEquals("b2", result.activeAccountId)
    }

    @Test
    fun dpopProofIsSignedAndBoundToTheToken() {
        saveAccounts(context)
        val result = IdentityClient.getDelegatedToken(context)!!
        val first = IdentityClient.createDPoPHeader(result, "post", "https://api.dorvirio.com/mail")
        val second = IdentityClient.createDPoPHeader(result, "POST", "https://api.dorvirio.com/mail")

        val (headerB64, payloadB64, signatureB64) = first.split(".")
        val header = JSONObject(String(Base64.decode(headerB64, urlSafe)))
        val payload = JSONObject(String(Base64.decode(payloadB64, urlSafe)))
        val secondPayload = JSONObject(String(Base64.decode(second.split(".")[1], urlSafe)))

        // ath must be the unpadded base64url SHA-256 of the token's ASCII bytes. Both proofs share
        // it while their jti values differ, so each proof is unique but tied to the same token.
        val tokenHash = MessageDigest.getInstance("SHA-256").digest(result.token.toByteArray(Charsets.US_ASCII))
        assertEquals(Base64.encodeToString(tokenHash, urlSafe), payload.getString("ath"))
        assertEquals(payload.getString("ath"), secondPayload.getString("ath"))
        assertNotEquals(payload.getString("jti"), secondPayload.getString("jti"))
        assertEquals("POST", payload.getString("htm"))

        val point = (result.dpopKeyPair.public as ECPublicKey).w
        val jwk = header.getJSONObject("jwk")
        // BigInteger(1, …) reads the decoded bytes as an unsigned big-endian number, so a
        // coordinate whose first byte is above 0x7f is not taken as negative.
        assertEquals(point.affineX, BigInteger(1, Base64.decode(jwk.getString("x"), urlSafe)))
        assertEquals(point.affineY, BigInteger(1, Base64.decode(jwk.getString("y"), urlSafe)))

        // A server checks the token's cnf.jkt against the RFC 7638 thumbprint of the proof's jwk.
        val canonicalJwk = """{"crv":"P-256","kty":"EC","x":"${jwk.getString("x")}","y":"${jwk.getString("y")}"}"""
        // Members appear in lexicographic order with no whitespace, the canonical form for EC
        // keys, so this hash matches what a server computes.
        val thumbprint = MessageDigest.getInstance("SHA-256").digest(canonicalJwk.toByteArray(Charsets.UTF_8))
        assertEquals(Base64.encodeToString(thumbprint, urlSafe), result.dpopJkt)

        // ES256 signatures are r and s as two 32-byte values (the P1363 form), not DER.
        val signature = Base64.decode(signatureB64, urlSafe)
        assertEquals(64, signature.size)
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format")
        verifier.initVerify(result.dpopKeyPair.public)
        // The signing input is the header and payload exactly as encoded, joined by a dot, not the
        // decoded JSON.
        verifier.update("$headerB64.$payloadB64".toByteArray(Charsets.UTF_8))
        assertTrue(verifier.verify(signature))
    }

    @Test
    fun nothingIsTakenFromAnotherAppHoldingTheVaultAuthority() {
        saveAccounts(context)
        val packageManager = shadowOf(context.packageManager)
        // The real provider is removed first, so the authority resolves only to the other package.
        packageManager.removeProvider(ComponentName(context, IdentityVaultProvider::class.java))
        val otherApp = PackageInfo()
        otherApp.packageName = "com.example.vault"
        packageManager.installPackage(otherApp)
        val provider = ProviderInfo()
        provider.packageName = otherApp.packageName
        provider.name = "com.example.vault.Provider"
        provider.authority = "com.dorvirio.identity.vault"
        packageManager.addOrUpdateProvider(provider)

        // All three calls fail closed with an empty list, null and false instead of throwing.
        assertEquals(emptyList<MeshAccount>(), IdentityClient.getAccounts(context))
        assertNull(IdentityClient.getDelegatedToken(context))
        assertFalse(IdentityClient.switchActiveAccount(context, "b2"))
    }
}
