/*
 * Checks the meta network through the plugin at density 2. Meta reports no paid event, so no
 * revenue_paid appears in a full-screen show, and it offers no app_open. Both rewarded kinds send
 * their reward with an empty label and an amount of 1. Banners are AdView views whose minimum
 * height is the ad size in dp times the density.
 */
package com.landerel.ads

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.facebook.ads.AdError
import com.facebook.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Full-screen ads and banners for meta, at a density of 2. */
@Config(qualifiers = "xhdpi")
class MetaTest : GameTest() {

    @Test
    fun `full-screen ads load, open once, reward and close`() {
        for (format in listOf("interstitial", "rewarded", "rewarded_interstitial")) {
            // Only interstitial has no reward; rewarded and rewarded_interstitial both expect
            // reward_earned.
            val reward = if (format == "interstitial") emptyList() else listOf(listOf("reward_earned", "meta", format, "", 1))
            showsOnce("meta", format, listOf(listOf("opened", "meta", format)) + reward + listOf(listOf("closed", "meta", format)))
        }
    }

    @Test
    fun `a new load replaces the earlier ad, and failures carry the sdk's error or -1`() {
        call("load", "meta", "interstitial", "unit", dict())
        // The blank second load replaces the first one, which had loaded, so is_ready ends up
        // false.
        call("load", "meta", "interstitial", "", dict())
        call("load", "meta", "app_open", "unit", dict())
        assertEquals(
            listOf(
                listOf("meta", "interstitial", AdError.INTERNAL_ERROR_CODE, "Invalid placement id: it is blank."),
                listOf("meta", "app_open", -1, "meta has no app_open"),
            ),
            received("load_failed"),
        )
        assertEquals(false, call("is_ready", "meta", "interstitial"))
    }

    @Test
    fun `a hidden banner is placed at the top and works`() {
        call("load", "meta", "banner", "unit-banner", dict("position" to "top", "visible" to false))
        val banner = placed<AdView>().single()
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(listOf("meta", "banner", dict("height" to 100)), received("loaded").single())
        assertEquals(View.GONE, banner.visibility)
        // A hidden banner reports 100 in loaded, but a height of 0 until it is shown.
        assertEquals(0, call("get_banner_height", "meta"))

        bannerWorks("meta", banner, 100)
    }

    @Test
    fun `an mrec is 300 by 250 dp at the bottom`() {
        call("load", "meta", "mrec", "unit-mrec", dict())
        val mrec = placed<AdView>().single()
        val params = mrec.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params.gravity)
        // RECTANGLE_HEIGHT_250 and a 300 dp width at density 2 give 600 by 500 px; loaded without
        // a visible option, the mrec is shown.
        assertEquals(600, params.width)
        assertEquals(listOf("meta", "mrec", dict("height" to 500)), received("loaded").single())
        assertEquals(View.VISIBLE, mrec.visibility)
    }
}
