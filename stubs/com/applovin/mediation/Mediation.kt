/*
 * Stand-in for the AppLovin MAX SDK's listener and ad types (com.applovin.mediation), which reach
 * no ad server here. An ad served by the stand-in earns a fixed USD revenue of exact precision.
 */
package com.applovin.mediation

class MaxAd(val adUnitId: String) {
    val revenue = 0.00123456
    val revenuePrecision: String? = "exact"
    val networkName: String? = "AppLovin"
}

enum class MaxAdFormat { BANNER, MREC }

class MaxError(val code: Int, val message: String) {
    companion object {
        const val INVALID_AD_UNIT_ID = -5603
        const val FULLSCREEN_AD_NOT_READY = -24
    }
}

/** The stand-in has no reward settings from a server: the label is unset. */
class MaxReward(val label: String?, val amount: Int)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(unit: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
