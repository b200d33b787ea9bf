package com.solvanor.picard.appmobile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Plays the app's host for the start example and the tests: Android starts MainActivity, the Dart
 * side sends calls through the engine's messenger, and an activity started for a result is launched
 * and its result handed back as Android would.
 */
class AppHost {
    val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val messenger = main.get().flutterEngine!!.dartExecutor.binaryMessenger
    var launched: ActivityController<out Activity>? = null

    /** Sends a call from the Dart side, lets the main thread run, and tells the reply. */
    fun call(channel: String, method: String, arguments: Any? = null) =
        reply { messenger.send(channel, MethodCall(method, arguments), it) }.also { settle() }

    /** Presses the button with that text on the dialog on screen. */
    fun tap(text: String) {
        buttons(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).first { it.text == text }.performClick()
        settle()
    }

    /** Presses Back on the dialog on screen, else on the top activity. */
    fun back() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog?.isShowing == true) dialog.onBackPressed() else (launched ?: main).get().onBackPressed()
        settle()
    }

    companion object {
        fun buttons(dialog: AlertDialog) = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .map { dialog.getButton(it) }.filter { it.visibility == View.VISIBLE }

        /** Tells the reply that a call delivered to the app gets. */
        fun reply(deliver: (MethodChannel.Result) -> Unit): String {
            var reply = "no reply"
            deliver(object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
                override fun notImplemented() { reply = "notImplemented" }
            })
            return reply
        }
    }

    /** Runs the main thread, launches what was started for a result, and hands back the result of what finished. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val started = shadowOf(main.get()).nextStartedActivityForResult ?: break
            if (started.requestCode < 0) continue
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(started.intent.component!!.className) as Class<Activity>
            launched = Robolectric.buildActivity(activityClass, started.intent).setup()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val finished = launched?.takeIf { it.get().isFinishing } ?: return
        launched = null
        shadowOf(main.get()).receiveResult(finished.intent, shadowOf(finished.get()).resultCode, shadowOf(finished.get()).resultIntent)
        finished.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
