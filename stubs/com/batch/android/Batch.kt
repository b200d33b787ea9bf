// Stand-in for the Batch SDK, with no network: it keeps the installation id, the user data, the
// tracked events and the notification types in the app's SharedPreferences, as the SDK keeps its
// state on the device.
package com.batch.android

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.EnumSet
import java.util.UUID

class Config(val apiKey: String)

enum class PushNotificationType { NONE, ALERT, LIGHTS, VIBRATE, SOUND }

class BatchEventData {
    internal val values = HashMap<String, String>()

    fun put(key: String, value: String) = apply { values[key] = value }
}

object Batch {
    const val PREFERENCES = "batch"
    const val INSTALLATION_ID = "installationId"
    const val IDENTIFIER = "identifier"
    const val ATTRIBUTE = "attribute."
    const val EVENTS = "events"
    const val NOTIFICATION_TYPES = "notificationTypes"

    private var config: Config? = null
    private var preferences: SharedPreferences? = null

    fun setConfig(config: Config) {
        this.config = config
    }

    /** Batch starts with an activity once a config is set; the installation id is made at the first start. */
    internal fun onStart(activity: Activity) {
        if (config == null) return
        val started = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences = started
        if (!started.contains(INSTALLATION_ID)) {
            started.edit().putString(INSTALLATION_ID, UUID.randomUUID().toString()).apply()
        }
    }

    private fun edit(change: (SharedPreferences.Editor) -> Unit) {
        preferences?.edit()?.also(change)?.apply()
    }

    object User {
        fun getInstallationID(): String? = preferences?.getString(INSTALLATION_ID, null)

        fun editor() = Editor()

        fun trackEvent(name: String, label: String?) = trackEvent(name, label, null)

        /**
         * This stub stores an event under any name; the Batch SDK accepts only event names of at
         * most 30 letters, digits or underscores and drops the others.
         */
        fun trackEvent(name: String, label: String?, data: BatchEventData?) {
            val events = JSONArray(preferences?.getString(EVENTS, "[]") ?: return)
            events.put(JSONObject().put("name", name).put("label", label).put("data", data?.let { JSONObject(it.values) }))
            edit { it.putString(EVENTS, events.toString()) }
        }
    }

    /** Changes apply on save only. */
    class Editor internal constructor() {
        private val changes = ArrayList<(SharedPreferences.Editor) -> Unit>()

        fun setIdentifier(identifier: String?) = change { it.putString(IDENTIFIER, identifier) }

        fun setAttribute(key: String, value: String) = change { it.putString(ATTRIBUTE + key, value) }

        fun setAttribute(key: String, value: Boolean) = change { it.putBoolean(ATTRIBUTE + key, value) }

        fun setAttribute(key: String, value: Date) = change { it.putLong(ATTRIBUTE + key, value.time) }

        fun removeAttribute(key: String) = change { it.remove(ATTRIBUTE + key) }

        fun save() = edit { editor -> changes.forEach { it(editor) } }

        private fun change(change: (SharedPreferences.Editor) -> Unit) = apply { changes.add(change) }
    }

    object Push {
        fun setNotificationsType(types: EnumSet<PushNotificationType>) = edit { it.putString(NOTIFICATION_TYPES, types.joinToString(",")) }
    }
}
