/*
 * Starts MainActivity through AppHost and checks that its engine answers on each channel the app
 * registers: flavor, OneTrust, Batch and app_settings.
 */
package com.solvanor.picard.appmobile

import android.app.ActivityManager
import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startJoinsPluginsAndChannels() {
        val host = AppHost()
        assertEquals("success store", host.call("flavor", "getFlavor"))
        // -1 means no consent has been given or refused yet.
        assertEquals("success -1", host.call("com.picard.catalogue/onetrust", "getConsent", hashMapOf("sdkId" to "ads")))
        // Batch got its config and was started by the lifecycle helper with MainActivity.
        assertTrue(host.call("com.picard.catalogue/batch", "getBatchToken").matches(Regex("success [0-9a-f-]{36}")))
        host.call("app_settings", "wifi")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun flavorChannelAnswersFlavorAndNotImplemented() {
        val host = AppHost()
        assertEquals("success store", host.call("flavor", "getFlavor"))
        assertEquals("notImplemented", host.call("flavor", "getColor"))
    }

    @Test
    fun clearDataAsksTheSystemToEraseAppData() {
        val host = AppHost()
        assertEquals("success true", host.call("flavor", "clearData"))
        // The call must reach ActivityManager's clearApplicationUserData. The shadow records this
        // instead of erasing anything.
        assertTrue(shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isApplicationUserDataCleared)
    }
}
