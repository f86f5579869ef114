/*
 * Stand-in for the Google Mobile Ads SDK's initialization callback
 * (com.google.android.gms.ads.initialization).
 */
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
