/*
 * Checks the admob network end to end through the plugin's method names, reading the answers from
 * the recorded signals and from the views placed in the activity's content. At xhdpi one dp is two
 * pixels, so a 100 px banner is 50 dp and a 600 by 500 px mrec is 300 by 250 dp. Full-screen
 * formats go through showsOnce and banners through bannerWorks. The lifecycle test moves the
 * ActivityController itself and then checks what the plugin dropped.
 */
package com.landerel.ads

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Full-screen ads, banners and the activity's lifecycle for admob, at a density of 2. */
@Config(qualifiers = "xhdpi")
class AdMobTest : GameTest() {

    @Test
    fun `full-screen ads load, show once and report what happened`() {
        // The expected show is opened, then reward_earned only for rewarded and
        // rewarded_interstitial (both start with rewarded), then revenue_paid and closed.
        for (format in listOf("interstitial", "rewarded", "rewarded_interstitial", "app_open")) {
            // 1000 micros in USD at precise precision, with unit-<format> as the unit id because
            // that is the id showsOnce loads.
            val revenue = dict("value_micros" to 1_000L, "currency" to "USD", "precision" to "precise",
                "ad_source" to "AdMob Network", "unit_id" to "unit-$format")
            val reward = if (format.startsWith("rewarded")) listOf(listOf("reward_earned", "admob", format, "reward", 1)) else emptyList()
            showsOnce("admob", format, listOf(listOf("opened", "admob", format)) + reward +
                listOf(listOf("revenue_paid", "admob", format, revenue), listOf("closed", "admob", format)))
        }
    }

    @Test
    fun `failed loads carry the sdk's error, or -1 for a format admob lacks`() {
        // A unit id of one space counts as blank and fails with the sdk's invalid-request code;
        // native, which admob does not offer, fails with -1.
        call("load", "admob", "interstitial", " ", dict())
        call("load", "admob", "native", "unit", dict())
        assertEquals(
            listOf(
                listOf("admob", "interstitial", AdError.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: it is blank."),
                listOf("admob", "native", -1, "admob has no native"),
            ),
            received("load_failed"),
        )
        assertEquals(false, call("is_ready", "admob", "interstitial"))
    }

    @Test
    fun `a banner is placed at the top and works`() {
        call("load", "admob", "banner", "unit-banner", dict("position" to "top"))
        val banner = placed<AdView>().single()
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(listOf("admob", "banner", dict("height" to 100)), received("loaded").single())
        // show answers false for a banner; bannerWorks shows and hides it through show_banner and
        // hide_banner instead.
        assertEquals(false, call("show", "admob", "banner"))
        bannerWorks("admob", banner, 100)
    }

    @Test
    fun `an mrec loaded hidden sits at the bottom and replaces the banner`() {
        call("load", "admob", "banner", "unit-banner", dict())
        call("load", "admob", "mrec", "unit-mrec", dict("visible" to false))
        // single() also proves the replacement, because the banner's AdView must be gone from the
        // content.
        val mrec = placed<AdView>().single()
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (mrec.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(600, mrec.layoutParams.width)
        assertEquals(View.GONE, mrec.visibility)
        assertEquals(listOf("admob", "mrec", dict("height" to 500)), received("loaded").last())
        // A hidden mrec still reports 500 in loaded, but a banner height of 0.
        assertEquals(0, call("get_banner_height", "admob"))
        assertEquals(true, call("is_ready", "admob", "mrec"))
    }

    @Test
    fun `the activity's pause, resume and destroy reach admob`() {
        call("initialize", "admob", dict())
        // Initialization finishes on the main thread's queue, so the queue is run until the plugin
        // reports it done.
        idleUntil { call("is_initialized", "admob") == true }
        call("load", "admob", "banner", "unit-banner", dict())
        call("load", "admob", "interstitial", "unit-interstitial", dict())
        val banner = placed<AdView>().single()

        controller.pause()
        assertTrue(banner.isPaused)
        controller.resume()
        assertFalse(banner.isPaused)

        // Robolectric moves the activity through pause and stop before destroy. Afterwards the
        // banner is detached, the interstitial is dropped and a new initialize fails with no
        // activity.
        controller.pause().stop().destroy()
        assertNull(banner.parent)
        assertEquals(false, call("is_ready", "admob", "interstitial"))
        assertEquals(false, call("is_initialized", "admob"))
        call("initialize", "admob", dict())
        assertEquals(listOf("admob", false, "no activity"), received("initialized").last())
    }
}
