/*
 * Covers three IntegrityGuard checks: root detection from build tags, hook detection from a mapped
 * library whose file name contains frida-agent, and FLAG_SECURE on an activity's window.
 */
package com.dorvirio.identity.security

import android.app.Activity
import android.view.WindowManager
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class IntegrityGuardTest {

    @Test
    fun testKeysMarkTheDeviceRooted() {
        ShadowBuild.setTags("release-keys")
        assertFalse(IntegrityGuard.isDeviceRooted())
        // test-keys inside a comma-separated tag list counts, not only a tag string equal to it.
        ShadowBuild.setTags("dev-keys,test-keys")
        assertTrue(IntegrityGuard.isDeviceRooted())
    }

    @Test
    fun mappedHookLibraryIsDetected() {
        // The baseline before any mapping exists: nothing is flagged.
        assertFalse(IntegrityGuard.isDebuggerOrHookDetected())
        val library = File.createTempFile("frida-agent", ".so")
        try {
            library.writeBytes(ByteArray(4096))
            RandomAccessFile(library, "r").use { file ->
                val mapping = file.channel.map(FileChannel.MapMode.READ_ONLY, 0, 4096)
                assertTrue(IntegrityGuard.isDebuggerOrHookDetected())
                // Reading the mapping after the check keeps it in use across the detection call.
                assertEquals(0.toByte(), mapping.get(0))
            }
        } finally {
            // Deleted in finally, so a failed assertion leaves no temp file behind.
            library.delete()
        }
    }

    @Test
    fun windowProtectionSetsFlagSecure() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        IntegrityGuard.applyWindowProtection(activity)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }
}
