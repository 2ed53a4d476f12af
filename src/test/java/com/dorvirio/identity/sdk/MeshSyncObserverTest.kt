/*
 * Registers a MeshSyncObserver, triggers a vault save and pumps the main looper until the callback
 * fires. It checks that the fresh list arrives once and on the main thread. After unregister,
 * nothing may arrive within the full 2 s wait.
 */
package com.dorvirio.identity.sdk

import android.content.Context
import android.os.Looper
import com.dorvirio.identity.saveAccounts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshSyncObserverTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val deliveries = mutableListOf<List<MeshAccount>>()
    private val observer = MeshSyncObserver(context) {
        // Runs inside the callback, so a delivery made off the main thread fails the test.
        assertTrue(Looper.myLooper() == Looper.getMainLooper())
        deliveries.add(it)
    }

    /** Idles the main looper while the observer's own thread fetches, until [done] or 2 s pass. */
    private fun idleMainLooperUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 2000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Robolectric's main looper runs posted work only when idled, so the observer's
            // delivery reaches the callback only here.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun registeredObserverGetsFreshAccountsOnTheMainThread() {
        observer.register()
        saveAccounts(context)
        idleMainLooperUntil { deliveries.isNotEmpty() }
        // single requires exactly one delivery for one save.
        assertEquals(listOf("a1", "b2"), deliveries.single().map { it.id })
    }

    @Test
    fun unregisteredObserverGetsNothing() {
        observer.register()
        observer.unregister()
        saveAccounts(context)
        // The condition is always false, so the loop waits the full 2 s and gives a late delivery
        // time to show up.
        idleMainLooperUntil { false }
        assertTrue(deliveries.isEmpty())
    }
}
