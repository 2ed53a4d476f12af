package com.dorvirio.identity.security

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Binder
import android.os.Build

import java.security.MessageDigest

/**
 * Zero-Trust Interface Gatekeeper.
 * Verifies the caller of the Mesh Gateway by checking
 * their package name and their signing certificate hash.
 */
object CallerValidator {

    /**
     * Zero-Trust Namespace: All Mesh actor packages must belong to this domain.
     */
    private const val TRUSTED_NAMESPACE_PREFIX = "com.dorvirio."

    /**
     * Pinned certificate fingerprints of authorized Mesh components.
     */
    private val PINNED_CERT_FINGERPRINTS = setOf(
        "FAC61745DC0903786FB9EDE62A962B399F7348F0BB6F899B8332667591033B9C",
        "5E23D340B333F6E9EAA02EF23FBBBEABDE2600A2"
    )

    /**
     * Validates the caller identity using their UID.
     * Falls back to verifying the package and its certificate fingerprint.
     */
    fun validateCallingUid(context: Context, callingUid: Int = Binder.getCallingUid()): String {
        val selfUid = android.os.Process.myUid()

        // 1. Allow self-binding
        if (callingUid == selfUid) {
            // A call from this process's own UID is accepted without any package or certificate
            // check.
            return context.packageName
        }

        val pm = context.packageManager

        // 2. Resolve UID to package names
        val packages = pm.getPackagesForUid(callingUid)
        // A UID with no package mapped to it is rejected outright.
        if (packages == null) {
            throw SecurityException("Caller verification failed: no package associated with UID $callingUid")
        }

        // 3. Verify against the Zero-Trust Namespace and Certificates
        for (pkgName in packages) {
            // A shared UID can map to several packages. The first authorized one is returned, so
            // the result follows the order PackageManager gives.
            if (isPackageAuthorized(context, pkgName)) {
                return pkgName
            }
        }

        // 4. Reject unauthorized UIDs
        throw SecurityException("Caller verification failed: UID $callingUid (${packages.joinToString()}) is unauthorized")
    }

    /**
     * Checks if a target package is verified and authorized.
     * Throws a SecurityException if it is not.
     */
    fun validatePackage(context: Context, targetPackage: String): Boolean {
        // This returns true or throws; it never returns false.
        if (!isPackageAuthorized(context, targetPackage)) {
            throw SecurityException("Untrusted package rejected by Identity Mesh: $targetPackage")
        }
        return true
    }

    /**
     * Resolves if a package is authorized: it must be self, or lie in the trusted
     * namespace and match the host signature, the host fingerprint or a pinned certificate.
     */
    fun isPackageAuthorized(context: Context, targetPackage: String): Boolean {
        // 1. Check if target is self
        if (targetPackage == context.packageName) return true

        // 2. Restrict foreign packages outside the trusted namespace
        if (!targetPackage.startsWith(TRUSTED_NAMESPACE_PREFIX)) {
            // The prefix includes the trailing dot, so a package such as "com.tzsmmx" is not
            // admitted.
            return false
        }

        val pm = context.packageManager

        // 3. Verify matching signatures with the host app
        val signatureMatch = pm.checkSignatures(context.packageName, targetPackage) == PackageManager.SIGNATURE_MATCH

        // 4. Verify pinned certificate
        val targetFingerprint = getPackageCertFingerprint(pm, targetPackage) ?: return false
        // A package whose fingerprint cannot be read has already been rejected above, even if its
        // signatures match the host.
        val selfFingerprint = getPackageCertFingerprint(pm, context.packageName)
        val selfFingerprintMatch = selfFingerprint != null && targetFingerprint.equals(selfFingerprint, ignoreCase = true)

        // Fingerprints produced here are upper-case hex, so the case-insensitive comparison also
        // accepts pinned values written in lower case.
        // A 40-digit pin is a SHA-1 fingerprint, so it is compared with the SHA-1 one, which is
        // only looked up when no SHA-256 pin matches.
        val isPinned = PINNED_CERT_FINGERPRINTS.any { it.equals(targetFingerprint, ignoreCase = true) } ||
            getPackageCertFingerprint(pm, targetPackage, "SHA-1").let { sha1 ->
                PINNED_CERT_FINGERPRINTS.any { it.equals(sha1, ignoreCase = true) }
            }

        // Allowed if matches host signature, matches host fingerprint, or is in the pinned set
        return signatureMatch || selfFingerprintMatch || isPinned
    }

    /**
     * Computes the hex encoded SHA-256 (or [algorithm]) fingerprint of a package's signing
     * certificate.
     */
    fun getPackageCertFingerprint(pm: PackageManager, packageName: String, algorithm: String = "SHA-256"): String? {
        try {
            // Android 9 (API 28) and later read SigningInfo. Older versions use the deprecated
            // GET_SIGNATURES flag.
            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = info.signingInfo ?: return null
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                info.signatures
            }

            if (signatures == null || signatures.isEmpty()) return null
            // Only the first certificate in the array is hashed; any others are ignored.
            val cert = signatures[0].toByteArray()
            val digest = MessageDigest.getInstance(algorithm).digest(cert)
            // Each byte becomes two upper-case hex digits, e.g. 0x0A -> "0A", so a SHA-256 digest
            // gives 64 characters.
            return digest.joinToString(separator = "") { String.format("%02X", it) }
        } catch (e: Exception) {
            // Ignore exceptions
        }
        // Any lookup failure, such as a package that is not installed, yields null instead of
        // throwing.
        return null
    }
}
