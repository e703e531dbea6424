package cz.valbetia.app

import android.content.Context
import android.util.Log
import java.io.File

// Debug trace of the no-app ride flow: goes to logcat and is appended to a file in the app's files
// dir; file write failures are ignored.
fun debugLog(context: Context, msg: String) {
    val line = "${System.currentTimeMillis()} | ${Thread.currentThread().name} | $msg"
    Log.d("ValbetiaNoAppDebug", line)
    runCatching {
        File(context.filesDir, "noapp-route-debug.log").appendText(line + "\n")
    }
}

fun debugLogError(context: Context, stage: String, t: Throwable) {
    debugLog(context, "$stage: ${t.javaClass.simpleName}: ${t.message}")
    debugLog(context, t.stackTraceToString())
}
