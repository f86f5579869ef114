/*
 * Stand-in for the Google Mobile Ads SDK's rewarded interstitial ad
 * (com.google.android.gms.ads.rewardedinterstitial); it behaves as the shared full-screen stand-in
 * in com.google.android.gms.ads says.
 */
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedInterstitialAd private constructor() : FullScreenAd() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(listener)

    companion object {
        @JvmStatic
        fun load(context: Context, unit: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) =
            load(unit, callback) { RewardedInterstitialAd() }
    }
}

abstract class RewardedInterstitialAdLoadCallback : AdLoadCallback<RewardedInterstitialAd>()
