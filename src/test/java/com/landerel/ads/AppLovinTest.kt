/*
 * Checks the applovin network through the plugin at density 2. Each ad's revenue is 0.00123456
 * dollars, which the plugin is expected to report as 1235 micros: 1234.56 rounded to the nearest
 * whole micro. Banners here are MaxAdView views, and the tests read their auto refresh to see
 * whether the plugin stops a hidden banner from reloading.
 */
package com.landerel.ads

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Full-screen ads and banners for applovin, at a density of 2. */
@Config(qualifiers = "xhdpi")
class AppLovinTest : GameTest() {

    @Test
    fun `full-screen ads load, show and pay in USD micros`() {
        // applovin has no rewarded_interstitial, which the failure test covers.
        for (format in listOf("interstitial", "rewarded", "app_open")) {
            val revenue = dict("value_micros" to 1_235L, "currency" to "USD", "precision" to "exact",
                "ad_source" to "AppLovin", "unit_id" to "unit-$format")
            // showAd passes a MaxReward with a null label, and the expected label is an empty
            // string, with an amount of 1.
            val reward = if (format == "rewarded") listOf(listOf("reward_earned", "applovin", format, "", 1)) else emptyList()
            showsOnce("applovin", format, listOf(listOf("opened", "applovin", format)) + reward +
                listOf(listOf("revenue_paid", "applovin", format, revenue), listOf("closed", "applovin", format)))
        }
    }

    @Test
    fun `another unit id replaces the cached ad`() {
        call("load", "applovin", "interstitial", "first", dict())
        call("load", "applovin", "interstitial", "second", dict())
        call("show", "applovin", "interstitial")
        // The revenue dictionary is the third argument, after network and format. Its unit_id
        // names the ad that was shown, so it shows that the second load replaced the first.
        assertEquals("second", (received("revenue_paid").single()[2] as Map<*, *>)["unit_id"])
    }

    @Test
    fun `failed loads carry the sdk's error, or -1 for rewarded_interstitial`() {
        // An empty unit id fails inside MaxFullscreenAd.loadAd with INVALID_AD_UNIT_ID and its
        // message; rewarded_interstitial fails with -1.
        call("load", "applovin", "rewarded", "", dict())
        call("load", "applovin", "rewarded_interstitial", "unit", dict())
        assertEquals(
            listOf(
                listOf("applovin", "rewarded", MaxError.INVALID_AD_UNIT_ID, "Invalid ad unit id: it is blank."),
                listOf("applovin", "rewarded_interstitial", -1, "applovin has no rewarded_interstitial"),
            ),
            received("load_failed"),
        )
        assertEquals(false, call("is_ready", "applovin", "rewarded"))
    }

    @Test
    fun `a hidden banner refreshes only while shown, and works`() {
        call("load", "applovin", "banner", "unit-banner", dict("position" to "top", "visible" to false))
        val banner = placed<MaxAdView>().single()
        val params = banner.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, params.gravity)
        // Unlike the mrec's fixed 600 px, the banner spans the whole width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width)
        assertEquals(listOf("applovin", "banner", dict("height" to 100)), received("loaded").single())
        assertEquals(View.GONE, banner.visibility)
        // Loaded hidden, the banner's auto refresh is off; show_banner turns it on and hide_banner
        // turns it off again.
        assertFalse(banner.isAutoRefreshEnabled)

        call("show_banner", "applovin")
        assertTrue(banner.isAutoRefreshEnabled)
        call("hide_banner", "applovin")
        assertFalse(banner.isAutoRefreshEnabled)
        bannerWorks("applovin", banner, 100)
    }

    @Test
    fun `an mrec is 300 by 250 dp at the bottom`() {
        call("load", "applovin", "mrec", "unit-mrec", dict())
        val mrec = placed<MaxAdView>().single()
        val params = mrec.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params.gravity)
        // 600 by 500 px is 300 by 250 dp at density 2, and a visible mrec keeps refreshing.
        assertEquals(600, params.width)
        assertEquals(500, params.height)
        assertTrue(mrec.isAutoRefreshEnabled)
    }

    @Test
    @Config(qualifiers = "sw600dp-xhdpi")
    fun `a tablet's banner is 90 dp high`() {
        // sw600dp makes smallestScreenWidthDp 600, which AppLovinSdkUtils.isTablet counts as a
        // tablet, so the banner is 90 dp, or 180 px.
        call("load", "applovin", "banner", "unit-banner", dict())
        assertEquals(listOf("applovin", "banner", dict("height" to 180)), received("loaded").single())
        assertEquals(180, placed<MaxAdView>().single().layoutParams.height)
    }
}
