/*
 * A callable action that opens one app. If the app is marked frozen, it first passes the package
 * to RootShell.unfreezeApp and reloads appList on the IO dispatcher. It then looks up and starts
 * the app's launch intent on the main thread.
 */
package com.garrolix.IceBox

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LaunchAppAction(
    private val scope: CoroutineScope,
    private val item: AppItem,
    private val managedPackages: MutableState<Set<String>>,
    private val pm: PackageManager,
    private val appList: MutableState<List<AppItem>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            // An app that is not frozen goes straight to launching, with no shell call and no
            // reload.
            if (item.isFrozen) {
                RootShell.unfreezeApp(item.packageName)
                reloadManagedApps(pm, appList, managedPackages.value, false)
            }
            withContext(Dispatchers.Main) {
                // This is queried only after any unfreeze step has returned. A null result means
                // no launch intent was found, so a short toast is shown instead.
                val launchIntent = pm.getLaunchIntentForPackage(item.packageName)
                if (launchIntent != null) context.startActivity(launchIntent)
                else Toast.makeText(context, "无法启动该应用", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
