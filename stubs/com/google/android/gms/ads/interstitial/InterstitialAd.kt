/*
 * Stand-in for the Google Mobile Ads SDK's interstitial ad (com.google.android.gms.ads.interstitial);
 * it behaves as the shared full-screen stand-in in com.google.android.gms.ads says.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class InterstitialAd private constructor() : FullScreenAd() {
    fun show(activity: Activity) = present(null)

    companion object {
        @JvmStatic
        fun load(context: Context, unit: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            load(unit, callback) { InterstitialAd() }
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
