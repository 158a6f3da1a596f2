/*
 * Builds the app's single screen: a list of managed packages with their frozen state, a switch on
 * each row, a floating action button, and a dialog for picking which launcher apps are managed.
 * The managed set is read from the "icebox" preferences into Compose state. Every change to that
 * set is written back and then followed by a reload. All reloads run one at a time on a
 * single-slot IO dispatcher. Row clicks, switches and the button all receive the same shared
 * states, so any of them can refresh the list.
 */
package com.garrolix.IceBox

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("icebox", MODE_PRIVATE)
        // orEmpty turns a missing key into an empty set. The set is only ever replaced, never
        // changed in place, so the instance returned by getStringSet is left untouched.
        val managedPackages = mutableStateOf(prefs.getStringSet("managed", null).orEmpty())
        val appList = mutableStateOf(emptyList<AppItem>())
        val isProcessing = mutableStateOf(false)
        val choosing = mutableStateOf(false)
        val pm = packageManager
        val scope = lifecycleScope
        // Reloads queued here never overlap, so two quick dialog toggles cannot write the helper
        // config or the list at the same time.
        val inOrder = Dispatchers.IO.limitedParallelism(1)
        // managedPackages.value is read when the coroutine runs, so a queued reload uses the
        // latest set. Passing true also syncs the helper config.
        fun reload() = scope.launch(inOrder) { reloadManagedApps(pm, appList, managedPackages.value, true) }
        reload()
        setContent { MaterialTheme {
            Scaffold(floatingActionButton = {
                IceBoxFabContent(this, scope, pm, appList, isProcessing, managedPackages).Content()
            }) { padding -> Column(Modifier.padding(padding)) {
                TextButton({ choosing.value = true }) { Text("管理应用") }
                LazyColumn { items(appList.value) { item ->
                    Row(Modifier.clickable(onClick = LaunchAppAction(scope, item, managedPackages, pm, appList, this@MainActivity)).padding(16.dp)) {
                        Text(item.label + if (item.isFrozen) " (已冻结)" else "", Modifier.weight(1f))
                        // The Switch's new checked value is dropped. An action is built for the
                        // row's item and invoked right away.
                        Switch(item.isFrozen, { ToggleFreezeAction(scope, item, managedPackages, pm, appList)() })
                    }
                } }
            } }
            // Dismissing the dialog and pressing 完成 both only close it, because every checkbox
            // change is saved as it happens.
            if (choosing.value) AlertDialog({ choosing.value = false }, { TextButton({ choosing.value = false }) { Text("完成") } }, text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    // remember keeps this query only while the dialog stays composed, so reopening
                    // the dialog queries again. Packages with no launcher activity never appear
                    // here.
                    val apps = remember { pm.queryIntentActivities(launcher, PackageManager.MATCH_DISABLED_COMPONENTS).map { it.activityInfo.packageName to it.loadLabel(pm).toString() } }
                    for ((pkg, label) in apps) {
                        Row(Modifier.toggleable(pkg in managedPackages.value) {
                            // Adding a package that is already present, or removing one that is
                            // absent, leaves the set equal.
                            managedPackages.value = if (it) managedPackages.value + pkg else managedPackages.value - pkg
                            prefs.edit().putStringSet("managed", managedPackages.value).apply()
                            // Each toggle queues a reload that also rewrites the helper config.
                            reload()
                        }) { Checkbox(pkg in managedPackages.value, null); Text(label) }
                    }
                }
            })
        } }
    }
}
