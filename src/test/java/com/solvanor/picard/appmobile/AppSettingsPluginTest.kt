/*
 * Sends each call on the app_settings channel through AppHost and checks the intent that the call
 * starts on the Robolectric application. The helper open sends the method with an asAnotherTask
 * argument, asserts the reply "success null", and then takes the oldest intent that was started.
 * The tests check four things: the action for each method, the notification page below Oreo, the
 * new-task flag with this app's package, and the fallback to the app details page when no activity
 * can handle the requested action.
 */
package com.solvanor.picard.appmobile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppSettingsPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost()

    /**
     * The map is sent even when asAnotherTask is null, so the call always carries the key,
     * sometimes with a null value. The method name is the assertion message, so a failure names
     * the entry that broke.
     */
    private fun open(method: String, asAnotherTask: Boolean? = null): Intent {
        assertEquals(method, "success null", host.call("app_settings", method, hashMapOf("asAnotherTask" to asAnotherTask)))
        // nextStartedActivity removes the oldest started intent. This means each open in the loop
        // reads the intent that its own call started.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun eachMethodStartsItsSettingsScreen() {
        val actions = mapOf("wifi" to Settings.ACTION_WIFI_SETTINGS, "location" to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            "security" to Settings.ACTION_SECURITY_SETTINGS, "bluetooth" to Settings.ACTION_BLUETOOTH_SETTINGS,
            "data_roaming" to Settings.ACTION_DATA_ROAMING_SETTINGS, "date" to Settings.ACTION_DATE_SETTINGS,
            "display" to Settings.ACTION_DISPLAY_SETTINGS, "notification" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "nfc" to Settings.ACTION_NFC_SETTINGS, "sound" to Settings.ACTION_SOUND_SETTINGS,
            "internal_storage" to Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
            "battery_optimization" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, "vpn" to Settings.ACTION_VPN_SETTINGS,
            "app_settings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "device_settings" to Settings.ACTION_SETTINGS)
        for ((method, action) in actions) {
            val intent = open(method)
            assertEquals(method, action, intent.action)
            // With no asAnotherTask value, the test expects no flags at all, not even
            // FLAG_ACTIVITY_NEW_TASK.
            assertEquals(method, 0, intent.flags)
        }
        assertEquals("notImplemented", host.call("app_settings", "unknown"))
    }

    @Test
    fun notificationBeforeOreoOpensThePolicyAccessPage() {
        val sdk = Build.VERSION.SDK_INT
        // N_MR1 is API 25, one below Oreo, so the notification method must take its older branch.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, open("notification").action)
        } finally {
            // This runs in finally, so the real SDK level comes back even when the assertion
            // fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun pagesOpenInANewTaskAndNameThisApp() {
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open("display", true).flags)
        val notification = open("notification", true)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, notification.flags)
        // The notification page and the details page both name the app under test. The page uses
        // the EXTRA_APP_PACKAGE extra, and the details page uses a package: URI.
        assertEquals("com.picard.catalogue", notification.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        val details = open("app_settings", true)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, details.flags)
        assertEquals(Uri.parse("package:com.picard.catalogue"), details.data)
    }

    @Test
    fun actionThatCannotStartFallsBackToAppDetails() {
        // With checkActivities on, startActivity throws ActivityNotFoundException for any intent
        // that no activity resolves. Here only the details intent registered below resolves, so
        // the NFC action fails.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.picard.catalogue"))
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
        })
        val intent = open("nfc", true)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The fallback intent keeps the new-task flag that the asAnotherTask value asked for.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }
}
