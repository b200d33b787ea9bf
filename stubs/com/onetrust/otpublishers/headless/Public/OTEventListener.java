// Stand-in for the OneTrust SDK's OTEventListener: the UI events, each a no-op until overridden.
package com.onetrust.otpublishers.headless.Public;

public abstract class OTEventListener {
    public void onShowBanner() {}

    public void onHideBanner() {}

    public void onBannerClickedAcceptAll() {}

    public void onBannerClickedRejectAll() {}

    public void onShowPreferenceCenter() {}

    public void onHidePreferenceCenter() {}

    public void onPreferenceCenterAcceptAll() {}

    public void onPreferenceCenterRejectAll() {}

    public void onPreferenceCenterConfirmChoices() {}

    public void onPreferenceCenterPurposeConsentChanged(String purposeId, int consentStatus) {}

    public void onPreferenceCenterPurposeLegitimateInterestChanged(String purposeId, int legitInterestStatus) {}

    public void onShowVendorList() {}

    public void onHideVendorList() {}

    public void onVendorConfirmChoices() {}

    public void onVendorListVendorConsentChanged(String vendorId, int consentStatus) {}

    public void onVendorListVendorLegitimateInterestChanged(String vendorId, int legitInterestStatus) {}
}
