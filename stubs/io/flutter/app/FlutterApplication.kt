// Stand-in for Flutter's FlutterApplication: the app's Application class, nothing more.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
