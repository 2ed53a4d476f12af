package com.dorvirio.identity.security

import android.app.Activity
import android.os.Build
import android.os.Debug
import android.view.WindowManager

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader

object IntegrityGuard {

    /**
     * List of standard file paths associated with Android root binaries.
     */
    private val ROOT_BINARY_PATHS = arrayOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/data/local/su",
        "/system/app/Superuser.apk"
    )

    /**
     * Lists of common hooking or dynamic instrumentation library names.
     */
    private val HOOKING_LIBRARIES = arrayOf(
        "frida",
        "xposed",
        "substrate",
        "cydia",
        "gadget"
    )

    /**
     * Checks if the Android device is rooted.
     */
    fun isDeviceRooted(): Boolean {
        // 1. Check Build tags for test keys
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            // A test-keys tag means the system image was signed with test keys.
            return true
        }

        // 2. Scan known root binaries
        for (path in ROOT_BINARY_PATHS) {
            try {
                // One existing path is enough. An access error on a path only skips that path.
                if (File(path).exists()) {
                    return true
                }
            } catch (e: Exception) {
                // Ignore file access exceptions
            }
        }

        // 3. Check execution of 'su' shell command
        try {
            // Any output line from which counts as su being found. If which is missing, exec
            // throws and this check is skipped.
            val process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            try {
                if (reader.readLine() != null) {
                    return true
                }
            } finally {
                reader.close()
                process.destroy()
            }
        } catch (e: Exception) {
            // Ignore
        }

        return false
    }

    /**
     * Checks if the app is being debugged or instrumented.
     */
    fun isDebuggerOrHookDetected(): Boolean {
        // 1. Check native Android debugger
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            return true
        }

        // 2. Scan process memory maps for instrumentation libraries (e.g. Frida gadget)
        try {
            val mapsFile = File("/proc/self/maps")
            if (mapsFile.canRead()) {
                BufferedReader(FileReader(mapsFile)).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // Every mapped line gets a case-insensitive substring match, so any path
                        // containing a listed name, e.g. "gadget", counts.
                        val lowerLine = line?.lowercase() ?: ""
                        for (hook in HOOKING_LIBRARIES) {
                            if (lowerLine.contains(hook)) {
                                return true
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }

        return false
    }

    /**
     * Enables secure window flags preventing screenshot/screen recordings
     * and blocking overlays on supported versions.
     */
    fun applyWindowProtection(activity: Activity) {
        // FLAG_SECURE keeps the window out of screenshots, screen recordings and non-secure
        // displays.
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // setHideOverlayWindows exists only from API 31 (S). If it fails, only FLAG_SECURE stays
        // applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Hide system overlay windows over this activity
                activity.window.setHideOverlayWindows(true)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Securely clears ByteArrays.
     */
    fun wipe(buffer: ByteArray?) {
        // Zeroes the array in place. A null buffer does nothing.
        if (buffer != null) {
            buffer.fill(0)
        }
    }

    /**
     * Securely clears CharArrays.
     */
    fun wipe(buffer: CharArray?) {
        if (buffer != null) {
            buffer.fill('\u0000')
        }
    }
}
