/*
 * Checks consent through the plugin and reads back what reached Google's UMP. The consent_finished
 * signal carries one dictionary with ok, status, can_request_ads, privacy_options_required and
 * message. Options only count with the expected types: under_age given as the string yes is not
 * tagged. Without an activity the answer leaves out status and privacy_options_required.
 */
package com.landerel.ads

import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertEquals
import org.junit.Test

/** Consent through Google's UMP, which keeps one state for the app. */
class ConsentTest : GameTest() {

    /**
     * Builds the consent_finished dictionary; message is empty when the request succeeds.
     */
    private fun consent(ok: Boolean, status: String, canRequestAds: Boolean, privacyOptions: Boolean, message: String = "") =
        dict("ok" to ok, "status" to status, "can_request_ads" to canRequestAds,
            "privacy_options_required" to privacyOptions, "message" to message)

    @Test
    fun `in the eea the form is answered and consent obtained`() {
        // The consent state is kept for the app, so it is reset before the request whose result is
        // checked.
        call("reset_consent")
        // The test device list is split at commas and trimmed, so "h1, h2" gives two hashed ids.
        call("request_consent", dict("debug_geography" to "eea", "under_age" to true, "test_device_ids" to "h1, h2"))
        assertEquals(listOf(consent(true, "obtained", true, true)), received("consent_finished").single())

        val parameters = UserMessagingPlatform.getConsentInformation(activity).requestParameters!!
        assertEquals(true, parameters.isTagForUnderAgeOfConsent)
        assertEquals(1, parameters.consentDebugSettings!!.debugGeography)
        assertEquals(listOf("h1", "h2"), parameters.consentDebugSettings!!.testDeviceHashedIds)

        // Showing the privacy options after consent in the eea answers with the same successful
        // dictionary.
        call("show_privacy_options")
        assertEquals(listOf(consent(true, "obtained", true, true)), received("consent_finished").last())
    }

    @Test
    fun `outside the eea consent is not required and privacy options fail`() {
        // under_age is the string yes, not a boolean, so the request is not tagged as under age.
        call("request_consent", dict("debug_geography" to "not_eea", "under_age" to "yes"))
        assertEquals(listOf(consent(true, "not_required", true, false)), received("consent_finished").single())
        assertEquals(false, UserMessagingPlatform.getConsentInformation(activity).requestParameters!!.isTagForUnderAgeOfConsent)

        call("show_privacy_options")
        assertEquals(
            listOf(consent(false, "not_required", true, false, "Privacy options form is not required.")),
            received("consent_finished").last(),
        )
    }

    @Test
    fun `without debug options no debug settings are sent`() {
        call("request_consent", dict())
        // Without debug_geography or test ids, the request carries no debug settings at all.
        assertEquals(null, UserMessagingPlatform.getConsentInformation(activity).requestParameters!!.consentDebugSettings)
    }

    @Test
    fun `get_consent answers at once and reset_consent returns to unknown`() {
        call("request_consent", dict("debug_geography" to "not_eea"))
        // get_consent returns its dictionary at once, without a signal and without ok or message.
        assertEquals(dict("status" to "not_required", "can_request_ads" to true, "privacy_options_required" to false), call("get_consent"))
        call("reset_consent")
        assertEquals(dict("status" to "unknown", "can_request_ads" to false, "privacy_options_required" to false), call("get_consent"))
    }

    @Test
    fun `without an activity consent answers no activity`() {
        controller.pause().stop().destroy()
        call("request_consent", dict("debug_geography" to "eea"))
        call("show_privacy_options")
        // Each of the two calls answers through the signal with this shorter dictionary, which has
        // no status key.
        val answer = dict("can_request_ads" to false, "ok" to false, "message" to "no activity")
        assertEquals(listOf(listOf(answer), listOf(answer)), received("consent_finished"))
    }
}
