/*
 * A callable action that flips one app's freeze state through RootShell on the IO dispatcher, then
 * reloads appList using managedPackages.
 */
package com.garrolix.IceBox

import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ToggleFreezeAction(
    private val scope: CoroutineScope,
    private val item: AppItem,
    private val managedPackages: MutableState<Set<String>>,
    private val pm: PackageManager,
    private val appList: MutableState<List<AppItem>>
) : () -> Unit {

    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            // The branch follows the isFrozen value held in item when the action was built, not a
            // fresh query.
            if (item.isFrozen) {
                RootShell.unfreezeApp(item.packageName)
            } else {
                RootShell.freezeApp(item.packageName)
            }
            // The reload runs after either branch, and managedPackages is read at this point
            // rather than at construction.
            reloadManagedApps(pm, appList, managedPackages.value, false)
        }
    }
}
