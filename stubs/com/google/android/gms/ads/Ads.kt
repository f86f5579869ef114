/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here
 * and reaches no ad server: the members this project calls, serving every ad from the device.
 * A blank unit id fails the load through the SDK's load-error callback; any other loads. A shown
 * full-screen ad calls showed, the reward for rewarded kinds, the paid event, then dismissed, as if
 * the user closed it, and fails a second show. A banner AdView is a real view; a click on it calls
 * onAdClicked.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

open class AdError(val code: Int, val message: String) {
    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_AD_REUSED = 1
    }
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdClosed() {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A size in dp; pixels follow the display density. */
class AdSize(val width: Int, val height: Int) {
    fun getWidthInPixels(context: Context) = toPixels(context, width)
    fun getHeightInPixels(context: Context) = toPixels(context, height)

    companion object {
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)

        private fun toPixels(context: Context, dp: Int) = Math.round(dp * context.resources.displayMetrics.density)
    }
}

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long) {
    object PrecisionType {
        const val UNKNOWN = 0
        const val ESTIMATED = 1
        const val PUBLISHER_PROVIDED = 2
        const val PRECISE = 3
    }
}

class AdapterResponseInfo(val adSourceName: String)

class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo?)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids.toList() }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

object MobileAds {
    private var configuration = RequestConfiguration.Builder().build()

    @JvmStatic fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }

    @JvmStatic fun getRequestConfiguration() = configuration

    /** Completes with success, on the main thread. */
    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

/** What the stand-in's served ads earn, and where they come from. */
internal fun servedValue() = AdValue(AdValue.PrecisionType.PRECISE, "USD", 1_000)
internal fun servedResponse() = ResponseInfo(AdapterResponseInfo("AdMob Network"))
internal fun blankUnitError() = LoadAdError(AdError.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: it is blank.")

/** What the four full-screen kinds share: they load once and show once. */
abstract class FullScreenAd internal constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null
    val responseInfo: ResponseInfo = servedResponse()
    private var shown = false

    protected fun present(rewardListener: OnUserEarnedRewardListener?) {
        val callback = fullScreenContentCallback
        if (shown) {
            callback?.onAdFailedToShowFullScreenContent(AdError(AdError.ERROR_CODE_AD_REUSED, "The ad has already been shown."))
            return
        }
        shown = true
        callback?.onAdShowedFullScreenContent()
        rewardListener?.onUserEarnedReward(RewardItem("reward", 1))
        onPaidEventListener?.onPaidEvent(servedValue())
        callback?.onAdDismissedFullScreenContent()
    }

    internal companion object {
        fun <AdT> load(unit: String, callback: AdLoadCallback<AdT>, create: () -> AdT) =
            if (unit.isBlank()) callback.onAdFailedToLoad(blankUnitError()) else callback.onAdLoaded(create())
    }
}

class AdView(context: Context) : View(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    var onPaidEventListener: OnPaidEventListener? = null
    var responseInfo: ResponseInfo? = null
        private set

    /** Stand-in reader: whether pause() holds the view. */
    var isPaused = false
        private set

    init {
        setOnClickListener { adListener?.onAdClicked() }
    }

    /** The view takes at least the size of its ad. */
    fun setAdSize(size: AdSize) {
        minimumWidth = size.getWidthInPixels(context)
        minimumHeight = size.getHeightInPixels(context)
    }

    fun loadAd(request: AdRequest) {
        if (adUnitId.isBlank()) return adListener?.onAdFailedToLoad(blankUnitError()) ?: Unit
        responseInfo = servedResponse()
        adListener?.onAdLoaded()
        onPaidEventListener?.onPaidEvent(servedValue())
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun destroy() {
        adListener = null
        onPaidEventListener = null
    }
}
