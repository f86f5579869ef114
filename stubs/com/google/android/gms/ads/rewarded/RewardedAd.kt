/*
 * Stand-in for the Google Mobile Ads SDK's rewarded ad (com.google.android.gms.ads.rewarded); it
 * behaves as the shared full-screen stand-in in com.google.android.gms.ads says.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val type: String, val amount: Int)

class RewardedAd private constructor() : FullScreenAd() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(listener)

    companion object {
        @JvmStatic
        fun load(context: Context, unit: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            load(unit, callback) { RewardedAd() }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()
