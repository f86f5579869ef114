/*
 * String ids shared by the plugin and the network modules; isBanner groups BANNER and MREC.
 */
package com.landerel.ads

/** Canonical ad format ids. */
object Format {
    const val BANNER = "banner"
    const val MREC = "mrec"
    const val INTERSTITIAL = "interstitial"
    const val REWARDED = "rewarded"
    const val REWARDED_INTERSTITIAL = "rewarded_interstitial"
    const val APP_OPEN = "app_open"

    fun isBanner(format: String) = format == BANNER || format == MREC
}
