/*
 * Collects app log lines: each call writes to Logcat and appends a timestamped line to a StateFlow
 * that keeps only the last 500, with debug lines dropped unless verbose is on. attachEngineLog
 * hooks the VPN engine's state changes into the same log and forwards each to one callback
 * supplied by the caller.
 */
package net.telmevik.client.diag

import android.content.Context
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import de.blinkt.openvpn.core.VpnStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App log: every line goes to Logcat and to a bounded in-memory log that the Diagnostics
 * screen shows. Debug lines are kept only while [verbose] is on.
 */
object DiagnosticsLog {

    /** Gates [d]; set from the persisted verbose-logging setting. */
    @Volatile var verbose = false

    private val _lines = MutableStateFlow<List<String>>(emptyList())
    /** The in-memory log, oldest first. */
    val lines: StateFlow<List<String>> = _lines.asStateFlow()

    /**
     * Held so a later attachEngineLog can unregister it before adding its replacement.
     */
    private var engineListener: VpnStatus.StateListener? = null

    fun d(tag: String, message: String) {
        if (verbose) write(Log.DEBUG, tag, message, null)
    }

    fun i(tag: String, message: String) = write(Log.INFO, tag, message, null)

    fun w(tag: String, message: String) = write(Log.WARN, tag, message, null)

    fun e(tag: String, message: String, throwable: Throwable? = null) = write(Log.ERROR, tag, message, throwable)

    /**
     * Listens to the engine's state changes: each is logged and handed to [onState]. A second
     * call replaces the earlier listener, so every state reaches one callback once.
     */
    @Synchronized
    fun attachEngineLog(context: Context, onState: (state: String, detail: String) -> Unit) {
        engineListener?.let { VpnStatus.removeStateListener(it) }
        // Engine states are logged at info level, so they appear whatever verbose says.
        val listener = VpnStatus.StateListener { state, detail ->
            i("Engine", if (detail.isBlank()) state else "$state: $detail")
            onState(state, detail)
        }
        engineListener = listener
        VpnStatus.addStateListener(listener)
    }

    private fun write(priority: Int, tag: String, message: String, throwable: Throwable?) {
        // Logcat gets the full stack trace; the in-memory line below carries only the throwable's
        // toString.
        Log.println(priority, tag, if (throwable == null) message else message + '\n' + Log.getStackTraceString(throwable))
        // The Log priority becomes a letter by its offset from VERBOSE: WARN (5) minus VERBOSE (2)
        // gives index 3, 'W'; ASSERT (7) falls past the string and shows '?'.
        val level = "VDIWE".getOrElse(priority - Log.VERBOSE) { '?' }
        // A new formatter per call, since SimpleDateFormat is not safe to share across threads.
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        val line = "$time $level/$tag: $message" + (throwable?.let { " ($it)" } ?: "")
        // Read, append and trim happen under one lock, so lines written at once from two threads
        // are both kept; takeLast drops the oldest beyond 500.
        synchronized(this) { _lines.value = (_lines.value + line).takeLast(MAX_LINES) }
    }

    private const val MAX_LINES = 500
}
