package com.dorvirio.identity.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.text.Charsets

object CryptoManager {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val MASTER_KEY_ALIAS = "tz_identity_master_key"
    
    // AES-GCM Parameters
    private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_IV_LENGTH_BYTES = 12
    private const val GCM_TAG_LENGTH_BITS = 128

    private val secureRandom by lazy { SecureRandom() }

    /**
     * The master key is provisioned on first access to this object, so Keystore errors surface at
     * that first call.
     */
    init {
        ensureMasterKey()
    }

    /**
     * Initializes and provisions the AES-256 Master Key in Android Keystore.
     */
    @Synchronized
    private fun ensureMasterKey() {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (!keyStore.containsAlias(MASTER_KEY_ALIAS)) {
            generateMasterKey(keyStore)
        }
    }

    private fun generateMasterKey(keyStore: KeyStore) {
        // Prefer StrongBox on Android 9+ if supported by hardware
        var strongBoxSupported = false
        // On API 28+ a StrongBox-backed key is tried first. createMasterKey generates the key
        // itself, so success leaves that key in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                createMasterKey(strongBoxBacked = true)
                strongBoxSupported = true
            } catch (e: Exception) {
                // Every failure here, StrongBox-related or not, ends up in the non-StrongBox path
                // below.
                strongBoxSupported = false
            }
        }

        // This runs only when no StrongBox key was created, so at most one key is generated per
        // call.
        if (!strongBoxSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            createMasterKey(strongBoxBacked = false)
        }
    }

    private fun createMasterKey(strongBoxBacked: Boolean) {
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // Randomized encryption is turned off because encrypt() supplies its own random IV.
        // Android Keystore rejects a caller-supplied IV otherwise.
        val builder = KeyGenParameterSpec.Builder(
            MASTER_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(false) // We handle IV randomly ourselves

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBoxBacked) {
            builder.setIsStrongBoxBacked(true)
        }

        keyGen.init(builder.build())
        keyGen.generateKey()
    }

    private fun getSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // A missing alias and a non-secret entry under that alias both end in
        // IllegalStateException.
        val entry = keyStore.getEntry(MASTER_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
            ?: throw IllegalStateException("Master cryptographic key not found in Keystore")
        return entry.secretKey
    }

    /**
     * Encrypts plaintext bytes using AES-256-GCM.
     * Returns a Base64 string of a byte array containing:
     * [IV length(1 byte)] [IV(12 bytes)] [Ciphertext(N bytes)] [AuthTag(16 bytes)]
     * Binds to user identifier as Associated Authenticated Data (AAD).
     */
    @Synchronized
    fun encrypt(plaintextBytes: ByteArray, aadUserBinding: String): String {
        // A fresh random IV is drawn on every call. GCM must never reuse an IV with the same key.
        val iv = ByteArray(GCM_IV_LENGTH_BYTES)
        secureRandom.nextBytes(iv)

        try {
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), spec)
            // decrypt must receive the same aadUserBinding, or tag verification fails.
            cipher.updateAAD(aadUserBinding.toByteArray(Charsets.UTF_8))

            val ciphertextAndTag = cipher.doFinal(plaintextBytes)

            // Build binary format
            val payload = ByteArray(1 + GCM_IV_LENGTH_BYTES + ciphertextAndTag.size)
            // For example, 5 plaintext bytes plus the 16-byte tag give 21 bytes, so the payload is
            // 1 + 12 + 21 = 34 bytes before Base64.
            payload[0] = GCM_IV_LENGTH_BYTES.toByte() // IV length marker
            System.arraycopy(iv, 0, payload, 1, GCM_IV_LENGTH_BYTES)
            System.arraycopy(ciphertextAndTag, 0, payload, 1 + GCM_IV_LENGTH_BYTES, ciphertextAndTag.size)

            return Base64.encodeToString(payload, Base64.NO_WRAP)
        } finally {
            wipeMemory(iv)
            // The caller's plaintext array is zeroed even when encryption fails, so callers must
            // not reuse it afterwards.
            wipeMemory(plaintextBytes)
        }
    }

    /**
     * Decrypts AES-256-GCM ciphertext.
     */
    @Synchronized
    fun decrypt(encryptedBase64: String, aadUserBinding: String): ByteArray {
        val payload = Base64.decode(encryptedBase64, Base64.NO_WRAP)
        
        // Payloads of 13 bytes or fewer are rejected here. Anything longer that lacks a full tag
        // fails later in doFinal.
        if (payload.size <= 1 + GCM_IV_LENGTH_BYTES) {
            throw IllegalArgumentException("Malformed ciphertext payload: insufficient length")
        }

        // The first byte is read as unsigned and must equal 12.
        val ivLength = payload[0].toInt() and 0xFF
        if (ivLength != GCM_IV_LENGTH_BYTES) {
            throw IllegalArgumentException("Invalid IV length in ciphertext: $ivLength")
        }

        val iv = ByteArray(GCM_IV_LENGTH_BYTES)
        System.arraycopy(payload, 1, iv, 0, GCM_IV_LENGTH_BYTES)

        val ciphertextAndTagSize = payload.size - 1 - GCM_IV_LENGTH_BYTES
        val ciphertextAndTag = ByteArray(ciphertextAndTagSize)
        System.arraycopy(payload, 1 + GCM_IV_LENGTH_BYTES, ciphertextAndTag, 0, ciphertextAndTagSize)

        try {
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec)
            cipher.updateAAD(aadUserBinding.toByteArray(Charsets.UTF_8))

            // doFinal throws AEADBadTagException if the ciphertext, IV, tag or AAD do not match
            // what was encrypted.
            return cipher.doFinal(ciphertextAndTag)
        } finally {
            wipeMemory(iv)
            wipeMemory(ciphertextAndTag)
        }
    }

    /**
     * Generates an ECDSA P-256 (secp256r1) key pair for OAuth 2.0 DPoP.
     */
    fun generateDPoPKeyPair(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC)
        val ecSpec = ECGenParameterSpec("secp256r1")
        // No provider is named, so this key pair is generated by the default provider and not
        // inside Android Keystore.
        keyGen.initialize(ecSpec, secureRandom)

        return keyGen.generateKeyPair()
    }

    /**
     * Computes the base64url SHA-256 JWK thumbprint (RFC 7638) of the DPoP public key.
     */
    fun computeJWKThumbprint(keyPair: KeyPair): String {
        // This is the X.509 SubjectPublicKeyInfo encoding of the public key; for P-256 it ends
        // with X (32 bytes) and then Y (32 bytes).
        val encoded = keyPair.public.encoded
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        val x = Base64.encodeToString(encoded.takeLast(64).take(32).toByteArray(), flags)
        val y = Base64.encodeToString(encoded.takeLast(32).toByteArray(), flags)
        // The required members in lexicographic order, with no whitespace.
        val jwk = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"$x\",\"y\":\"$y\"}"
        val digest = MessageDigest.getInstance("SHA-256").digest(jwk.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(digest, flags)
    }

    /**
     * Signs a DPoP payload with SHA256withECDSA and returns the signature base64url encoded.
     */
    fun signDPoPProof(keyPair: KeyPair, payload: String): String {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(keyPair.private)
        signature.update(payload.toByteArray(Charsets.UTF_8))
        val sigBytes = signature.sign()
        // Java returns the ECDSA signature in DER form, SEQUENCE { INTEGER r, INTEGER s }. ES256
        // takes r and s as two 32-byte big-endian values, joined, and that is what gets
        // Base64url-encoded.
        val rawSignature = ByteArray(64)
        var offset = 2
        for (half in 0..1) {
            val length = sigBytes[offset + 1].toInt()
            val value = sigBytes.copyOfRange(offset + 2, offset + 2 + length).takeLast(32)
            value.toByteArray().copyInto(rawSignature, 32 * half + 32 - value.size)
            offset += 2 + length
        }
        return Base64.encodeToString(rawSignature, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun wipeMemory(buffer: ByteArray?) {
        if (buffer != null) {
            buffer.fill(0)
        }
    }

    fun wipeMemory(buffer: CharArray?) {
        if (buffer != null) {
            buffer.fill('\u0000')
        }
    }
}
