/*
 * Answers calls on the "app_settings" method channel by opening the Android settings screen named
 * by the call's method. onAttachedToEngine registers the handler, and the activity callbacks store
 * the current Activity. onMethodCall maps each name to a settings action and replies success with
 * null, or notImplemented for unknown names. A launch through launchSettingsAction that throws
 * falls back to this app's details page, with the same task flag. Every launch reads the stored
 * Activity, so one must be attached before the first call.
 */
package com.example.appsettings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * AppSettingsPlugin
 */
class AppSettingsPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Set in onAttachedToActivity and onReattachedToActivityForConfigChanges and never cleared;
     * reading it before either runs throws UninitializedPropertyAccessException.
     */
    private lateinit var activity : Activity

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing or null "asAnotherTask" argument counts as false, so a call with no arguments
        // opens the screen in the current task.
        val asAnotherTask = call.argument<Boolean?>("asAnotherTask") ?: false
        when (call.method) {
            "wifi" -> launchSettingsAction(Settings.ACTION_WIFI_SETTINGS, asAnotherTask)
            "location" -> launchSettingsAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asAnotherTask)
            "security" -> launchSettingsAction(Settings.ACTION_SECURITY_SETTINGS, asAnotherTask)
            "bluetooth" -> launchSettingsAction(Settings.ACTION_BLUETOOTH_SETTINGS, asAnotherTask)
            "data_roaming" -> launchSettingsAction(Settings.ACTION_DATA_ROAMING_SETTINGS, asAnotherTask)
            "date" -> launchSettingsAction(Settings.ACTION_DATE_SETTINGS, asAnotherTask)
            "display" -> launchSettingsAction(Settings.ACTION_DISPLAY_SETTINGS, asAnotherTask)
            "notification" -> {
                // From Oreo the notification page for this package is opened; older versions
                // get the notification policy access screen instead.
                if (VERSION.SDK_INT >= VERSION_CODES.O) {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    if (asAnotherTask) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(intent)
                } else {
                    launchSettingsAction(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, asAnotherTask)
                }
            }
            "nfc" -> launchSettingsAction(Settings.ACTION_NFC_SETTINGS, asAnotherTask)
            "sound" -> launchSettingsAction(Settings.ACTION_SOUND_SETTINGS, asAnotherTask)
            "internal_storage" -> launchSettingsAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, asAnotherTask)
            "battery_optimization" -> launchSettingsAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, asAnotherTask)
            "vpn" -> {
                // ACTION_VPN_SETTINGS exists from API 24 (N); older versions send the action as a
                // literal string, and launchSettingsAction falls back to the app details page if
                // starting it throws.
                if (VERSION.SDK_INT >= VERSION_CODES.N) {
                    launchSettingsAction(Settings.ACTION_VPN_SETTINGS, asAnotherTask)
                } else {
                    launchSettingsAction("android.net.vpn.SETTINGS", asAnotherTask)
                }
            }
            "app_settings" -> openAppDetailsSettings(asAnotherTask)
            "device_settings" -> launchSettingsAction(Settings.ACTION_SETTINGS, asAnotherTask)
            else -> {
                // Returning here keeps the success reply below from also being sent, because a
                // result may be answered only once.
                result.notImplemented()
                return
            }
        }
        // Success carries no value and only means a launch was attempted, since a fallback to the
        // app details page also ends here.
        result.success(null)
    }

    /**
     * Any exception from starting the intent, for example when no activity handles the action, is
     * caught, and the app details page is opened instead.
     */
    private fun launchSettingsAction(action: String, asAnotherTask: Boolean) {
        try {
            val intent = Intent(action)
            if (asAnotherTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            openAppDetailsSettings(asAnotherTask)
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // The channel object is not kept; only its handler registration on the messenger remains.
        val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "app_settings")
        channel.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        //Not needed
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // After a configuration change the Activity is a new instance, so the stored reference is
        // replaced.
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        //Not needed
    }

    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPluginBinding) {
        //Not needed
    }

    private fun openAppDetailsSettings(asAnotherTask: Boolean) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        if (asAnotherTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The package URI selects which app's details page is shown, here the host app's own
        // package.
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
    }
}
