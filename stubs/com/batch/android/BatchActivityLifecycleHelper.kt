// Stand-in for the Batch SDK's lifecycle helper: starts Batch when an activity starts.
package com.batch.android

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Only activity starts reach Batch in this stub, while the SDK's own helper also passes stops and
 * destroys on to Batch.
 */
class BatchActivityLifecycleHelper : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) = Batch.onStart(activity)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
