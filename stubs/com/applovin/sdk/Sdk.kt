/*
 * Stand-in for the AppLovin SDK's setup, privacy and utility classes (com.applovin.sdk).
 * Initialization completes with success; the privacy settings keep the consent that is set.
 */
package com.applovin.sdk

import android.content.Context

class AppLovinSdkConfiguration internal constructor()

class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String,
    val mediationProvider: String?,
    val testDeviceAdvertisingIds: List<String>,
) {
    class Builder internal constructor(private val sdkKey: String) {
        private var mediationProvider: String? = null
        private var testDeviceAdvertisingIds = emptyList<String>()
        fun setMediationProvider(provider: String) = apply { mediationProvider = provider }
        fun setTestDeviceAdvertisingIds(ids: List<String>) = apply { testDeviceAdvertisingIds = ids.toList() }
        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider, testDeviceAdvertisingIds)
    }

    companion object {
        @JvmStatic fun builder(sdkKey: String) = Builder(sdkKey)
    }
}

class AppLovinSdk private constructor() {
    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        // Calls the listener at once, before initialize returns, and ignores the configuration;
        // the real AppLovin SDK calls back only after its initialization finishes.
        listener.onSdkInitialized(AppLovinSdkConfiguration())
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic fun getInstance(context: Context) = instance
    }
}

object AppLovinPrivacySettings {
    private var userConsent = false

    @JvmStatic fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        userConsent = hasUserConsent
    }

    @JvmStatic fun hasUserConsent(context: Context) = userConsent
}

object AppLovinSdkUtils {
    @JvmStatic fun dpToPx(context: Context, dp: Int) = Math.round(dp * context.resources.displayMetrics.density)

    @JvmStatic fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600
}
