/*
 * Hosts the Flutter UI and exposes two method channels: "flavor", and a consent channel backed by
 * the OneTrust headless SDK. onCreate builds the SDK and the intent for OTActivity, then starts
 * SDK initialization with a callback that only logs. configureFlutterEngine registers plugins and
 * both channel handlers. The consent handler refuses every call while getOTSDKData returns null;
 * otherwise it opens the consent UI activity for result, reads a per-SDK consent status, or saves
 * fixed reject-all or allow-all strings. When that activity returns RESULT_OK for request code 1,
 * onActivityResult calls Dart with "updateOneTrustConsentDate".
 */
package com.solvanor.picard.appmobile

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {
    private val logTag: String = "OneTrustMLA"
    /**
     * The method names must match what the Dart side sends on the consent channel; methodKey names
     * the intent extra carrying the called method, and requestCode links the launch to
     * onActivityResult.
     */
    companion object {
        val resultExtraKey: String = "channelToCallAfterResult"
        val bannerUiMethod: String = "showBannerUi"
        val preferenceUiMethod: String = "showPreferenceUi"
        val getConsentMethod: String = "getConsent"
        val resetConsentsMethod: String = "resetConsents"
        val setAllConsentsMethod: String = "setAllConsents"
        val sdkIdKey: String = "sdkId"
        val methodKey: String = "method"
        val requestCode: Int = 1
    }

    private var flavorChannelName = "flavor";
    /**
     * Used both for the incoming handler and for the outgoing call in onActivityResult, so both
     * directions share one name.
     */
    private var oneTrustChannel: String = "com.picard.catalogue/onetrust";
    /**
     * These three values are passed to initOTSDKData as the CDN host, domain identifier and
     * language code.
     */
    private var cdnHost: String = "cdn.cookielaw.org"
    private var oneTrustDomainId: String = "YOUR-ONETRUST-DOMAIN-ID-test"
    private var languageCode: String = "fr"

    /**
     * Both are assigned in onCreate and read by the consent handler; reading either before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var oneTrustSdk: OTPublishersHeadlessSDK
    lateinit var oneTrustUiIntent: Intent

    /**
     * Configure OneTrust Consent SDK
     */
    private fun initOneTrustSdk() {
        // Initialize OneTrust SDK with domain identifier, language and callback
        oneTrustSdk.initOTSDKData(cdnHost, oneTrustDomainId, languageCode, null, object: OTCallback {
            // Success only logs the response code and the loaded data; nothing is sent to Dart,
            // which learns of readiness only through the getOTSDKData check in the handler.
            override fun onSuccess(otSuccessResponse: OTResponse) {
                Log.i(logTag, "initOTSDKData status = ${otSuccessResponse.responseCode}")

                val otBannerData: String = oneTrustSdk.getOTSDKData()
                Log.i(logTag, "initOTSDKData otBannerData = $otBannerData")
            }

            // Failure is only logged at info level, and no retry is made.
            override fun onFailure(otErrorResponse: OTResponse) {
                Log.i(logTag, otErrorResponse.toString())
            }
        })
    }

    override fun onActivityResult(resultRequestCode: Int, resultCode: Int, data: Intent?) {
         super.onActivityResult(resultRequestCode, resultCode, data)

        // Only request code 1 with RESULT_OK notifies Dart; other codes and cancelled results are
        // ignored, and if flutterEngine is null the safe-call chain skips the call.
        if (resultRequestCode == requestCode) {
            // Check which request we're responding to

            if (resultCode == Activity.RESULT_OK) {
                // Call dart method: consent dates are saved
                this@MainActivity.flutterEngine?.dartExecutor?.binaryMessenger?.let { binaryMessenger ->
                    MethodChannel(binaryMessenger, oneTrustChannel).invokeMethod("updateOneTrustConsentDate", null)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK takes this Activity as its context and must exist before initOneTrustSdk runs.
        oneTrustSdk = OTPublishersHeadlessSDK(this)

        // One intent serves both UI methods; each launch overwrites its methodKey extra with the
        // current method name.
        oneTrustUiIntent = Intent(this, OTActivity::class.java)
        initOneTrustSdk()
    }
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        flutterEngine.plugins.add(BatchFlutterPlugin())


        // Flavor channel configuration
        flutterEngine.dartExecutor.binaryMessenger.let { binaryMessenger ->
            MethodChannel(binaryMessenger, flavorChannelName).setMethodCallHandler { call, result ->
                when (call.method) {
                    "getFlavor" -> {
                        // The flavor is fixed to "store" here.
                        result.success("store")
                    }
                    "clearData" -> {
                        // clearApplicationUserData returns a Boolean telling whether the request
                        // was accepted, and that value is the reply.
                        result.success((getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData())
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // OneTrust channel configuration
        flutterEngine.dartExecutor.binaryMessenger.let { binaryMessenger ->
            MethodChannel(binaryMessenger, oneTrustChannel).setMethodCallHandler { call, result ->
                if (oneTrustSdk.getOTSDKData() == null) {
                    // Every consent method fails with OT_ERROR until the SDK has data, so Dart
                    // callers must handle this error.
                    result.error("OT_ERROR", "OneTrust Error SDK not initialized.", null)
                } else when (call.method) {
                    bannerUiMethod -> {
                        oneTrustUiIntent.putExtra(methodKey, call.method)
                        // true is returned as soon as the UI is launched; the consent outcome
                        // arrives later through onActivityResult.
                        startActivityForResult(oneTrustUiIntent, requestCode)
                        result.success(true)
                    }
                    preferenceUiMethod -> {
                        oneTrustUiIntent.putExtra(methodKey, call.method)
                        startActivityForResult(oneTrustUiIntent, requestCode)
                        result.success(true)
                    }
                    getConsentMethod -> {
                        // A missing sdkId replies null instead of an error; otherwise the SDK's
                        // integer status is returned unchanged.
                        var consentStatus: Int? = null
                        val sdkId: String? = call.argument<String>(sdkIdKey)
                        if (sdkId != null) {
                            consentStatus = oneTrustSdk.getConsentStatusForSDKId(sdkId)
                        }
                        Log.i(logTag,"sdkId = $sdkId, consentStatus = $consentStatus")
                        result.success(consentStatus)
                    }
                    resetConsentsMethod -> {
                        // Reject-all is saved for both the banner and the preference center so
                        // each records the same choice; setAllConsents does the same with
                        // allow-all.
                        oneTrustSdk.saveConsent("Banner - Reject All")
                        oneTrustSdk.saveConsent("Preference Center - Reject All")
                        result.success(true)
                    }
                    setAllConsentsMethod -> {
                        oneTrustSdk.saveConsent("Banner - Allow All")
                        oneTrustSdk.saveConsent("Preference Center - Allow All")
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
