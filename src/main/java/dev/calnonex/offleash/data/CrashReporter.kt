/*
 * Captures the last uncaught exception on any thread and saves it to a file for a crash screen to
 * show later. `install` wraps the existing default handler: it formats a report, writes it, then
 * passes the crash on. The crash screen uses `read` and `clear` with the same file returned by
 * `fileIn`. `formatTrace` builds the text, scrubs it and truncates it before anything is written.
 */
package dev.calnonex.offleash.data

import android.content.Context
import android.os.Process
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Last uncaught exception on any thread, persisted for the crash screen.
 *
 * The file is local-only (noBackupFilesDir). URLs, bearer tokens and credential query pairs are
 * scrubbed before storing.
 */
object CrashReporter {
    const val CRASH_FILE_NAME = "last_crash.txt"

    private val URL_IN_TRACE = Regex("""https?://\S+""")
    private val BEARER_IN_TRACE = Regex("""(?i)Bearer\s+\S+""")
    private val SECRET_PAIR_IN_TRACE =
        Regex("""(?i)(access_token|refresh_token|client_secret|id_token|api_key)=[^&\s"']+""")

    private const val MAX_TRACE_CHARS = 12_000

    fun fileIn(context: Context): File = File(context.noBackupFilesDir, CRASH_FILE_NAME)

    fun install(context: Context) {
        val crashFile = fileIn(context)
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The write is wrapped in runCatching so that a failing format or write still reaches the
        // previous handler or the process kill below.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val report = formatTrace(
                    threadName = thread.name,
                    throwable = throwable,
                    epochMs = System.currentTimeMillis(),
                )
                crashFile.outputStream().use { out ->
                    out.write(report.toByteArray(Charsets.UTF_8))
                    out.flush()
                }
            }
            // Delegating keeps the platform's normal crash behaviour; with no earlier handler, the
            // process is killed and exits with code 10.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable)
            } else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    fun read(file: File): String? =
        try {
            // A missing file, a directory or blank content all yield null, so callers can treat
            // these the same as having no crash.
            file.takeIf { it.isFile }?.readText(Charsets.UTF_8)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

    fun clear(file: File) {
        try {
            file.delete()
        } catch (_: Exception) {
        }
    }

    fun formatTrace(threadName: String, throwable: Throwable, epochMs: Long): String {
        val whenText = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(epochMs))
        val sw = StringWriter()
        PrintWriter(sw).use { pw ->
            pw.println("The app stopped unexpectedly at $whenText (thread: $threadName).")
            throwable.printStackTrace(pw)
        }
        val raw = sw.toString().trimEnd()
        // URLs are replaced first, so a token inside a link disappears with the link; `$1` keeps
        // the key name, e.g. `api_key=abc` becomes `api_key=[removed]`.
        val scrubbed = raw
            .replace(URL_IN_TRACE, "[link removed]")
            .replace(BEARER_IN_TRACE, "Bearer [removed]")
            .replace(SECRET_PAIR_IN_TRACE, "$1=[removed]")
        // Truncation happens after scrubbing, so no secret can escape matching by being cut off;
        // the marker is added beyond the 12,000-character limit.
        return if (scrubbed.length > MAX_TRACE_CHARS) {
            scrubbed.substring(0, MAX_TRACE_CHARS) + "\n… (trace truncated)"
        } else {
            scrubbed
        }
    }
}
