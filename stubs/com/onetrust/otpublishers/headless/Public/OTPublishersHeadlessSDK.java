// Stand-in for the OneTrust headless SDK, with no network: it keeps the SDK data in memory and the
// consents in the app's SharedPreferences, and shows the banner and the preference center as plain
// dialogs.
package com.onetrust.otpublishers.headless.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.onetrust.otpublishers.headless.Public.Response.OTResponse;
import java.util.Map;
import org.json.JSONObject;

public class OTPublishersHeadlessSDK {
    private static final String ALLOW_ALL = "Allow All";
    private static final String REJECT_ALL = "Reject All";
    private static final String STATUS = "consentStatus";

    private final SharedPreferences consents;
    private String sdkData;
    private OTEventListener listener = new OTEventListener() {};

    public OTPublishersHeadlessSDK(Context context) {
        consents = context.getSharedPreferences("OTConsents", Context.MODE_PRIVATE);
    }

    /** Like the download it stands for, the data and the callback arrive later on the main thread. */
    public void initOTSDKData(String domainUrl, String domainId, String languageCode, Object params, OTCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            sdkData = new JSONObject(Map.of("domainUrl", domainUrl, "domainId", domainId, "language", languageCode)).toString();
            callback.onSuccess(new OTResponse(200, "SDK data ready for " + domainId + " in " + languageCode));
        });
    }

    /** Null until initOTSDKData has produced the data. */
    public String getOTSDKData() {
        return sdkData;
    }

    /** 1 consent given, 0 refused, -1 no consent yet. */
    public int getConsentStatusForSDKId(String sdkId) {
        return consents.getInt(STATUS, -1);
    }

    /** An allow-all interaction gives consent, a reject-all one refuses it, any other keeps what stands. */
    public void saveConsent(String interactionType) {
        if (interactionType.endsWith(ALLOW_ALL)) {
            consents.edit().putInt(STATUS, 1).apply();
        } else if (interactionType.endsWith(REJECT_ALL)) {
            consents.edit().putInt(STATUS, 0).apply();
        }
    }

    public void addEventListener(OTEventListener listener) {
        this.listener = listener;
    }

    public void showBannerUI(Activity activity) {
        dialog(activity, "Banner", () -> listener.onHideBanner())
                .setPositiveButton(ALLOW_ALL, choice("Banner - " + ALLOW_ALL, () -> listener.onBannerClickedAcceptAll()))
                .setNegativeButton(REJECT_ALL, choice("Banner - " + REJECT_ALL, () -> listener.onBannerClickedRejectAll()))
                .show();
        listener.onShowBanner();
    }

    public void showPreferenceCenterUI(Activity activity) {
        dialog(activity, "Preference Center", () -> listener.onHidePreferenceCenter())
                .setPositiveButton(ALLOW_ALL, choice("Preference Center - " + ALLOW_ALL, () -> listener.onPreferenceCenterAcceptAll()))
                .setNegativeButton(REJECT_ALL, choice("Preference Center - " + REJECT_ALL, () -> listener.onPreferenceCenterRejectAll()))
                .setNeutralButton("Confirm My Choices", choice("Preference Center - Confirm", () -> listener.onPreferenceCenterConfirmChoices()))
                .show();
        listener.onShowPreferenceCenter();
    }

    /** Closing the dialog, with a choice or without, hides that UI. */
    private static AlertDialog.Builder dialog(Activity activity, String title, Runnable onHide) {
        return new AlertDialog.Builder(activity).setTitle(title).setOnDismissListener(dialog -> onHide.run());
    }

    private DialogInterface.OnClickListener choice(String interactionType, Runnable event) {
        return (dialog, which) -> {
            saveConsent(interactionType);
            event.run();
        };
    }
}
