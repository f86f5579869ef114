/*
 * Stand-in for the AppLovin MAX SDK's ads (com.applovin.mediation.ads), serving every ad from the
 * device. A blank unit id fails the load through onAdLoadFailed; any other loads. A shown
 * full-screen ad calls displayed, the reward for rewarded ads, the revenue event, then hidden, as
 * if the user closed it, and is no longer ready. MaxAdView is a real view; loadAd calls loaded and
 * the revenue event, and a click on it calls onAdClicked.
 */
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

private fun blankUnitError() = MaxError(MaxError.INVALID_AD_UNIT_ID, "Invalid ad unit id: it is blank.")

/** What the full-screen kinds share. */
abstract class MaxFullscreenAd internal constructor(val adUnitId: String, private val rewards: Boolean) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null

    var isReady = false
        private set

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun loadAd() {
        if (adUnitId.isBlank()) return listener?.onAdLoadFailed(adUnitId, blankUnitError()) ?: Unit
        isReady = true
        listener?.onAdLoaded(MaxAd(adUnitId))
    }

    fun showAd() {
        val ad = MaxAd(adUnitId)
        if (!isReady) return listener?.onAdDisplayFailed(ad, MaxError(MaxError.FULLSCREEN_AD_NOT_READY, "The ad is not ready.")) ?: Unit
        isReady = false
        listener?.onAdDisplayed(ad)
        if (rewards) (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward(null, 1))
        revenueListener?.onAdRevenuePaid(ad)
        listener?.onAdHidden(ad)
    }

    fun destroy() {
        listener = null
        revenueListener = null
        isReady = false
    }
}

class MaxInterstitialAd(adUnitId: String, activity: Activity) : MaxFullscreenAd(adUnitId, false)

class MaxAppOpenAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId, false)

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, true) {
    companion object {
        @JvmStatic fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId)
    }
}

class MaxAdView(val adUnitId: String, val adFormat: MaxAdFormat, context: Context) : View(context) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null

    /** Stand-in reader: whether the view reloads its ad on its own. */
    var isAutoRefreshEnabled = true
        private set

    init {
        setOnClickListener { listener?.onAdClicked(MaxAd(adUnitId)) }
    }

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun loadAd() {
        if (adUnitId.isBlank()) return listener?.onAdLoadFailed(adUnitId, blankUnitError()) ?: Unit
        val ad = MaxAd(adUnitId)
        listener?.onAdLoaded(ad)
        revenueListener?.onAdRevenuePaid(ad)
    }

    fun startAutoRefresh() {
        isAutoRefreshEnabled = true
    }

    fun stopAutoRefresh() {
        isAutoRefreshEnabled = false
    }

    fun destroy() {
        listener = null
        revenueListener = null
    }
}
