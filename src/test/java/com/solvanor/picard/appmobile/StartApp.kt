package com.solvanor.picard.appmobile

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The README's start: Android starts the app, then the Dart side's calls are read from the file
 * that -Dcalls names, one a line: `<channel> <method> [<JSON object of arguments>]`, `tap <button
 * text>` or `back`. It prints each reply, each call that the app makes to Dart, each activity that
 * the app starts and the app's log.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private var logsSeen = 0
    private var dartCallsSeen = 0
    private var dialogSeen: Any? = null

    @Test
    fun run() {
        val host = AppHost()
        report(host)
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val words = line.trim().split(" ", limit = 3)
            when (words[0]) {
                "tap" -> host.tap(words.drop(1).joinToString(" ")).also { println(line.trim()) }
                "back" -> host.back().also { println("back") }
                else -> println("${words[0]} ${words[1]} -> " + host.call(words[0], words[1], words.getOrNull(2)?.let { toMap(JSONObject(it)) }))
            }
            report(host)
        }
    }

    private fun report(host: AppHost) {
        ShadowLog.getLogs().drop(logsSeen).also { logsSeen += it.size }
            .filter { it.tag == "OneTrustMLA" || it.tag == "BATCH PLUGIN" }.forEach { println("  log ${it.tag}: ${it.msg}") }
        host.messenger.callsToDart.drop(dartCallsSeen).also { dartCallsSeen += it.size }
            .forEach { (channel, call) -> println("  dart <- $channel ${call.method} ${call.arguments}") }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && it !== dialogSeen }?.let { dialog ->
            dialogSeen = dialog
            println("  dialog ${shadowOf(dialog).title}: ${AppHost.buttons(dialog).map { it.text }}")
        }
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            val extras = intent.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
            println("  started ${intent.action} ${intent.component?.className} extras=$extras data=${intent.data} flags=0x${Integer.toHexString(intent.flags)}")
        }
    }

    private fun toMap(json: JSONObject): HashMap<String, Any?> = HashMap<String, Any?>().apply {
        json.keys().forEach { key -> put(key, json.get(key).let { if (it is JSONObject) toMap(it) else it.takeIf { it != JSONObject.NULL } }) }
    }
}
