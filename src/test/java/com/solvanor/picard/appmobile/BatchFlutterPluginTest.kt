/*
 * Drives the Batch channel through AppHost and checks what Batch then keeps in the "batch"
 * SharedPreferences: the installation id, the identifier, each attribute under the attribute
 * prefix, the events as a JSON array, and the notification types. The tests rely on MainActivity
 * having started Batch inside AppHost; otherwise those preferences would not be written.
 */
package com.solvanor.picard.appmobile

import android.app.NotificationManager
import android.content.Context
import com.batch.android.Batch
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class BatchFlutterPluginTest {
    private val channel = "com.picard.catalogue/batch"
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost()
    private val batch = app.getSharedPreferences(Batch.PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Keeps only the attribute keys and strips the prefix. For example, "attribute.first_name"
     * becomes "first_name".
     */
    private fun attributes() = batch.all.filterKeys { it.startsWith(Batch.ATTRIBUTE) }.mapKeys { it.key.removePrefix(Batch.ATTRIBUTE) }

    /**
     * Gives the epoch milliseconds of local midnight on that day, the form in which a Date
     * attribute is stored as a long.
     */
    private fun day(text: String) = SimpleDateFormat("yyyy-MM-dd").parse(text)!!.time

    @Test
    fun getBatchTokenAnswersTheInstallationId() {
        val token = host.call(channel, "getBatchToken")
        assertEquals("success ${batch.getString(Batch.INSTALLATION_ID, null)}", token)
        // A second call gives the same token, because the installation id is made only when none
        // is stored.
        assertEquals(token, host.call(channel, "getBatchToken"))
    }

    @Test
    fun saveUserInfoSavesIdentifierAndAttributes() {
        val info = hashMapOf<String, Any?>("id" to "42", "firstName" to "Ana", "hasLoyaltyCard" to true, "accountCreationDate" to "2020-01-02",
            "emailOptIn" to true, "birthDate" to "1990-05-06", "completedAccount" to true)
        assertEquals("success true", host.call(channel, "saveUserInfo", info))
        assertEquals("42", batch.getString(Batch.IDENTIFIER, null))
        // Camel-case fields become snake-case attributes. Only birthDate becomes a date, stored as
        // a long, while accountCreationDate stays a string.
        assertEquals(mapOf("first_name" to "Ana", "has_loyalty_card" to true, "account_creation_date" to "2020-01-02", "email_optin" to true,
            "birth_date" to day("1990-05-06"), "completed_account" to true), attributes())
    }

    @Test
    fun saveUserInfoDefaultsMissingValues() {
        host.call(channel, "saveUserInfo", hashMapOf("id" to "7", "birthDate" to ""))
        // Missing strings default to "", missing booleans to false, and an empty birthDate to
        // 1900-01-01.
        assertEquals(mapOf("first_name" to "", "has_loyalty_card" to false, "account_creation_date" to "", "email_optin" to false,
            "birth_date" to day("1900-01-01"), "completed_account" to false), attributes())
    }

    @Test
    fun removeIdentifierClearsIdentifierAndAttributes() {
        host.call(channel, "saveUserInfo", hashMapOf("id" to "7"))
        assertEquals("success true", host.call(channel, "removeIdentifier"))
        assertFalse(batch.contains(Batch.IDENTIFIER))
        // Removing the identifier also removes every attribute saved with it.
        assertEquals(emptyMap<String, Any>(), attributes())
    }

    @Test
    fun trackEventTracksNameLabelAndData() {
        assertEquals("success true", host.call(channel, "trackEvent", hashMapOf("eventName" to "add_to_cart", "label" to "ice cream", "data" to hashMapOf("sku" to "12"))))
        assertEquals("success true", host.call(channel, "trackEvent", hashMapOf("eventName" to "open_catalogue")))
        // Without eventName the event is named unknown_event. The label is null in the second
        // call, and org.json's put with a null value drops the key, so that event keeps only its
        // name.
        host.call(channel, "trackEvent", hashMapOf("label" to "lost"))
        assertEquals("""[{"name":"add_to_cart","label":"ice cream","data":{"sku":"12"}},{"name":"open_catalogue"},{"name":"unknown_event","label":"lost"}]""",
            JSONArray(batch.getString(Batch.EVENTS, null)).toString())
    }

    @Test
    fun notificationsSwitchAndAnswerTheSystemState() {
        assertEquals("success true", host.call(channel, "enableNotifications"))
        // The four types are joined in enum declaration order, whatever order the plugin adds them
        // in.
        assertEquals("ALERT,LIGHTS,VIBRATE,SOUND", batch.getString(Batch.NOTIFICATION_TYPES, null))
        assertEquals("success false", host.call(channel, "disableNotifications"))
        assertEquals("NONE", batch.getString(Batch.NOTIFICATION_TYPES, null))
        // This answer comes from the system's NotificationManager, not from the stored types. So
        // it is still true after disableNotifications, until the shadow manager is switched off.
        assertEquals("success true", host.call(channel, "areNotificationsEnabled"))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("success false", host.call(channel, "areNotificationsEnabled"))
    }

    @Test
    fun detachedPluginAnswersNotificationsDisabled() {
        val plugin = BatchFlutterPlugin()
        val binding = FlutterPlugin.FlutterPluginBinding(app, BinaryMessenger())
        plugin.onAttachedToEngine(binding)
        plugin.onDetachedFromEngine(binding)
        // The call goes straight to onMethodCall on a plugin that is already detached, so no
        // channel is involved.
        assertEquals("success false", AppHost.reply { plugin.onMethodCall(MethodCall("areNotificationsEnabled", null), it) })
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", host.call(channel, "setLanguage"))
    }
}
