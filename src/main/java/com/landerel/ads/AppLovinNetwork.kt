/*
 * Adapts the AppLovin MAX SDK to the shared Network contract. initialize starts the SDK on the UI
 * thread. load keeps one instance per full-screen format plus a single banner view, and show plays
 * a loaded full-screen ad. Every SDK callback goes through listener, revenueListener or the banner
 * listener into inherited event methods tagged with the format string. isReady and show read only
 * the cached fields, so load must run first.
 */
package com.landerel.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import org.godotengine.godot.Dictionary

class AppLovinNetwork(host: Host) : Network(host) {
    override val name = "applovin"

    /**
     * REWARDED_INTERSTITIAL is not listed, so load sends it to its else branch and reports a load
     * failure.
     */
    override val formats = listOf(Format.BANNER, Format.MREC, Format.INTERSTITIAL, Format.REWARDED, Format.APP_OPEN)

    /**
     * Each cached ad is replaced only when load gets a different unit id, and isReady and show
     * read it.
     */
    private var interstitial: MaxInterstitialAd? = null
    private var rewarded: MaxRewardedAd? = null
    private var appOpen: MaxAppOpenAd? = null

    override fun initialize(config: Dictionary) {
        val activity = host.currentActivity ?: return initDone(false, "no activity")
        // A missing or non-string sdk_key becomes an empty string, which the next line rejects.
        val key = config["sdk_key"] as? String ?: ""
        if (key.isEmpty()) { initDone(false, "no AppLovin SDK key (landerel/ads/applovin/sdk_key)"); return }
        val init = AppLovinSdkInitializationConfiguration.builder(key)
            .setMediationProvider("max")
            .setTestDeviceAdvertisingIds(testDeviceIds(config))
            .build()
        // The completion callback always reports success and ignores the configuration it
        // receives.
        host.ui {
            AppLovinSdk.getInstance(activity).initialize(init) { initDone(true, "") }
        }
    }

    override fun setUserConsent(granted: Boolean) {
        host.currentActivity?.let { AppLovinPrivacySettings.setHasUserConsent(granted, it) }
    }

    override fun load(format: String, unit: String, options: Dictionary) {
        val activity = host.currentActivity ?: return loadFailed(format, -1, "no activity")
        host.ui {
            when (format) {
                Format.BANNER, Format.MREC -> loadBanner(format, unit, options)
                Format.INTERSTITIAL -> {
                    // If the cached ad has the same unit id, loadAd runs again on that object.
                    // Otherwise a new ad is built, its listeners are attached and it replaces the
                    // cache.
                    val ad = interstitial?.takeIf { it.adUnitId == unit } ?: MaxInterstitialAd(unit, activity)
                        .apply { setListener(listener(format)); setRevenueListener(revenueListener(format)); interstitial = this }
                    ad.loadAd()
                }
                Format.REWARDED -> {
                    // Rewarded ads come from getInstance rather than a constructor, but they are
                    // cached and wired the same way.
                    val ad = rewarded?.takeIf { it.adUnitId == unit } ?: MaxRewardedAd.getInstance(unit, activity)
                        .apply { setListener(listener(format)); setRevenueListener(revenueListener(format)); rewarded = this }
                    ad.loadAd()
                }
                Format.APP_OPEN -> {
                    val ad = appOpen?.takeIf { it.adUnitId == unit } ?: MaxAppOpenAd(unit, activity)
                        .apply { setListener(listener(format)); setRevenueListener(revenueListener(format)); appOpen = this }
                    ad.loadAd()
                }
                else -> loadFailed(format, -1, "applovin has no $format")
            }
        }
    }

    override fun isReady(format: String): Boolean = when (format) {
        // A banner counts as ready as soon as its view exists, even before its ad loads.
        Format.BANNER, Format.MREC -> bannerView != null
        Format.INTERSTITIAL -> interstitial?.isReady == true
        Format.REWARDED -> rewarded?.isReady == true
        Format.APP_OPEN -> appOpen?.isReady == true
        else -> false
    }

    override fun show(format: String): Boolean {
        // Banners appear through the view placed in loadBanner, so show always returns false for
        // them.
        if (!isReady(format) || Format.isBanner(format)) return false
        host.ui {
            when (format) {
                Format.INTERSTITIAL -> interstitial?.showAd()
                Format.REWARDED -> rewarded?.showAd()
                Format.APP_OPEN -> appOpen?.showAd()
            }
        }
        // True only means the show was posted to the UI thread; display failures arrive later
        // through onAdDisplayFailed.
        return true
    }

    /**
     * One listener serves all full-screen formats. onUserRewarded fires only for rewarded ads, and
     * a null reward label is sent as an empty string.
     */
    private fun listener(format: String) = object : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) = loaded(format)
        override fun onAdLoadFailed(unit: String, error: MaxError) = loadFailed(format, error.code, error.message)
        override fun onAdDisplayed(ad: MaxAd) = opened(format)
        override fun onAdHidden(ad: MaxAd) = closed(format)
        override fun onAdClicked(ad: MaxAd) = clicked(format)
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = showFailed(format, error.code, error.message)
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = rewarded(format, reward.label ?: "", reward.amount)
    }

    /**
     * Revenue is sent in USD micros: 0.0015 becomes Math.round(1500.0) = 1500. A null precision or
     * network name becomes an empty string.
     */
    private fun revenueListener(format: String) = MaxAdRevenueListener { ad ->
        paid(format, Math.round(ad.revenue * 1_000_000), "USD",
            ad.revenuePrecision ?: "", ad.networkName ?: "", ad.adUnitId)
    }

    private fun loadBanner(format: String, unit: String, options: Dictionary) {
        val activity = host.currentActivity ?: return loadFailed(format, -1, "no activity")
        // The old banner is removed first, so only one banner view exists at a time.
        removeBanner()
        val adFormat = if (format == Format.MREC) MaxAdFormat.MREC else MaxAdFormat.BANNER
        val view = MaxAdView(unit, adFormat, activity)
        // Height in pixels is 250dp for MREC, otherwise 90dp on tablets and 50dp on phones. The
        // same value goes to placeBanner and bannerLoaded.
        val heightPx = if (format == Format.MREC) AppLovinSdkUtils.dpToPx(activity, 250)
            else AppLovinSdkUtils.dpToPx(activity, if (AppLovinSdkUtils.isTablet(activity)) 90 else 50)
        // Only an explicit false hides the view; without a visible key it stays visible.
        view.setVisibility(if (options["visible"] == false) android.view.View.GONE else android.view.View.VISIBLE)
        view.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) = bannerLoaded(format, heightPx)
            override fun onAdLoadFailed(unit: String, error: MaxError) = loadFailed(format, error.code, error.message)
            // Expanding and collapsing map to opened and closed, while plain display and hide
            // events are ignored.
            override fun onAdDisplayed(ad: MaxAd) {}
            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdClicked(ad: MaxAd) = clicked(format)
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = showFailed(format, error.code, error.message)
            override fun onAdExpanded(ad: MaxAd) = opened(format)
            override fun onAdCollapsed(ad: MaxAd) = closed(format)
        })
        view.setRevenueListener(revenueListener(format))
        bannerView = view
        // MREC is fixed at 300dp wide, while banners span the parent's width.
        val widthPx = if (format == Format.MREC) AppLovinSdkUtils.dpToPx(activity, 300) else android.view.ViewGroup.LayoutParams.MATCH_PARENT
        host.placeBanner(view, options["position"] == "top", widthPx, heightPx)
        view.loadAd()
        // A hidden banner still loads once, but it does not auto-refresh until
        // bannerVisibilityChanged restarts it.
        if (view.visibility != android.view.View.VISIBLE) view.stopAutoRefresh()
    }

    override fun bannerVisibilityChanged(visible: Boolean) {
        (bannerView as? MaxAdView)?.let { if (visible) it.startAutoRefresh() else it.stopAutoRefresh() }
    }

    override fun destroyBannerView(view: android.view.View) = (view as MaxAdView).destroy()

    override fun destroy() {
        // Base cleanup runs first. Then the full-screen fields are cleared, so isReady returns
        // false for them afterwards.
        super.destroy()
        interstitial?.destroy(); rewarded?.destroy(); rewarded = null; interstitial = null
        appOpen?.destroy(); appOpen = null
    }
}
