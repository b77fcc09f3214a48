/*
 * Fans one consent decision out to several ad-network SDKs. setConsent is the entry point: a
 * TTPConsentData marked as CCPA jurisdiction goes down the CCPA chain, which sets each network's
 * sale opt-out from gotConsent alone, and any other goes down the GDPR chain, which also carries
 * isUA, isInEU and version. Every GDPR step calls forwardConsentMode after its SDK call, so the
 * optional Analytics receives one "forwardConsentMode" event per network plus a final one for
 * "admob", which gets no SDK call here; the CCPA chain reports nothing to Analytics. The two
 * chains cover different networks: Facebook is set only under CCPA, InMobi only under GDPR.
 */
package com.privotec.ttplugins.adproviders

import android.content.Context
import android.util.Log

import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.google.ads.mediation.inmobi.InMobiConsent
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.unity3d.ads.metadata.MetaData
import com.vungle.mediation.VungleConsent
import com.vungle.warren.Vungle

import io.bidmachine.BidMachine

import org.json.JSONException
import org.json.JSONObject

/**
 * The Analytics may be null, in which case consent is still pushed to the SDKs but no events are
 * logged.
 */
class TTPForwardConsent(private val mAnalytics: Analytics?) {

    private fun checkIfServiceExists(className: String): Boolean {
        try {
            Class.forName(className)
        } catch (classNotFoundException: ClassNotFoundException) {
            return false
        }
        return true
    }

    /**
     * Routes by isCcpaJurisdiction only; isInEU does not choose the chain, it is only passed along
     * into the GDPR payloads.
     */
    internal fun setConsent(context: Context, consentData: TTPConsentData) {
        Log.d(TAG, "setConsent::")
        if (consentData.isCcpaJurisdiction) {
            setConsentCCPA(context, consentData.gotConsent)
        } else {
            setConsentGDPR(context, consentData.gotConsent, consentData.isUA, consentData.isInEU, consentData.version)
        }
    }

    /**
     * Calls run in a fixed order with no exception handling around the SDK calls, so a throw from
     * one network stops the networks after it and the final admob event.
     */
    private fun setConsentGDPR(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean, version: String?) {
        Log.d(TAG, "setConsentGDPR:: ")

        setConsentBidMachine(gotConsent, isUA, isInEU)
        setConsentApplovin(context, gotConsent, isUA, isInEU)
        setConsentIronSource(gotConsent, isUA, isInEU)
        setConsentVungle(gotConsent, isUA, version, isInEU)
        setConsentMintegral(context, gotConsent, isUA, isInEU)
        setConsentInMobi(gotConsent, isUA, isInEU)
        setConsentUnityAds(context, gotConsent, isUA, isInEU)

        forwardConsentMode("admob", gotConsent, isUA, isInEU)
    }

    /**
     * Example: ("vungle", true, false, true) gives
     * {"adNetwork":"vungle","isConsentRequired":true,"isUnderAge":false,"requestPersonalizedAds":true}.
     * The payload is built even when mAnalytics is null; a JSONException only prints a stack
     * trace, so the event is dropped without stopping the caller.
     */
    private fun forwardConsentMode(provider: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        try {
            val payload = JSONObject()
            payload.put("adNetwork",provider)
            payload.put("isConsentRequired",isInEU)
            payload.put("isUnderAge",isUA)
            payload.put("requestPersonalizedAds",gotConsent)

            mAnalytics?.logEvent(1,"forwardConsentMode", payload, false, true);
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun setConsentCCPA(context: Context, gotConsent: Boolean) {
        Log.d(TAG, "setConsentCCPA:: ")

        setConsentBidMachineCCPA(gotConsent)
        setConsentAppLovinCCPA(context, gotConsent)
        setConsentFacebookCCPA(gotConsent)
        setConsentIronSourceCCPA(gotConsent)
        setConsentVungleCCPA(gotConsent)
        setConsentMintegralCCPA(gotConsent, context)
        setConsentUnityAdsCCPA(context, gotConsent)
    }

    private fun setConsentBidMachine(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(TAG, "setConsentBidMachine gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + (if (isUA) "YES" else "NO"))
        // isUA is only logged and put in the analytics event; BidMachine receives just the consent
        // flag.
        BidMachine.setConsentConfig(gotConsent, null)

        forwardConsentMode("bidmachine", gotConsent, isUA, isInEU)
    }

    private fun setConsentApplovin(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(TAG, "setConsentApplovin gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + if (isUA) "YES" else "NO")
        AppLovinPrivacySettings.setHasUserConsent(gotConsent, context)
        // Unlike the other GDPR steps, AppLovin also receives isUA, as its age-restricted flag.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isUA, context)

        forwardConsentMode("applovin", gotConsent, isUA, isInEU)
    }

    private fun setConsentIronSource(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(TAG, "setConsentIronSource gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + if (isUA) "YES" else "NO")
        // IronSource receives only the consent flag; isUA and isInEU go only to the analytics
        // event.
        IronSource.setConsent(gotConsent)

        forwardConsentMode("ironsource", gotConsent, isUA, isInEU)
    }

    private fun setConsentVungle(gotConsent: Boolean, isUA: Boolean, version: String?, isInEU: Boolean) {
        Log.d(TAG, "setConsentVungle gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + if (isUA) "YES" else "NO")

        // A null version falls back to "1.0", so Vungle always gets a non-null consent message
        // version.
        VungleConsent.updateConsentStatus(if (gotConsent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, version ?: "1.0")

        forwardConsentMode("vungle", gotConsent, isUA, isInEU)
    }

    private fun setConsentUnityAds(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(TAG, "setConsentUnityAds gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + if (isUA) "YES" else "NO")
        val metaData = MetaData(context)
        // The value is staged on this MetaData object and reaches Unity Ads through commit()
        // below; a fresh MetaData is made on each call.
        metaData["gdpr.consent"] = gotConsent
        metaData.commit()

        forwardConsentMode("unityads", gotConsent, isUA, isInEU)
    }

    private fun setConsentInMobi(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(TAG, "setConsentInMobi gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + if (isUA) "YES" else "NO")
        val consentJsonObject = JSONObject()
        try {
            // If a put fails, the exception is printed and updateGDPRConsent still runs with
            // whatever keys were added. The "gdpr" key is set to "1" whatever isInEU is.
            consentJsonObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, gotConsent)
            consentJsonObject.put("gdpr", "1")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        InMobiConsent.updateGDPRConsent(consentJsonObject)

        forwardConsentMode("inmobi", gotConsent, isUA, isInEU)
    }

    private fun setConsentMintegral(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(TAG, "setConsentMintegral gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + if (isUA) "YES" else "NO")
        // Consent is mapped to 1 when given and 0 when refused.
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(context, if (gotConsent) 1 else 0)

        forwardConsentMode("mintegral", gotConsent, isUA, isInEU)
    }

    private fun setConsentBidMachineCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentBidMachineCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // Example: gotConsent false gives "1YY-", which BidMachine receives as its US privacy
        // string.
        BidMachine.setUSPrivacyString(ccpaString(gotConsent))
    }

    private fun setConsentAppLovinCCPA(context: Context, gotConsent: Boolean) {
        Log.d(TAG, "setConsentAppLovinCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // "do not sell" is the opposite of consent
        AppLovinPrivacySettings.setDoNotSell(!gotConsent, context)
    }

    private fun setConsentFacebookCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentFacebookCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // Consent clears the data processing options with an empty array; refusal sets the "LDU"
        // option together with the two numeric arguments.
        if (gotConsent) {
            AdSettings.setDataProcessingOptions(arrayOf<String>())
        } else {
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
        }
    }

    private fun setConsentIronSourceCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentIronSourceCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // The value is the inverse of consent: gotConsent true sends "NO" for do_not_sell.
        IronSource.setMetaData("do_not_sell", if (gotConsent) "NO" else "YES")
    }

    private fun setConsentVungleCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentVungleCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // Same OPTED_IN/OPTED_OUT mapping as the GDPR step, but through updateCCPAStatus and with
        // no version.
        Vungle.updateCCPAStatus(if (gotConsent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT)
    }

    private fun setConsentUnityAdsCCPA(context: Context, gotConsent: Boolean) {
        Log.d(TAG, "setConsentUnityAdsCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        val metaData = MetaData(context)
        // Uses the "privacy.consent" key instead of the GDPR step's "gdpr.consent"; it takes
        // effect on commit().
        metaData["privacy.consent"] = gotConsent
        metaData.commit()
    }

    private fun setConsentMintegralCCPA(gotConsent: Boolean, context: Context) {
        Log.d(TAG, "setConsentMintegralCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // Do-not-track is the inverse of consent, so refusal passes true.
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(context, !gotConsent)
    }

    private fun ccpaString(gotConsent: Boolean): String {
        // This is an IAB US Privacy string. The third character is the opt-out of sale: N when
        // consent was given, Y otherwise. The fourth, LSPA coverage, is not known here.
        return if (gotConsent) "1YN-" else "1YY-"
    }

    private fun sendConsentEvent(provider: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
    }

    companion object {
        /**
         * Tag for every Log.d line in this class.
         */
        private val TAG = "TTPForwardConsent"
    }
}
