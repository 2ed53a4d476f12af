package com.dorvirio.identity.sdk

import java.security.KeyPair

/**
 * DelegatedTokenResult — wraps the vault's response for a DPoP token request.
 *
 * @property token The delegated token returned by the vault.
 * @property dpopKeyPair The DPoP keypair generated for this request.
 * @property dpopJkt The JWK thumbprint of the keypair sent with the request.
 * @property expiresInSeconds Token validity period in seconds.
 * @property activeAccountId The active account ID reported by the vault.
 */
data class DelegatedTokenResult(
    val token: String,
    val dpopKeyPair: KeyPair,
    val dpopJkt: String,
    val expiresInSeconds: Long,
    val activeAccountId: String
)
