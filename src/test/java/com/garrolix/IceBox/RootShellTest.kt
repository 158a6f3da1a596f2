package com.garrolix.IceBox

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class RootShellTest {
    private val data = File("target/device/data")

    @Before fun clean() { data.deleteRecursively(); File(data, "system").mkdirs() }

    @Test fun execReadsOutputUpToMarkerInTheStandInShell() {
        assertEquals("one\ntwo", RootShell.exec("echo one > /data/probe; cat /data/probe; echo two"))
        assertEquals("one\n", File(data, "probe").readText())
    }

    @Test fun execStartsNewSessionAfterSuExited() {
        RootShell.exec("exit")
        Thread.sleep(300)
        assertEquals("again", RootShell.exec("echo again"))
    }

    @Test fun syncHelperConfigWritesOnePackageALineAndEmptyTruncates() {
        val conf = File(data, "system/icebox_list.conf")
        RootShell.syncHelperConfig(setOf("com.a", "com.b"))
        assertEquals("com.a\ncom.b\n", conf.readText())
        RootShell.syncHelperConfig(emptySet())
        assertEquals("", conf.readText())
    }

    @Test fun freezeBatchDisablesEveryPackage() {
        RootShell.freezeBatch(listOf("com.a", "com.b"))
        for (p in listOf("com.a", "com.b")) assertEquals("disable\n", File(data, "pm/$p").readText())
    }
}
