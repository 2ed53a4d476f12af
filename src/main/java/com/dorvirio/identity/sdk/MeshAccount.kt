package com.dorvirio.identity.sdk

/**
 * MeshAccount – represents an account known to the vault.
 *
 * @property id The unique account identifier.
 * @property email The associated e-mail address.
 * @property name The display name for the account.
 * @property avatarUrl The account avatar.
 * @property isActive Whether this account is currently the active account in the vault.
 */
data class MeshAccount(
    val id: String,
    val email: String,
    val name: String,
    val avatarUrl: String,
    val isActive: Boolean
)
