/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), which is not served
 * here: one consent state for the app. An update request with the EEA debug geography makes
 * consent and privacy options REQUIRED (the US-state one privacy options only); any other makes
 * consent NOT_REQUIRED. The consent form turns REQUIRED into OBTAINED; the privacy options form
 * answers with a FormError unless privacy options are REQUIRED. Callbacks come on the calling
 * (main) thread.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context

/**
 * Settles consent at once, with no network request or form UI: updates succeed synchronously and
 * each form is dismissed instantly.
 */
class FormError(val errorCode: Int, val message: String)

class ConsentDebugSettings private constructor(val debugGeography: Int, val testDeviceHashedIds: List<String>) {
    object DebugGeography {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
        const val DEBUG_GEOGRAPHY_REGULATED_US_STATE = 3
        const val DEBUG_GEOGRAPHY_OTHER = 4
    }

    class Builder(context: Context) {
        private var geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED
        private val hashedIds = mutableListOf<String>()
        fun setDebugGeography(geography: Int) = apply { this.geography = geography }
        fun addTestDeviceHashedId(id: String) = apply { hashedIds += id }
        fun build() = ConsentDebugSettings(geography, hashedIds.toList())
    }
}

class ConsentRequestParameters private constructor(
    val isTagForUnderAgeOfConsent: Boolean,
    val consentDebugSettings: ConsentDebugSettings?,
) {
    class Builder {
        private var underAge = false
        private var debugSettings: ConsentDebugSettings? = null
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = apply { this.underAge = underAge }
        fun setConsentDebugSettings(settings: ConsentDebugSettings?) = apply { debugSettings = settings }
        fun build() = ConsentRequestParameters(underAge, debugSettings)
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

class ConsentInformation internal constructor() {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    var consentStatus = ConsentStatus.UNKNOWN
        internal set
    var privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN
        private set

    /** Stand-in reader: the parameters of the last update request. */
    var requestParameters: ConsentRequestParameters? = null
        private set

    fun requestConsentInfoUpdate(
        activity: Activity,
        parameters: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        requestParameters = parameters
        val geography = parameters.consentDebugSettings?.debugGeography
        val eea = geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
        consentStatus = when {
            // Unlike UMP, which otherwise goes by the device's location and applies a debug
            // geography only on listed test devices, any non-EEA setting gives NOT_REQUIRED and
            // the hashed ids are ignored.
            !eea -> ConsentStatus.NOT_REQUIRED
            consentStatus == ConsentStatus.OBTAINED -> ConsentStatus.OBTAINED
            else -> ConsentStatus.REQUIRED
        }
        privacyOptionsRequirementStatus =
            if (eea || geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE) {
                PrivacyOptionsRequirementStatus.REQUIRED
            } else {
                PrivacyOptionsRequirementStatus.NOT_REQUIRED
            }
        // The failure listener is never called here, while UMP reports failed updates through it.
        onSuccess.onConsentInfoUpdateSuccess()
    }

    fun canRequestAds() = consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED

    fun reset() {
        consentStatus = ConsentStatus.UNKNOWN
        privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN
    }
}

object UserMessagingPlatform {
    private val information = ConsentInformation()

    @JvmStatic fun getConsentInformation(context: Context) = information

    /** Shows the consent form when consent is REQUIRED; the user's answer makes it OBTAINED. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        if (information.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            // No form appears; UMP would wait for the user's choice.
            information.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        }
        listener.onConsentFormDismissed(null)
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        val required = information.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        listener.onConsentFormDismissed(if (required) null else FormError(FORM_ERROR_INVALID_OPERATION, "Privacy options form is not required."))
    }

    private const val FORM_ERROR_INVALID_OPERATION = 3
}
