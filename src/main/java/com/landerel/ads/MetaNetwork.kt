/*
 * Adapts Meta Audience Network to the shared Network contract. initialize sets test options and
 * starts the SDK on the UI thread, and load builds either a banner view or one full-screen ad
 * object per format, replacing any earlier one. Every SDK callback is routed into the base class
 * reporting calls: initDone, loaded, bannerLoaded, loadFailed, opened, closed, rewarded and
 * clicked. isReady and show read the held objects, and destroy releases them.
 */
package com.landerel.ads

import android.view.View
import android.view.ViewGroup
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import org.godotengine.godot.Dictionary

/**
 * Meta Audience Network (Facebook).
 *
 * Banners are native views placed through Host.placeBanner.
 */
class MetaNetwork(host: Host) : Network(host) {
    override val name = "meta"
    /**
     * load accepts only these format names; any other name is reported through loadFailed.
     */
    override val formats = listOf(
        "banner", "mrec", "interstitial", "rewarded", "rewarded_interstitial",
    )

    /**
     * Each full-screen slot holds at most one ad, and a new load destroys the old one first, so
     * isReady and show always act on the latest request.
     */
    private var interstitial: com.facebook.ads.InterstitialAd? = null
    private var rewarded: com.facebook.ads.RewardedVideoAd? = null
    private var rewardedInterstitial: com.facebook.ads.RewardedInterstitialAd? = null

    override fun initialize(config: Dictionary) {
        val activity = host.currentActivity ?: return initDone(false, "no activity")
        // Test mode is enabled only when "test" is the boolean true; a string "true" leaves it
        // off.
        AdSettings.setTestMode(config.get("test") == true)
        val deviceIds = testDeviceIds(config)
        if (deviceIds.isNotEmpty()) AdSettings.addTestDevices(deviceIds)
        // Initialization runs on the UI thread and completes asynchronously; success is reported
        // with an empty message.
        host.ui {
            AudienceNetworkAds.buildInitSettings(activity)
                .withInitListener { result ->
                    initDone(result.isSuccess, if (result.isSuccess) "" else result.message)
                }
                .initialize()
        }
    }

    override fun load(format: String, unit: String, options: Dictionary) {
        // A missing activity is reported as loadFailed with code -1 before any work moves to the
        // UI thread.
        val activity = host.currentActivity
            ?: return loadFailed(format, -1, "no activity")
        host.ui {
            when (format) {
                "banner" -> loadBanner(format, unit, options)
                "mrec" -> loadBanner(format, unit, options)

                "interstitial" -> {
                    interstitial?.destroy()
                    val ad = com.facebook.ads.InterstitialAd(activity, unit)
                    interstitial = ad
                    ad.loadAd(ad.buildLoadAdConfig()
                        .withAdListener(object : com.facebook.ads.InterstitialAdListener, com.facebook.ads.AdListener by listener(format) {
                            override fun onInterstitialDisplayed(a: com.facebook.ads.Ad) = opened(format)
                            override fun onInterstitialDismissed(a: com.facebook.ads.Ad) = closed(format)
                        })
                        .build())
                }

                "rewarded" -> {
                    rewarded?.destroy()
                    val ad = com.facebook.ads.RewardedVideoAd(activity, unit)
                    rewarded = ad
                    ad.loadAd(ad.buildLoadAdConfig()
                        .withAdListener(object : com.facebook.ads.RewardedVideoAdListener, com.facebook.ads.AdListener by listener(format) {
                            // The completion callback carries no reward data, so the reward is
                            // reported with an empty type and an amount of 1.
                            override fun onRewardedVideoCompleted() = rewarded(format, "", 1)
                            override fun onRewardedVideoClosed() = closed(format)
                        })
                        .build())
                }

                "rewarded_interstitial" -> {
                    rewardedInterstitial?.destroy()
                    val ad = com.facebook.ads.RewardedInterstitialAd(activity, unit)
                    rewardedInterstitial = ad
                    ad.loadAd(ad.buildLoadAdConfig()
                        .withAdListener(object : com.facebook.ads.RewardedInterstitialAdListener, com.facebook.ads.AdListener by listener(format) {
                            override fun onRewardedInterstitialCompleted() = rewarded(format, "", 1)
                            override fun onRewardedInterstitialClosed() = closed(format)
                        })
                        .build())
                }

                else -> loadFailed(format, -1, "meta has no $format")
            }
        }
    }

    /**
     * heightPx matters only for banners, where it is passed to bannerLoaded. Full-screen formats
     * use the default of 0.
     */
    private fun listener(format: String, heightPx: Int = 0) =
        object : com.facebook.ads.AdListener {
            override fun onAdLoaded(ad: com.facebook.ads.Ad) = if (Format.isBanner(format)) bannerLoaded(format, heightPx) else loaded(format)
            override fun onError(ad: com.facebook.ads.Ad, error: com.facebook.ads.AdError) =
                loadFailed(format, error.errorCode, error.errorMessage)
            override fun onAdClicked(ad: com.facebook.ads.Ad) = clicked(format)
            // Interstitials report opened from onInterstitialDisplayed instead, so excluding them
            // here avoids a second opened event.
            override fun onLoggingImpression(ad: com.facebook.ads.Ad) {
                // Rewarded formats report opening on impression.
                if (format == "rewarded" || format == "rewarded_interstitial") opened(format)
            }
        }

    override fun isReady(format: String): Boolean = when (format) {
        "banner", "mrec" -> bannerView != null
        "interstitial" -> interstitial?.let { it.isAdLoaded && !it.isAdInvalidated } ?: false
        "rewarded" -> rewarded?.let { it.isAdLoaded && !it.isAdInvalidated } ?: false
        "rewarded_interstitial" -> rewardedInterstitial?.let { it.isAdLoaded && !it.isAdInvalidated } ?: false
        else -> false
    }

    /**
     * Returning true means only that the show was dispatched. A failure is reported later on the
     * UI thread through showFailed. Banners always return false because they are shown by
     * placement.
     */
    override fun show(format: String): Boolean {
        if (!isReady(format) || Format.isBanner(format)) return false
        host.ui {
            // A null ad object maps to false through the elvis operator, and so does an SDK show
            // call that returns false.
            val shown = when (format) {
                "interstitial" -> interstitial?.show()
                "rewarded" -> rewarded?.show()
                "rewarded_interstitial" -> rewardedInterstitial?.show()
                else -> false
            } ?: false
            if (!shown) showFailed(format, -1, "meta did not show the ad")
        }
        return true
    }

    private fun loadBanner(format: String, unit: String, options: Dictionary) {
        val activity = host.currentActivity
            ?: return loadFailed(format, -1, "no activity")
        removeBanner() // one banner per network.

        val mrec = format == "mrec"
        val density = activity.resources.displayMetrics.density
        // With a density of 2.0, an mrec is 600×500 px and a banner is 100 px tall; the banner
        // passes MATCH_PARENT instead of a pixel width.
        val heightPx = ((if (mrec) 250 else 50) * density).toInt()
        val widthPx = if (mrec) (300 * density).toInt() else ViewGroup.LayoutParams.MATCH_PARENT

        val view = com.facebook.ads.AdView(
            activity, unit,
            if (mrec) com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250 else com.facebook.ads.AdSize.BANNER_HEIGHT_50,
        )
        // The banner is visible unless "visible" is exactly false, so a missing key shows it.
        view.visibility = if (options.get("visible") != false) View.VISIBLE else View.GONE
        // The view is stored before loading so that isReady and removeBanner can find it.
        bannerView = view

        // Any position other than "top" passes false. The view is placed before loadAd is called.
        host.placeBanner(view, options.get("position") == "top", widthPx, heightPx)
        view.loadAd(view.buildLoadAdConfig()
            .withAdListener(listener(format, heightPx))
            .build())
    }

    /**
     * The cast relies on bannerView holding only AdViews created by loadBanner.
     */
    override fun destroyBannerView(view: View) = (view as com.facebook.ads.AdView).destroy()

    override fun destroy() {
        super.destroy()
        // Nulling the fields after destroying the ads makes isReady return false for every
        // full-screen format.
        interstitial?.destroy(); rewarded?.destroy(); rewardedInterstitial?.destroy()
        interstitial = null; rewarded = null; rewardedInterstitial = null
    }
}
