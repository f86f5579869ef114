/*
 * Stand-in for Meta Audience Network's SDK (com.facebook.ads), whose current version is not served
 * here and which reaches no ad server: the members this project calls, serving every ad from the
 * device. Initialization completes with success. A blank placement id fails the load through
 * onError; any other loads. Meta has no paid event: a shown interstitial calls displayed,
 * impression, dismissed; the rewarded kinds call impression, completed, closed. A shown ad is
 * invalidated. AdView is a real view; a click on it calls onAdClicked.
 */
package com.facebook.ads

import android.content.Context
import android.view.View

interface Ad

class AdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        const val INTERNAL_ERROR_CODE = 2001
    }
}

interface AdListener {
    fun onError(ad: Ad, error: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(a: Ad)
    fun onInterstitialDismissed(a: Ad)
}

interface RewardedVideoAdListener : AdListener {
    fun onRewardedVideoCompleted()
    fun onRewardedVideoClosed()
}

interface RewardedInterstitialAdListener : AdListener {
    fun onRewardedInterstitialCompleted()
    fun onRewardedInterstitialClosed()
}

class LoadAdConfig<L : AdListener> internal constructor(internal val listener: L?)

class LoadConfigBuilder<L : AdListener> internal constructor() {
    private var listener: L? = null
    fun withAdListener(listener: L) = apply { this.listener = listener }
    fun build() = LoadAdConfig(listener)
}

/** Calls back the load's outcome; true when the ad loaded. */
private fun deliver(ad: Ad, placementId: String, listener: AdListener?): Boolean {
    if (placementId.isBlank()) {
        listener?.onError(ad, AdError(AdError.INTERNAL_ERROR_CODE, "Invalid placement id: it is blank."))
        return false
    }
    listener?.onAdLoaded(ad)
    return true
}

object AdSettings {
    private var testMode = false
    private val testDevices = mutableSetOf<String>()

    @JvmStatic fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    @JvmStatic fun isTestMode(context: Context) = testMode

    @JvmStatic fun addTestDevices(deviceIdHashes: Collection<String>) {
        testDevices += deviceIdHashes
    }
}

object AudienceNetworkAds {
    fun interface InitListener {
        fun onInitialized(result: InitResult)
    }

    class InitResult(val isSuccess: Boolean, val message: String)

    class InitSettingsBuilder internal constructor() {
        private var listener: InitListener? = null
        fun withInitListener(listener: InitListener) = apply { this.listener = listener }
        fun initialize() = listener?.onInitialized(InitResult(true, "Initialized")) ?: Unit
    }

    @JvmStatic fun buildInitSettings(context: Context) = InitSettingsBuilder()
}

enum class AdSize(val height: Int) { BANNER_HEIGHT_50(50), RECTANGLE_HEIGHT_250(250) }

class AdView(context: Context, private val placementId: String, adSize: AdSize) : View(context), Ad {
    private var listener: AdListener? = null

    init {
        minimumHeight = (adSize.height * resources.displayMetrics.density).toInt()
        setOnClickListener { listener?.onAdClicked(this) }
    }

    fun buildLoadAdConfig() = LoadConfigBuilder<AdListener>()

    fun loadAd(config: LoadAdConfig<AdListener>) {
        listener = config.listener
        deliver(this, placementId, listener)
    }

    fun destroy() {
        listener = null
    }
}

/** What the full-screen kinds share: loaded once, shown once. */
abstract class FullScreenAd<L : AdListener> internal constructor(private val placementId: String) : Ad {
    private var listener: L? = null
    private var shown = false
    private var destroyed = false

    var isAdLoaded = false
        private set
    val isAdInvalidated get() = shown || destroyed

    fun buildLoadAdConfig() = LoadConfigBuilder<L>()

    fun loadAd(config: LoadAdConfig<L>) {
        listener = config.listener
        isAdLoaded = deliver(this, placementId, listener)
    }

    fun show(): Boolean {
        val listener = listener
        if (!isAdLoaded || isAdInvalidated || listener == null) return false
        shown = true
        present(listener)
        return true
    }

    protected abstract fun present(listener: L)

    fun destroy() {
        destroyed = true
        listener = null
    }
}

class InterstitialAd(context: Context, placementId: String) : FullScreenAd<InterstitialAdListener>(placementId) {
    override fun present(listener: InterstitialAdListener) {
        listener.onInterstitialDisplayed(this)
        listener.onLoggingImpression(this)
        listener.onInterstitialDismissed(this)
    }
}

class RewardedVideoAd(context: Context, placementId: String) : FullScreenAd<RewardedVideoAdListener>(placementId) {
    override fun present(listener: RewardedVideoAdListener) {
        listener.onLoggingImpression(this)
        listener.onRewardedVideoCompleted()
        listener.onRewardedVideoClosed()
    }
}

class RewardedInterstitialAd(context: Context, placementId: String) :
    FullScreenAd<RewardedInterstitialAdListener>(placementId) {
    override fun present(listener: RewardedInterstitialAdListener) {
        listener.onLoggingImpression(this)
        listener.onRewardedInterstitialCompleted()
        listener.onRewardedInterstitialClosed()
    }
}
