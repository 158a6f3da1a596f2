/*
 * Runs shell commands through one long-lived su process shared by all callers. ensureSession
 * starts or reuses that process, and exec writes a command followed by an end marker, then reads
 * stdout up to the marker. The pm and config helpers only build command strings for exec.
 */
package com.garrolix.IceBox

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader

object RootShell {
    /**
     * The process and its two streams are replaced together in ensureSession, and exec clears
     * process on error so the next call starts a fresh su.
     */
    private var process: Process? = null
    private var os: DataOutputStream? = null
    private var reader: BufferedReader? = null

    const val HELPER_CONFIG_PATH = "/data/system/icebox_list.conf"

    @Synchronized
    private fun ensureSession(): Boolean {
        // exitValue() throws while the su process is still running, so the session can be reused
        if (process != null) {
            try { process?.exitValue(); process = null } catch (e: IllegalThreadStateException) { return true }
        }
        return try {
            process = Runtime.getRuntime().exec("su")
            os = DataOutputStream(process!!.outputStream)
            reader = BufferedReader(InputStreamReader(process!!.inputStream))
            true
        } catch (e: Exception) { e.printStackTrace(); false }
    }

    @Synchronized
    fun exec(command: String): String {
        if (!ensureSession()) return ""
        return try {
            // Echoed after the command so the end of its output can be detected on the shared shell
            val marker = "___ICEBOX_EOF___"
            os?.writeBytes("$command\necho $marker\n")
            os?.flush()
            val result = StringBuilder()
            var line: String?
            while (reader?.readLine().also { line = it } != null) {
                if (line == marker) break
                result.append(line).append("\n")
            }
            result.toString().trim()
        } catch (e: Exception) { process = null; "" }
    }

    fun freezeApp(packageName: String) { exec("pm disable $packageName") }

    fun freezeBatch(packageNames: List<String>) {
        if (packageNames.isEmpty()) return
        // With ;, a failing pm disable does not skip the later packages.
        val cmd = packageNames.joinToString("; ") { "pm disable $it" }
        exec(cmd)
    }

    fun unfreezeApp(packageName: String) { exec("pm enable $packageName") }

    fun syncHelperConfig(packages: Set<String>) {
        val content = packages.joinToString("\n")
        // An empty set truncates the file to zero bytes. Otherwise a quoted heredoc writes one
        // package per line without shell expansion, so {a, b} gives the lines a and b.
        val cmd = if (content.isEmpty()) {
            ": > $HELPER_CONFIG_PATH && chmod 644 $HELPER_CONFIG_PATH"
        } else {
            "cat << 'CONF_EOF' > $HELPER_CONFIG_PATH\n$content\nCONF_EOF\nchmod 644 $HELPER_CONFIG_PATH"
        }
        exec(cmd)
    }
}
