/*
 * Robolectric UI tests that start MainActivity over three fake packages and drive it through the
 * Compose semantics tree. Every Compose root view is collected as it is created, so the dialog's
 * window is searched too. Clicks call a node's OnClick action directly. Because reloads run on an
 * IO thread, every check polls while idling the main looper. Freeze state and the helper config
 * are observed through files under target/device.
 */
package com.garrolix.IceBox

import android.content.*
import android.content.pm.*
import android.graphics.*
import android.os.Looper.getMainLooper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * The helper config holds one managed package per line and is empty when none are managed.
     */
    private val conf = File("target/device/data/system/icebox_list.conf")
    private val roots = mutableListOf<ViewRootForTest>()

    /** The start: three managed apps, Beta frozen, Gamma without a launcher entry. */
    private fun launch(managed: Set<String> = setOf("a", "b", "c")): MainActivity {
        // Clearing the state files first makes every app start enabled, since the shadow then
        // falls back to the installed default.
        File("target/device/data/pm").deleteRecursively()
        val pm = shadowOf(getApplication().packageManager)
        for ((pkg, label) in mapOf("a" to "Alpha", "b" to "Beta", "c" to "Gamma")) {
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { nonLocalizedLabel = label } })
            // Gamma gets no launcher activity, so it cannot be launched and is left out of the
            // dialog.
            if (pkg == "c") continue
            val main = ComponentName(pkg, "Main").also(pm::addActivityIfNotPresent)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Freezes b through RootShell so its state file marks it disabled before the activity
        // loads.
        RootShell.freezeApp("b")
        getApplication().getSharedPreferences("icebox", 0).edit().putStringSet("managed", managed).commit()
        // This must be set before setupActivity so the root of the first composition is captured.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        return Robolectric.setupActivity(MainActivity::class.java)
    }

    /**
     * The unmerged tree keeps each Text as its own node, so a row's label and its switch stay
     * separate.
     */
    private fun nodes() = roots.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun texts() = nodes().flatMap { it.texts() }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 200 tries 50 ms apart, about 10 seconds in all. The main looper is idled on each
        // try so posted state updates are applied.
        repeat(200) { shadowOf(getMainLooper()).idle(); if (condition()) return; Thread.sleep(50) }
        fail("shown: ${texts()}")
    }

    private fun click(text: String, toggle: Boolean = false) {
        waitFor { text in texts() }
        // last picks the newest match. For example, once both are shown, the dialog's Alpha wins
        // over the list's Alpha because the dialog's root was collected later.
        var n = nodes().last { text in it.texts() }
        while (SemanticsActions.OnClick !in n.config) n = n.parent!!
        // For a switch, this uses the row's toggleable child instead of the row's own click, which
        // launches the app.
        if (toggle) n = n.children.first { SemanticsProperties.ToggleableState in it.config }
        n.config[SemanticsActions.OnClick].action!!()
    }

    @Test fun start() {
        val view = launch().window.decorView
        // Gamma is listed unfrozen, so the button counts two apps: Alpha and Gamma.
        waitFor { texts() == listOf("管理应用", "Alpha", "Beta (已冻结)", "Gamma", "冻结全部 (2)") }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Saves a screenshot for viewing only; nothing is compared.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun tapUnfreezesAndLaunchesOrToastsWithoutLauncherEntry() {
        val activity = launch()
        click("Beta (已冻结)")
        // The start must target b, and the label must lose its frozen mark, showing the app was
        // unfrozen.
        waitFor { shadowOf(activity).peekNextStartedActivity()?.component?.packageName == "b" && "Beta" in texts() }
        click("Gamma")
        waitFor { getTextOfLatestToast() == "无法启动该应用" }
    }

    @Test fun switchFreezesThenUnfreezes() {
        launch()
        click("Alpha", toggle = true)
        click("Alpha (已冻结)", toggle = true)
        waitFor { "Alpha" in texts() }
    }

    @Test fun freezeAllFreezesUnfrozenAppsThenToastsWhenAllFrozen() {
        launch()
        click("冻结全部 (2)")
        waitFor { getTextOfLatestToast() == "已冻结 2 个应用" }
        assertTrue(texts().containsAll(listOf("Alpha (已冻结)", "Gamma (已冻结)", "冻结全部 (0)")))
        click("冻结全部 (0)")
        // There is no polling here, so this toast must appear during the click itself when nothing
        // is left to freeze.
        assertEquals("所有应用均已处于冻结状态", getTextOfLatestToast())
    }

    @Test fun dialogChoosesManagedAppsAndWritesHelperConfig() {
        launch(emptySet())
        click("管理应用")
        // Each pair is a dialog click and the config it must produce: add a, add b, then remove a.
        for ((app, config) in listOf("Alpha" to setOf("a"), "Beta" to setOf("a", "b"), "Alpha" to setOf("b"))) {
            click(app)
            waitFor { conf.readLines().toSet() == config }
        }
        click("完成")
        // Only Beta stays managed, and since it is frozen the count is zero.
        waitFor { texts() == listOf("管理应用", "Beta (已冻结)", "冻结全部 (0)") }
        click("管理应用")
        click("Beta")
        // Removing the last package leaves an empty config file rather than no file.
        waitFor { conf.readText() == "" }
    }
}
