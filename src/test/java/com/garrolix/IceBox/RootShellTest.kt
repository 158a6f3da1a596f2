/*
 * Tests RootShell directly against files under target/device, covering its command session and
 * batch freezing without an activity.
 */
package com.garrolix.IceBox

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class RootShellTest {
    @Test fun execReadsOutputUpToMarkerAndStartsNewSessionAfterSuExited() {
        val probe = File("target/device/data/probe").apply { delete() }
        // Output comes back without its trailing newline, and /data paths resolve under
        // target/device.
        assertEquals("one\ntwo", RootShell.exec("echo one > /data/probe; cat /data/probe; echo two"))
        assertEquals("one\n", probe.readText())
        RootShell.exec("exit")
        // Gives the exited su session time to end, so the next call must open a new one.
        Thread.sleep(1000)
        assertEquals("again", RootShell.exec("echo again"))
    }

    @Test fun freezeBatchGoesOnPastAFailingPackage() {
        val state = File("target/device/data/pm/a").apply { delete() }
        RootShell.freezeBatch(listOf("no/such", "a"))
        assertEquals("disable\n", state.readText())
    }
}
