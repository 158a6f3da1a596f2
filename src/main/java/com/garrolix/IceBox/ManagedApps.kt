/*
 * Holds shared helpers for the managed-app list: rebuilding it from the package manager, and the
 * freeze-all button's text, icon and finishing step.
 */
package com.garrolix.IceBox

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Packages that are not installed are left out. */
fun reloadManagedApps(pm: PackageManager, appList: MutableState<List<AppItem>>, packages: Set<String>, syncConfig: Boolean) {
    // This runs before the lookup, so the helper config matches the requested set even for
    // packages that are not installed.
    if (syncConfig) RootShell.syncHelperConfig(packages)
    appList.value = packages.mapNotNull {
        try {
            // The flag is passed so that disabled, frozen apps are still included in the lookup.
            val info = pm.getApplicationInfo(it, PackageManager.MATCH_DISABLED_COMPONENTS)
            AppItem(it, info.loadLabel(pm).toString(), !info.enabled)
        } catch (e: PackageManager.NameNotFoundException) { null }
    }
}

@Composable
fun FreezeAllText(activeApps: List<AppItem>) { Text("冻结全部 (${activeApps.size})") }

@Composable
fun FreezeAllIcon() { Icon(Icons.Filled.Lock, contentDescription = null) }

/**
 * The toast counts the list it was given rather than recounting. isProcessing is cleared
 * afterwards.
 */
fun freezeAllFinished(context: Context, activeApps: List<AppItem>, isProcessing: MutableState<Boolean>) {
    Toast.makeText(context, "已冻结 ${activeApps.size} 个应用", Toast.LENGTH_SHORT).show()
    isProcessing.value = false
}
