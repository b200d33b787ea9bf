/*
 * Connects a Flutter method channel to the Batch Android SDK. When the plugin is attached to the
 * engine, it stores the application context, opens the channel and registers itself as the
 * handler. It then configures Batch and registers an activity lifecycle helper on the application.
 * onMethodCall routes each incoming call by name and answers through the Result. Depending on the
 * call, it writes or clears the user identifier and attributes through a Batch user editor, tracks
 * an event, switches push notification types, or queries the system NotificationManager. Detaching
 * undoes the setup: it unregisters the lifecycle helper and clears the context and the channel
 * handler.
 */
package com.solvanor.picard.appmobile

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.annotation.NonNull
import com.batch.android.Batch
import com.batch.android.BatchActivityLifecycleHelper
import com.batch.android.BatchEventData
import com.batch.android.Config
import com.batch.android.PushNotificationType
import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.HashMap

/** BatchFlutterPlugin */
class BatchFlutterPlugin: FlutterPlugin, MethodCallHandler {

    companion object {
        /**
         * The Dart side must open a MethodChannel with this exact name for any call to reach
         * onMethodCall.
         */
        private val channelName = "com.picard.catalogue/batch";

        /**
         * onMethodCall compares call.method against these names. Any other name gets
         * notImplemented.
         */
        private val getTokenMethod = "getBatchToken"
        private val saveUserInfoMethod = "saveUserInfo"
        private val removeIdentifierMethod = "removeIdentifier"
        private val trackEventMethod = "trackEvent"
        private val enableNotificationsMethod = "enableNotifications"
        private val disableNotificationsMethod = "disableNotifications"
        private val areNotificationsEnabledMethod = "areNotificationsEnabled"

        /**
         * Argument-map keys read from the call in the saveUserInfo and trackEvent branches.
         */
        private val idKey = "id"
        private val firstNameKey = "firstName"
        private val hasLoyaltyCardKey = "hasLoyaltyCard"
        private val accountCreationDateKey = "accountCreationDate"
        private val emailOptInKey = "emailOptIn"
        private val birthDateKey = "birthDate"
        private val completedAccountKey = "completedAccount"
        private val eventNameKey = "eventName"
        private val labelKey = "label"
        private val dataKey = "data"

        /**
         * Batch attribute names. saveUserInfo sets all six and removeIdentifier removes the same
         * six, so the two lists must stay in step.
         */
        private val firstNameAttribute = "first_name"
        private val hasLoyaltyCardAttribute = "has_loyalty_card"
        private val accountCreationDateAttribute = "account_creation_date"
        private val emailOptInAttribute = "email_optin"
        private val birthDateAttribute = "birth_date"
        private val completedAccountAttribute = "completed_account"
    }

    /**
     * Set in setupChannel and reset to null on detach. configureBatch and the notification query
     * read it.
     */
    private var applicationContext: Context? = null
    private var methodChannel: MethodChannel? = null
    /**
     * Kept so that onDetachedFromEngine unregisters the same instance that configureBatch
     * registered.
     */
    private var lifecycleHelper: BatchActivityLifecycleHelper? = null
    /**
     * Passed to Batch.Push.setNotificationsType. noneTypes disables push, and defaultTypes enables
     * alert, lights, vibration and sound.
     */
    private val noneTypes = EnumSet.of(PushNotificationType.NONE)
    private val defaultTypes = EnumSet.of(
      PushNotificationType.ALERT,
      PushNotificationType.LIGHTS,
      PushNotificationType.VIBRATE,
      PushNotificationType.SOUND
    )

    /**
     * Uses a hard cast, so applicationContext must already be set and must be a
     * FlutterApplication. Otherwise the cast throws before the lifecycle helper is registered.
     */
    fun configureBatch() {
        Log.v("BATCH PLUGIN", "Start batch configuration")

        Batch.setConfig(Config(BatchConfig.apiKey))

        lifecycleHelper = BatchActivityLifecycleHelper()
        (applicationContext as FlutterApplication).registerActivityLifecycleCallbacks(
                lifecycleHelper
        )

        Log.v(
                "BATCH PLUGIN",
                "End batch configuration"
        )

    }
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.setupChannel(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
    }

    /**
     * The safe cast keeps detach from throwing if the context is null or not a FlutterApplication.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        (this.applicationContext as? FlutterApplication)?.unregisterActivityLifecycleCallbacks(lifecycleHelper)
        this.applicationContext = null
        this.methodChannel?.setMethodCallHandler(null)
        this.methodChannel = null
    }

    /**
     * Each matched branch replies exactly once through result. An unmatched name gets
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.v("BATCH PLUGIN", "Method called ${call.method}")
        if (call.method == getTokenMethod) {
        val token = Batch.User.getInstallationID()
            result.success(token)
        }
        else if (call.method == saveUserInfoMethod) {

           // Any argument absent from the map comes back null. The editor chain below substitutes
           // defaults, except for id, which is passed as is.
           val id = call.argument<String>(idKey)
           val firstName = call.argument<String>(firstNameKey)
           val hasLoyaltyCard = call.argument<Boolean>(hasLoyaltyCardKey)
           val accountCreationDate = call.argument<String>(accountCreationDateKey)
           val emailOptIn = call.argument<Boolean>(emailOptInKey)
           val birthDateString = call.argument<String>(birthDateKey)
           val completedAccount = call.argument<Boolean>(completedAccountKey)

           // A null or empty birth date is replaced with a fixed date so that parse always
           // receives a string. For example, "" becomes "1900-01-01", which is stored as midnight
           // on 1 January 1900 in the default time zone.
           var birthDateToParse = birthDateString
           if (birthDateString.isNullOrEmpty()) {
                birthDateToParse = "1900-01-01"
           }

           // SimpleDateFormat is lenient by default, so "2020-13-01" rolls over to 1 January 2021.
           // Text that does not match the pattern, such as "01/02/1990", throws ParseException out
           // of this method.
           val date = SimpleDateFormat("yyyy-MM-dd").parse(birthDateToParse) ?: Date(0)

           // Missing strings become "" and missing booleans become false. The account creation
           // date is kept as a string, while the birth date is stored as a Date.
           val editor = Batch.User.editor()
                .setIdentifier(id)
                .setAttribute(firstNameAttribute, firstName ?: "")
                .setAttribute(hasLoyaltyCardAttribute, hasLoyaltyCard ?: false)
                .setAttribute(accountCreationDateAttribute, accountCreationDate ?: "")
                .setAttribute(emailOptInAttribute, emailOptIn ?: false)
                .setAttribute(birthDateAttribute, date)
                .setAttribute(completedAccountAttribute, completedAccount ?: false)
            // Nothing is applied until save is called. The reply is sent only after save.
            editor.save()
            result.success(true)
        }
        else if (call.method == removeIdentifierMethod) {
            // Clears the identifier and removes the same six attributes that saveUserInfo sets.
            val editor = Batch.User.editor()
                .setIdentifier(null)
                .removeAttribute(firstNameAttribute)
                .removeAttribute(hasLoyaltyCardAttribute)
                .removeAttribute(accountCreationDateAttribute)
                .removeAttribute(emailOptInAttribute)
                .removeAttribute(birthDateAttribute)
                .removeAttribute(completedAccountAttribute)
            editor.save()
            result.success(true)
        }
        else if (call.method == trackEventMethod) {
            val eventName = call.argument<String>(eventNameKey)
            val label = call.argument<String>(labelKey)
            // Each key and value is cast to String. A non-string entry, such as a number, throws
            // ClassCastException before any event is tracked.
            val dataMap = call.argument<HashMap<*,*>>(dataKey)

            if (dataMap != null) {
                var batchEventData = BatchEventData()

                for ((key, value) in dataMap) {
                    batchEventData.put(key as String, value as String)
                }

                // A missing event name becomes "unknown_event". The label may stay null.
                Batch.User.trackEvent(eventName ?: "unknown_event", label, batchEventData)
                result.success(true)
            }
            else {
                Batch.User.trackEvent(eventName ?: "unknown_event", label)
                result.success(true)
            }
        }
        else if (call.method == enableNotificationsMethod) {
            // Replies true once the default types are set.
            Batch.Push.setNotificationsType(this.defaultTypes)
            result.success(true)
        }
        else if (call.method == disableNotificationsMethod) {
            Batch.Push.setNotificationsType(this.noneTypes)
            // Replies false, unlike the enable branch.
            result.success(false)
        }
        else if (call.method == areNotificationsEnabledMethod) {
            try {
                // If applicationContext is null, the cast of null to NotificationManager throws.
                // The catch then replies false.
                val notificationManager = this.applicationContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                result.success(notificationManager.areNotificationsEnabled())
            }
            catch (e: Exception) {
                result.success(false)
            }
        }
        else {
            result.notImplemented()
        }
    }

    /**
     * The context is stored before configureBatch runs, because configureBatch casts it to
     * register the lifecycle helper.
     */
    private fun setupChannel(context: Context, messenger: BinaryMessenger) {
        Log.v("BATCH PLUGIN", "Attaching Plugin to Flutter Engine")

        this.applicationContext = context

        this.methodChannel = MethodChannel(messenger, BatchFlutterPlugin.channelName)
        this.methodChannel!!.setMethodCallHandler(this)

        this.configureBatch()

    }
}
