/*
 * A test shadow that overrides Robolectric's package manager so that each app's enabled flag
 * follows a per-package state file.
 */
package com.garrolix.IceBox

import android.content.pm.ApplicationInfo
import java.io.File
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowApplicationPackageManager

/** Robolectric bridge, not app code: an app is enabled as stubs/pm left it. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class DevicePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getApplicationInfo(name: String, flags: Int): ApplicationInfo = super.getApplicationInfo(name, flags).apply {
        // A missing file keeps the installed default. Any content other than exactly "enable\n"
        // counts as disabled.
        File("target/device/data/pm/$name").takeIf { it.exists() }?.let { enabled = it.readText() == "enable\n" }
    }
}
