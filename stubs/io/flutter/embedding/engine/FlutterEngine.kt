// Stand-in for Flutter's FlutterEngine: one messenger towards the Dart side, and the plugin
// registry that attaches plugins to the engine and to the activity that hosts it.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(private val activity: Activity) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    inner class Plugins {
        private val attached = ArrayList<FlutterPlugin>()
        private val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, dartExecutor.binaryMessenger)

        fun add(plugin: FlutterPlugin) {
            attached.add(plugin)
            plugin.onAttachedToEngine(binding)
            if (plugin is ActivityAware) plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        }

        fun removeAll() {
            for (plugin in attached) {
                if (plugin is ActivityAware) plugin.onDetachedFromActivity()
                plugin.onDetachedFromEngine(binding)
            }
            attached.clear()
        }
    }
}
