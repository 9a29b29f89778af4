package com.evnemex

import android.content.pm.PackageManager
import com.facebook.soloader.SoLoader
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric

/**
 * The app as Robolectric starts it for the tests (robolectric.properties), with two things that
 * host lacks done first, as on a device:
 * - the content providers the manifest declares are created before Application.onCreate (Firebase's
 *   init provider, lifecycle-process's); Robolectric creates them only when first used;
 * - Firebase's app (a static, made once per process) is made again for this app, as each test is a
 *   new process; else the Firebase stand-ins would keep working in the first test's files;
 * - SoLoader has no native library folder to scan on the JVM (its init throws there): it is put in
 *   its own test mode, where loading a library is a no-op (the Conceal stand-in needs none).
 */
class RobolectricCalculatorApp : CalculatorApp() {
    override fun onCreate() {
        FirebaseApp::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        packageManager.getPackageInfo(packageName, flags).providers?.forEach { info ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<android.content.ContentProvider>).create(info)
        }
        SoLoader.setInTestMode()
        super.onCreate()
    }
}
