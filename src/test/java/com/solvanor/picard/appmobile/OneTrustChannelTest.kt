/*
 * Drives the OneTrust channel through AppHost. Showing a UI starts OTActivity for a result, and
 * that activity shows the banner or preference center as an AlertDialog. AppHost's tap and back
 * close that dialog, and settle hands the finished activity's result back to MainActivity. The
 * tests check the consent status saved for the "analytics" id and the calls that the app sends
 * back to Dart.
 */
package com.solvanor.picard.appmobile

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class OneTrustChannelTest {
    private val channel = "com.picard.catalogue/onetrust"
    private val host = AppHost()
    /**
     * A getter, so each read sends a new call and shows the status saved at that moment.
     */
    private val consent get() = host.call(channel, "getConsent", hashMapOf("sdkId" to "analytics"))
    /**
     * Each call the app sent to Dart, written as "channel method".
     */
    private val dartCalls get() = host.messenger.callsToDart.map { "${it.first} ${it.second.method}" }

    @Test
    fun bannerChoiceSavesConsentAndCallsDart() {
        assertEquals("success -1", consent)
        assertEquals("success true", host.call(channel, "showBannerUi"))
        assertTrue(host.launched!!.get() is OTActivity)
        assertEquals("Banner", shadowOfDialog().title)
        host.tap("Reject All")
        // After the choice, OTActivity finished and settle passed its result back, which clears
        // launched.
        assertNull(host.launched)
        assertEquals(listOf("$channel updateOneTrustConsentDate"), dartCalls)
        assertEquals("success 0", consent)
    }

    @Test
    fun closingWithoutChoiceCallsNoDart() {
        host.call(channel, "showBannerUi")
        host.back()
        host.call(channel, "showPreferenceUi")
        host.back()
        assertNull(host.launched)
        // Closing with Back makes no choice, so nothing reaches Dart and consent stays -1.
        assertEquals(emptyList<String>(), dartCalls)
        assertEquals("success -1", consent)
    }

    @Test
    fun preferenceCenterChoicesCallDart() {
        host.call(channel, "showPreferenceUi")
        assertEquals("Preference Center", shadowOfDialog().title)
        host.tap("Allow All")
        assertEquals("success 1", consent)
        host.call(channel, "showPreferenceUi")
        host.tap("Confirm My Choices")
        // Confirm My Choices neither gives nor refuses consent, so the earlier 1 stands.
        assertEquals("success 1", consent)
        host.call(channel, "showPreferenceUi")
        host.tap("Reject All")
        assertEquals("success 0", consent)
        // One Dart call for each of the three choices, including Confirm.
        assertEquals(3, dartCalls.size)
    }

    @Test
    fun getConsentWithoutSdkIdAnswersNull() {
        assertEquals("success null", host.call(channel, "getConsent", hashMapOf<String, Any?>()))
    }

    @Test
    fun setAllAndResetConsentsChangeConsent() {
        assertEquals("success true", host.call(channel, "setAllConsents"))
        assertEquals("success 1", consent)
        assertEquals("success true", host.call(channel, "resetConsents"))
        assertEquals("success 0", consent)
    }

    @Test
    fun callsBeforeInitialisationAnswerErrorAndUnknownNotImplemented() {
        // This activity is only created, not set up as AppHost's is. The reply shows OneTrust
        // counts as not initialised at that point.
        val early = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val reply = AppHost.reply { early.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall("setAllConsents", null), it) }
        assertEquals("error OT_ERROR OneTrust Error SDK not initialized.", reply)
        assertEquals("notImplemented", host.call(channel, "showVendorList"))
    }

    @Test
    fun otActivityWithoutMethodFinishes() {
        // Started without a method to show, OTActivity finishes at once.
        assertTrue(Robolectric.buildActivity(OTActivity::class.java).setup().get().isFinishing)
    }

    private fun shadowOfDialog() = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog())
}
