/*
 * Renders a freeze-all extended floating action button, which appears only while appList is
 * non-empty. A tap sends the package names of every app not marked frozen to RootShell.freezeBatch
 * on the IO dispatcher. It then reloads appList through reloadManagedApps and calls
 * freezeAllFinished on the main thread. isProcessing is set true before that work starts, and taps
 * are ignored while it is true.
 */
package com.garrolix.IceBox

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IceBoxFabContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val pm: PackageManager,
    private val appList: MutableState<List<AppItem>>,
    private val isProcessing: MutableState<Boolean>,
    private val managedPackages: MutableState<Set<String>>
) {
    @Composable
    fun Content() {
        // This is recomputed on each recomposition, and the click handler captures that snapshot.
        // If 3 of 5 listed apps were unfrozen at the last composition, the batch gets those 3
        // package names.
        val activeApps = appList.value.filter { !it.isFrozen }
        
        // An empty list emits nothing, so no button shows. A list where every app is frozen still
        // shows the button and takes the toast path on tap.
        if (appList.value.isNotEmpty()) {
            ExtendedFloatingActionButton(
                text = { FreezeAllText(activeApps) },
                icon = { FreezeAllIcon() },
                onClick = {
                    if (isProcessing.value) return@ExtendedFloatingActionButton
                    if (activeApps.isEmpty()) {
                        // Reached only when the list is non-empty but every app is frozen. It
                        // shows a short toast and returns before isProcessing is set.
                        Toast.makeText(context, "所有应用均已处于冻结状态", Toast.LENGTH_SHORT).show()
                        return@ExtendedFloatingActionButton
                    }
                    isProcessing.value = true
                    scope.launch(Dispatchers.IO) {
                        // This runs off the main thread. Freezing comes before the reload so that
                        // the reloaded list reflects the new frozen states.
                        RootShell.freezeBatch(activeApps.map { it.packageName })
                        reloadManagedApps(pm, appList, managedPackages.value, false)
                        withContext(Dispatchers.Main) {
                            // This is the only step in the flow that receives isProcessing after
                            // it was set true, and it runs on Main once the reload has returned.
                            freezeAllFinished(context, activeApps, isProcessing)
                        }
                    }
                },
                shape = RoundedCornerShape(20.dp),
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}
