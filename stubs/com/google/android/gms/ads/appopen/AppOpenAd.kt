/*
 * Stand-in for the Google Mobile Ads SDK's app open ad (com.google.android.gms.ads.appopen); it
 * behaves as the shared full-screen stand-in in com.google.android.gms.ads says.
 */
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class AppOpenAd private constructor() : FullScreenAd() {
    fun show(activity: Activity) = present(null)

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        @JvmStatic
        fun load(context: Context, unit: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            load(unit, callback) { AppOpenAd() }
    }
}
