/*
 * Checks the plugin as a whole: that Godot builds it from the manifest with its ten signals, what
 * get_networks lists, and how initialize reads each network's options and answers through the
 * initialized signal. It also checks that set_user_consent reaches AppLovin's privacy setting. The
 * initialized signal carries the network name, a success flag and a message that is empty on
 * success.
 */
package com.landerel.ads

import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.google.android.gms.ads.MobileAds
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The plugin as Godot creates it from the manifest: its networks, initialize, user consent. */
class LanderelAdsTest : GameTest() {

    @Test
    fun `Godot loads the plugin from the manifest with its signals`() {
        // The plugins map is keyed by the plugin's name, and its value must be a LanderelAds
        // instance.
        val plugin = godot.plugins.getValue("LanderelAds")
        assertTrue(plugin is LanderelAds)
        assertEquals(
            setOf("initialized", "loaded", "load_failed", "opened", "show_failed", "closed", "clicked",
                "reward_earned", "revenue_paid", "consent_finished"),
            plugin.getPluginSignals().map { it.name }.toSet(),
        )
    }

    @Test
    fun `get_networks lists each network with its formats`() {
        // Each network maps to an array of formats, compared as lists so their order counts:
        // applovin lacks rewarded_interstitial and meta lacks app_open.
        val networks = call("get_networks") as Dictionary
        assertEquals(
            mapOf(
                "admob" to listOf("banner", "mrec", "interstitial", "rewarded", "rewarded_interstitial", "app_open"),
                "applovin" to listOf("banner", "mrec", "interstitial", "rewarded", "app_open"),
                "meta" to listOf("banner", "mrec", "interstitial", "rewarded", "rewarded_interstitial"),
            ),
            networks.mapValues { (it.value as Array<*>).toList() },
        )
    }

    @Test
    fun `admob initializes with its test devices in the request configuration`() {
        // The ids are trimmed and empty pieces dropped, so " d1, ,d2," gives d1 and d2. The
        // request configuration holds them as soon as initialize returns, before initialization
        // finishes on the main thread.
        call("initialize", "admob", dict("test_device_ids" to " d1, ,d2,"))
        assertEquals(listOf("d1", "d2"), MobileAds.getRequestConfiguration().testDeviceIds)
        idleUntil { received("initialized").isNotEmpty() }
        assertEquals(listOf(listOf("admob", true, "")), received("initialized"))
        assertEquals(true, call("is_initialized", "admob"))
    }

    @Test
    fun `applovin needs an sdk key to initialize`() {
        // Without sdk_key the failure comes at once, with a message naming the missing key. With a
        // key, AppLovinSdk.initialize calls back immediately, so no idling is needed.
        call("initialize", "applovin", dict())
        assertEquals(listOf("applovin", false, "no AppLovin SDK key (landerel/ads/applovin/sdk_key)"), received("initialized").single())
        assertEquals(false, call("is_initialized", "applovin"))

        call("initialize", "applovin", dict("sdk_key" to "key", "test_device_ids" to "g1"))
        assertEquals(listOf("applovin", true, ""), received("initialized").last())
        assertEquals(true, call("is_initialized", "applovin"))
    }

    @Test
    fun `meta initializes and turns test mode on only for a boolean true`() {
        // Only a boolean true turns on AdSettings test mode; the string "true" does not.
        call("initialize", "meta", dict("test" to "true"))
        assertFalse(AdSettings.isTestMode(activity))
        call("initialize", "meta", dict("test" to true))
        assertTrue(AdSettings.isTestMode(activity))
        assertEquals(listOf("meta", true, ""), received("initialized").last())
        assertEquals(true, call("is_initialized", "meta"))
    }

    @Test
    fun `an unknown network is not initialized`() {
        // A network outside the build answers with a failure through the same signal and is not
        // initialized.
        call("initialize", "unity", dict())
        assertEquals(listOf(listOf("unity", false, "unity is not in this build")), received("initialized"))
        assertEquals(false, call("is_initialized", "unity"))
    }

    @Test
    fun `set_user_consent reaches applovin's privacy setting before initialize`() {
        // Consent is set without any initialize and read back through AppLovinPrivacySettings.
        call("set_user_consent", "applovin", true)
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity))
        call("set_user_consent", "applovin", false)
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity))
    }
}
