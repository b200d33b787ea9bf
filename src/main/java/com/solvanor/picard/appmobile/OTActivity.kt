/*
 * Shows the OneTrust consent UI for a single request. onCreate builds a headless SDK instance,
 * registers an event listener on it and sets the layout. Next, onAttachedToWindow reads the method
 * extra from the launching intent and shows either the banner or the preference center; for any
 * other value it finishes at once. The listener finishes the activity when the UI closes or the
 * user records a choice. A choice also sets RESULT_OK with "updateOneTrustConsentDate" stored
 * under MainActivity.resultExtraKey, which the caller can read.
 */
package com.solvanor.picard.appmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.onetrust.otpublishers.headless.Public.OTEventListener
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.picard.catalogue.R

class OTActivity: AppCompatActivity() {

    /**
     * Created in onCreate. Reading it before onCreate throws, because it is lateinit.
     */
    lateinit var otPublishersHeadlessSDK: OTPublishersHeadlessSDK
    /**
     * Set in onAttachedToWindow and read by the listener's onHidePreferenceCenter.
     */
    lateinit var method: String

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // toString turns a missing extra into the string "null". That matches neither method, so
        // the activity finishes.
        method = intent.getStringExtra(MainActivity.methodKey).toString()
        if (method == MainActivity.bannerUiMethod) {
            otPublishersHeadlessSDK.showBannerUI(this)

        } else if (method == MainActivity.preferenceUiMethod) {
            otPublishersHeadlessSDK.showPreferenceCenterUI(this)

        } else {
            this.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        otPublishersHeadlessSDK = OTPublishersHeadlessSDK(this)
        // The listener is registered before onAttachedToWindow shows any UI, so it receives every
        // event from that UI.
        registerEventListener(otPublishersHeadlessSDK)
        setContentView(R.layout.activity_o_t)
    }

    private fun registerEventListener(otPublishersHeadlessSDK: OTPublishersHeadlessSDK) {
        otPublishersHeadlessSDK.addEventListener(object : OTEventListener() {
            override fun onHideBanner() {
                // Finishes without calling setResult, so unless a result was already set, the
                // caller receives RESULT_CANCELED.
                this@OTActivity.finish()
            }

            // Reject-all and accept-all set identical results, so the caller cannot tell them
            // apart.
            override fun onBannerClickedRejectAll() {
                Intent().also { intent ->
                    intent.putExtra(MainActivity.resultExtraKey, "updateOneTrustConsentDate")
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }

            override fun onBannerClickedAcceptAll() {
                Intent().also { intent ->
                    intent.putExtra(MainActivity.resultExtraKey, "updateOneTrustConsentDate")
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }

            override fun onHidePreferenceCenter() {
                // When the activity was launched for the banner, hiding the preference center
                // leaves it open.
                if (this@OTActivity.method == MainActivity.preferenceUiMethod) {
                    this@OTActivity.finish()
                }
            }

            override fun onPreferenceCenterRejectAll() {
                Intent().also { intent ->
                    intent.putExtra(MainActivity.resultExtraKey, "updateOneTrustConsentDate")
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }

            override fun onPreferenceCenterAcceptAll() {
                Intent().also { intent ->
                    intent.putExtra(MainActivity.resultExtraKey, "updateOneTrustConsentDate")
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }

            // Confirming choices reports the same result as reject-all and accept-all.
            override fun onPreferenceCenterConfirmChoices() {
                Intent().also { intent ->
                    intent.putExtra(MainActivity.resultExtraKey, "updateOneTrustConsentDate")
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }

            // These callbacks neither set a result nor finish the activity.
            override fun onHideVendorList() {
            }

            override fun onPreferenceCenterPurposeConsentChanged(purposeId: String, consentStatus: Int) {
            }

            override fun onPreferenceCenterPurposeLegitimateInterestChanged(purposeId: String, legitInterestStatus: Int) {
            }

            override fun onShowBanner() {
            }

            override fun onShowPreferenceCenter() {
            }

            override fun onShowVendorList() {
            }

            override fun onVendorConfirmChoices() {
            }

            override fun onVendorListVendorConsentChanged(vendorId: String, consentStatus: Int) {
            }

            override fun onVendorListVendorLegitimateInterestChanged(vendorId: String, legitInterestStatus: Int) {
            }
        })
    }

}
