package com.dorvirio.identity.sdk

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * A ContentObserver that notifies the listener with the latest accounts
 * whenever the Mesh sync state URI changes.
 */
class MeshSyncObserver(
    private val context: Context,
    private val listener: (List<MeshAccount>) -> Unit
) : ContentObserver(Handler(Looper.getMainLooper())) {

    companion object {
        val SYNC_URI: Uri = Uri.parse("content://com.dorvirio.identity.sync/state")
    }

    private var isRegistered = false

    /** Counts changes on the main thread; only the fetch for the latest one reaches the listener. */
    private var latestFetch = 0

    @Synchronized
    fun register() {
        if (!isRegistered) {
            try {
                // notifyForDescendants is false, so only changes to exactly SYNC_URI trigger
                // onChange, not changes to child URIs.
                context.contentResolver.registerContentObserver(SYNC_URI, false, this)
                isRegistered = true
            } catch (e: Exception) {
                // Ignore registration errors
            }
        }
    }

    @Synchronized
    fun unregister() {
        if (isRegistered) {
            try {
                context.contentResolver.unregisterContentObserver(this)
            } catch (e: Exception) {
                // Ignore
            }
            // The flag is cleared even when unregistering throws, so a later register() tries
            // again.
            isRegistered = false
        }
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        // On change, fetch latest accounts asynchronously (to avoid blocking main thread)
        val fetch = ++latestFetch
        Thread {
            // Each change starts a new thread, so bursts of changes can fetch concurrently; a
            // fetch that a later change has overtaken is dropped. The result is posted back so
            // listener always runs on the main thread.
            val updatedAccounts = IdentityClient.getAccounts(context)
            Handler(Looper.getMainLooper()).post {
                if (fetch == latestFetch) listener(updatedAccounts)
            }
        }.start()
    }
}
