/*
 * Wraps the Google Mobile Ads SDK behind the shared Network contract so the host can load, check
 * and show banner, medium-rectangle, interstitial, rewarded, rewarded-interstitial and app-open
 * ads, and can drive the User Messaging Platform consent flow. Each load is dispatched on the
 * host's UI runner. A successful full-screen load stores the ad in one nullable field per format
 * and wires its show/dismiss and paid-event callbacks. Those callbacks later clear the field, so
 * isReady and show see only an ad that has not yet been shown. Banners go through a single AdView
 * held in bannerView and placed by the host. Consent calls all report back through one
 * consent_finished event built from the current consent state.
 */
package com.landerel.ads

import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import org.godotengine.godot.Dictionary

/**
 * @brief The AdMob adapter: banner/mrec, interstitial, rewarded,
 *        rewarded interstitial and app open.
 */
class AdMobNetwork(host: Host) : Network(host) {

    /**
     * Key that identifies this adapter to the host.
     */
    override val name = "admob"
    /**
     * Every string accepted by load, isReady and show; load reports any other value as a load
     * failure.
     */
    override val formats = listOf(
        "banner", "mrec", "interstitial",
        "rewarded", "rewarded_interstitial",
        "app_open",
    )

    /**
     * Holds the loaded, not yet shown interstitial; it is null before a load succeeds and again
     * after the ad is dismissed or fails to show.
     */
    private var interstitial: InterstitialAd? = null
    private var rewarded: RewardedAd? = null
    private var rewardedInterstitial: RewardedInterstitialAd? = null
    private var appOpen: AppOpenAd? = null


    /**
     * Without a current activity the SDK is never initialized and initDone reports false at once.
     */
    override fun initialize(config: Dictionary) {
        val activity = host.currentActivity ?: run {
            initDone(false, "no activity")
            return
        }
        // The test device IDs go into the global request configuration before initialize is
        // called, so they already apply to the first request.
        val testDevices = testDeviceIds(config)
        if (testDevices.isNotEmpty()) {
            // Skipped when no IDs are given, so an existing request configuration is left as it
            // is.
            MobileAds.setRequestConfiguration(
                RequestConfiguration.Builder()
                    .setTestDeviceIds(testDevices)
                    .build(),
            )
        }
        // Initialization runs on a background thread.
        Thread { MobileAds.initialize(activity) { initDone(true, "") } }.start()
    }


    /**
     * The activity is read once here, before the UI hop, and that same reference is captured by
     * every loader below.
     */
    override fun load(format: String, unit: String, options: Dictionary) {
        val activity = host.currentActivity ?: run {
            loadFailed(format, -1, "no activity")
            return
        }
        // A single AdRequest is built per call; banners ignore it because loadBanner builds its
        // own request.
        host.ui {
            val request = AdRequest.Builder().build()
            when (format) {
                "banner", "mrec" -> loadBanner(format, unit, options)
                "interstitial" -> InterstitialAd.load(activity, unit, request,
                    object : InterstitialAdLoadCallback() {
                        // Both callbacks are attached before the ad is stored and loaded fires, so
                        // a show that follows straight away already reports open, close and paid
                        // events.
                        override fun onAdLoaded(ad: InterstitialAd) {
                            // When dismissed or failing to show, the ad clears this field, which
                            // makes isReady return false until the next load.
                            ad.fullScreenContentCallback = callbacks(format) { interstitial = null }
                            // Response info is read lazily through the lambda, so the ad source
                            // name reflects the moment the paid event fires.
                            ad.onPaidEventListener = paidListener(format, unit) { ad.responseInfo }
                            interstitial = ad
                            loaded(format)
                        }
                        // A failed load leaves the field as it was, so an earlier loaded ad stays
                        // showable.
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            loadFailed(format, adError.code, adError.message)
                        }
                    })
                "rewarded" -> RewardedAd.load(activity, unit, request,
                    object : RewardedAdLoadCallback() {
                        override fun onAdLoaded(ad: RewardedAd) {
                            ad.fullScreenContentCallback = callbacks(format) { rewarded = null }
                            ad.onPaidEventListener = paidListener(format, unit) { ad.responseInfo }
                            rewarded = ad
                            loaded(format)
                        }
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            loadFailed(format, adError.code, adError.message)
                        }
                    })
                "rewarded_interstitial" -> RewardedInterstitialAd.load(activity, unit, request,
                    object : RewardedInterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: RewardedInterstitialAd) {
                            ad.fullScreenContentCallback = callbacks(format) { rewardedInterstitial = null }
                            ad.onPaidEventListener = paidListener(format, unit) { ad.responseInfo }
                            rewardedInterstitial = ad
                            loaded(format)
                        }
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            loadFailed(format, adError.code, adError.message)
                        }
                    })
                "app_open" -> AppOpenAd.load(activity, unit, request,
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdLoaded(ad: AppOpenAd) {
                            ad.fullScreenContentCallback = callbacks(format) { appOpen = null }
                            ad.onPaidEventListener = paidListener(format, unit) { ad.responseInfo }
                            appOpen = ad
                            loaded(format)
                        }
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            loadFailed(format, adError.code, adError.message)
                        }
                    })
                else -> loadFailed(format, -1, "admob has no $format")
            }
        }
    }


    /**
     * Banner readiness depends only on bannerView existing, while full-screen readiness depends on
     * a stored ad; unknown formats are never ready.
     */
    override fun isReady(format: String): Boolean = when (format) {
        "banner", "mrec" -> bannerView != null
        "interstitial" -> interstitial != null
        "rewarded" -> rewarded != null
        "rewarded_interstitial" -> rewardedInterstitial != null
        "app_open" -> appOpen != null
        else -> false
    }


    /**
     * Banner formats and ads that are not loaded return false without touching the UI thread.
     */
    override fun show(format: String): Boolean {
        if (!isReady(format) || Format.isBanner(format)) {
            return false
        }
        // The show itself runs later on the UI runner, so a missing activity at that point is
        // reported through showFailed rather than through the return value.
        host.ui {
            val activity = host.currentActivity
            if (activity == null) {
                showFailed(format, -1, "no activity")
                return@ui
            }
            // The safe calls cover a field that was cleared between the isReady check and this
            // block running.
            when (format) {
                "interstitial" -> interstitial?.show(activity)
                "rewarded" -> rewarded?.show(activity) { earned ->
                    rewarded(format, earned.type, earned.amount)
                }
                "rewarded_interstitial" -> rewardedInterstitial?.show(activity) { earned ->
                    rewarded(format, earned.type, earned.amount)
                }
                "app_open" -> appOpen?.show(activity)
                else -> {}
            }
        }
        // True only means the show was scheduled; opened, closed or showFailed report the outcome.
        return true
    }


    // Show/dismiss callbacks for one format; onDone clears the stored ad.
    private fun callbacks(format: String, onDone: () -> Unit) =
        object : FullScreenContentCallback() {
            // Each callback forwards the format it was created for, so listeners can tell the
            // full-screen formats apart.
            override fun onAdShowedFullScreenContent() = opened(format)
            override fun onAdClicked() = clicked(format)
            override fun onAdDismissedFullScreenContent() {
                // The stored ad is cleared before closed is emitted, so a listener that reacts to
                // closed by loading again sees the old ad already gone.
                onDone()
                closed(format)
            }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // A failed show also drops the ad, so the same object is never offered for a
                // second show.
                onDone()
                showFailed(format, adError.code, adError.message)
            }
        }


    /**
     * Builds one paid-event listener per ad; format and unit are captured at load time and sent
     * with every revenue report.
     */
    private fun paidListener(
        format: String,
        unit: String,
        info: () -> ResponseInfo?,
    ) = OnPaidEventListener { value ->
        val precision = when (value.precisionType) {
            AdValue.PrecisionType.ESTIMATED -> "estimated"
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> "publisher_provided"
            AdValue.PrecisionType.PRECISE -> "precise"
            else -> "unknown"
        }
        // The value stays in micros as the SDK gives it, for example 1250 meaning 0.00125 in the
        // given currency; a missing adapter response gives an empty source name.
        paid(
            format,
            value.valueMicros,
            value.currencyCode,
            precision,
            info()?.loadedAdapterResponseInfo?.adSourceName ?: "",
            unit,
        )
    }


    /**
     * The activity is read again because this runs inside the UI block that load scheduled.
     */
    private fun loadBanner(format: String, unit: String, options: Dictionary) {
        val activity = host.currentActivity ?: run {
            loadFailed(format, -1, "no activity")
            return
        }
        // removeBanner runs before a new view is built, so bannerView only ever refers to the
        // latest AdView.
        removeBanner()
        // mrec uses the fixed medium-rectangle size, and banner uses an adaptive size fitted to
        // the full screen width.
        val size = if (format == "mrec") {
            AdSize.MEDIUM_RECTANGLE
        } else {
            val metrics = activity.resources.displayMetrics
            // Pixel width is turned into dp and truncated, for example 1080 px at density 2.625
            // gives 411 dp.
            val widthDp = (metrics.widthPixels / metrics.density).toInt()
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp)
        }
        val view = AdView(activity).apply {
            adUnitId = unit
            setAdSize(size)
            // Only an explicit false hides the view; a missing or non-boolean visible option
            // leaves it shown.
            visibility = if (options["visible"] == false) View.GONE else View.VISIBLE
            adListener = object : AdListener() {
                // The height is derived from the AdSize for this activity rather than from the
                // laid-out view, so the host gets it as soon as the load succeeds.
                override fun onAdLoaded() = bannerLoaded(
                    format,
                    size.getHeightInPixels(activity),
                )
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    loadFailed(format, adError.code, adError.message)
                }
                override fun onAdOpened() = opened(format)
                override fun onAdClicked() = clicked(format)
                override fun onAdClosed() = closed(format)
            }
            // responseInfo is resolved on the AdView when each paid event fires.
            onPaidEventListener = paidListener(format, unit) { responseInfo }
        }
        // The view is stored and placed before loadAd, so isReady reports a banner while its load
        // is still pending.
        bannerView = view
        // Any position other than the exact string "top" counts as bottom.
        host.placeBanner(
            view,
            options["position"] == "top",
            size.getWidthInPixels(activity),
            size.getHeightInPixels(activity),
        )
        view.loadAd(AdRequest.Builder().build())
    }


    /**
     * Assumes every banner view handed back is the AdView created in loadBanner; a view of another
     * type throws a ClassCastException.
     */
    override fun destroyBannerView(view: View) {
        (view as AdView).destroy()
    }


    override fun pause() {
        // The safe cast makes pause and resume no-ops when no banner exists.
        host.ui { (bannerView as? AdView)?.pause() }
    }

    override fun resume() {
        host.ui { (bannerView as? AdView)?.resume() }
    }


    // ─── Consent (UMP) ──────────────────────────────────────────────────────


    fun requestConsent(options: Dictionary) {
        // With no activity the event still fires, with ok false and the message "no activity".
        val activity = host.currentActivity ?: run {
            consentFinished(null, "no activity")
            return
        }
        host.ui {
            // Only a true value marks the user as under the age of consent; any other value or a
            // missing key leaves the tag off.
            val params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(options["under_age"] == true)
            // UMP debug geography values.
            val geography = when (options["debug_geography"]) {
                "eea" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                "us_state" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE
                "not_eea" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_OTHER
                else -> null
            }
            // Debug settings are attached only when a geography or at least one test device is
            // given, so normal runs send no debug settings.
            val testDevices = testDeviceIds(options)
            if (geography != null || testDevices.isNotEmpty()) {
                val debug = ConsentDebugSettings.Builder(activity)
                geography?.let { debug.setDebugGeography(it) }
                testDevices.forEach { debug.addTestDeviceHashedId(it) }
                params.setConsentDebugSettings(debug.build())
            }
            val info = UserMessagingPlatform.getConsentInformation(activity)
            info.requestConsentInfoUpdate(
                activity,
                params.build(),
                {
                    // After the info update succeeds, the form is shown only if the SDK decides
                    // one is required, and either way consentFinished fires once the callback
                    // returns.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
                        consentFinished(error, "")
                    }
                },
                { error -> consentFinished(error, "") },
            )
        }
    }


    /**
     * Reports through the same consent_finished event as requestConsent, so callers handle both
     * flows with one listener.
     */
    fun showPrivacyOptions() {
        val activity = host.currentActivity ?: run {
            consentFinished(null, "no activity")
            return
        }
        host.ui {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
                consentFinished(error, "")
            }
        }
    }


    /**
     * Without an activity the result has only can_request_ads set to false, with no status or
     * privacy key.
     */
    fun consentState(): Dictionary {
        val d = Dictionary()
        val activity = host.currentActivity
        if (activity == null) {
            d["can_request_ads"] = false
            return d
        }
        val info = UserMessagingPlatform.getConsentInformation(activity)
        // The state is read from the SDK's consent information each time it is asked for; nothing
        // is kept in this class.
        d["can_request_ads"] = info.canRequestAds()
        d["status"] = when (info.consentStatus) {
            ConsentInformation.ConsentStatus.OBTAINED -> "obtained"
            ConsentInformation.ConsentStatus.REQUIRED -> "required"
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> "not_required"
            else -> "unknown"
        }
        // True only for the REQUIRED status, so the not-required and unknown statuses both read as
        // false.
        d["privacy_options_required"] = info.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        return d
    }


    /**
     * Does nothing when there is no current activity.
     */
    fun resetConsent() {
        host.currentActivity?.let {
            UserMessagingPlatform.getConsentInformation(it).reset()
        }
    }


    // One consent_finished shape for every consent operation.
    private fun consentFinished(error: FormError?, message: String) {
        // The state is taken at the moment the operation finishes, so the event carries the
        // consent status that the form produced.
        val d = consentState()
        // ok requires both no form error and an empty message, so the "no activity" paths report
        // false even though error is null.
        d["ok"] = error == null && message.isEmpty()
        // A form error's message takes precedence over the local message.
        d["message"] = error?.message ?: message
        host.emit("consent_finished", d)
    }


    override fun destroy() {
        // The base class is torn down first, then all stored full-screen ads are dropped so
        // isReady returns false for every full-screen format.
        super.destroy()
        interstitial = null
        rewarded = null
        rewardedInterstitial = null
        appOpen = null
    }
}
