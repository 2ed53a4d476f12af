/*
 * Stand-in host application for Robolectric (named in robolectric.properties): registers the
 * Android Keystore stand-in before any test or the example touches CryptoManager.
 */
package com.dorvirio.identity.stubs

import android.app.Application
import java.security.Security

class KeystoreStubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Replaced on every start, so the provider is always the one of this sandbox's class loader.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStub())
    }
}
