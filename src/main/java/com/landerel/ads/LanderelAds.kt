/*
 * Exposes one Godot-facing ad API over several ad networks, passing each call on to a per-network
 * Network object chosen by name. network() creates that object lazily, only when its SDK class can
 * be loaded, and caches it in networks. Networks call back through the Host methods to run UI
 * work, place and remove banner Views, and emit signals to Godot on the render thread. Lifecycle
 * events fan out only to networks already created, and destroy empties the cache so later calls
 * create fresh instances.
 */
package com.landerel.ads

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * One plugin, one small API for several ad networks.
 *
 * This class only talks to the networks through [Network] and owns the Views.
 * A network whose SDK class isn't on the classpath is treated as absent.
 */
class LanderelAds(godot: Godot) : GodotPlugin(godot), Host {

    /** network name -> that SDK's class + a way to make its extension. */
    private val known = linkedMapOf<String, Pair<String, (Host) -> Network>>(
        "admob" to ("com.google.android.gms.ads.MobileAds" to { h -> AdMobNetwork(h) }),
        "applovin" to ("com.applovin.sdk.AppLovinSdk" to { h -> AppLovinNetwork(h) }),
        "meta" to ("com.facebook.ads.AudienceNetworkAds" to { h -> MetaNetwork(h) })
    )
    /**
     * Holds only networks whose SDK was found; the query methods and lifecycle hooks read this map
     * directly, so they never see a network until network() has created it.
     */
    private val networks = mutableMapOf<String, Network>()

    override fun getPluginName() = "LanderelAds"

    /**
     * Argument classes must match what emit passes, e.g. load_failed is sent as (network, format,
     * -1, message).
     */
    override fun getPluginSignals() = mutableSetOf(
        SignalInfo("initialized", STRING, BOOL, STRING),
        SignalInfo("loaded", STRING, STRING, Dictionary::class.java),
        SignalInfo("load_failed", STRING, STRING, INT, STRING),
        SignalInfo("opened", STRING, STRING),
        SignalInfo("show_failed", STRING, STRING, INT, STRING),
        SignalInfo("closed", STRING, STRING),
        SignalInfo("clicked", STRING, STRING),
        SignalInfo("reward_earned", STRING, STRING, STRING, INT),
        SignalInfo("revenue_paid", STRING, STRING, Dictionary::class.java),
        SignalInfo("consent_finished", Dictionary::class.java)
    )

    /**
     * The network for [name], created on first use. Null when the name is
     * unknown or its SDK isn't in this build.
     */
    private fun network(name: String): Network? {
        // Returning the cached instance keeps per-network state such as initialized across calls.
        networks[name]?.let { return it }
        val (sdk, create) = known[name] ?: return null
        // A missing SDK caches nothing, so the class lookup repeats on every call for that name.
        if (!sdkBundled(sdk)) return null
        return create(this).also { networks[name] = it }
    }

    private fun sdkBundled(sdk: String) = try {
        // Passing false loads the class without running its static initializers; catching
        // Throwable also covers linkage errors, not just ClassNotFoundException.
        Class.forName(sdk, false, javaClass.classLoader)
        true
    } catch (e: Throwable) {
        false
    }

    // --- Host (for the networks) ---------------------------------------------

    override val currentActivity: Activity? get() = activity

    override fun ui(block: () -> Unit) = runOnHostThread(block)

    /**
     * Signals are posted to the render thread whatever thread the network calls from.
     */
    override fun emit(signal: String, vararg args: Any?) = runOnRenderThread {
        emitSignal(signal, *args)
    }

    override fun placeBanner(view: View, top: Boolean, width: Int, height: Int) {
        val act = activity ?: return
        val lp = FrameLayout.LayoutParams(
            width, height, (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
        )
        // Keep the banner off the notch and out from under the system bars.
        act.window.decorView.rootWindowInsets?.let { insets ->
            val (topIn, bottomIn) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+ the cutout is included explicitly, so a 24px status bar beside a
                // taller notch yields the larger top inset.
                val i = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                i.top to i.bottom
            } else {
                // Older APIs use the legacy system-window insets instead.
                @Suppress("DEPRECATION")
                insets.systemWindowInsetTop to insets.systemWindowInsetBottom
            }
            // Only the edge the banner is anchored to gets a margin; with no root insets
            // available, none is set.
            if (top) lp.topMargin = topIn else lp.bottomMargin = bottomIn
        }
        // Added on first placement; afterwards only the layout is updated.
        if (view.parent == null) act.addContentView(view, lp)
        else view.layoutParams = lp
    }

    /**
     * Does nothing when the view has no ViewGroup parent.
     */
    override fun removeView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    // --- API ------------------------------------------------------------------

    @UsedByGodot
    fun get_networks(): Dictionary = Dictionary().also { out ->
        for (name in known.keys) {
            // continue skips networks absent from this build, so only bundled names appear;
            // calling this also creates every bundled network's instance.
            out[name] = network(name)?.formats?.toTypedArray() ?: continue
        }
    }

    @UsedByGodot
    fun initialize(network: String, config: Dictionary) {
        // Failure is reported through the initialized signal because this method returns nothing.
        val n = network(network)
        if (n == null) {
            emit("initialized", network, false, "$network is not in this build")
            return
        }
        n.initialize(config)
    }

    /**
     * Reads the cache only, so a network never created reports false.
     */
    @UsedByGodot
    fun is_initialized(network: String): Boolean = networks[network]?.initialized ?: false

    @UsedByGodot
    fun load(network: String, format: String, unit_id: String, options: Dictionary) {
        val n = network(network)
        if (n == null) {
            // -1 marks failures caught here before the network is reached.
            emit("load_failed", network, format, -1, "$network is not in this build")
            return
        }
        // Rejects formats the network doesn't list before delegating.
        if (format !in n.formats) {
            emit("load_failed", network, format, -1, "$network has no $format")
            return
        }
        n.load(format, unit_id, options)
    }

    @UsedByGodot
    fun is_ready(network: String, format: String): Boolean =
        networks[network]?.isReady(format) ?: false

    /**
     * False when the network was never created, as with is_ready.
     */
    @UsedByGodot
    fun show(network: String, format: String): Boolean =
        networks[network]?.show(format) ?: false

    @UsedByGodot
    fun show_banner(network: String) {
        // Banner calls are silently ignored for networks not yet created.
        networks[network]?.showBanner()
    }

    @UsedByGodot
    fun hide_banner(network: String) {
        networks[network]?.hideBanner()
    }

    @UsedByGodot
    fun destroy_banner(network: String) {
        networks[network]?.destroyBanner()
    }

    /**
     * 0 when the network was never created.
     */
    @UsedByGodot
    fun get_banner_height(network: String): Int = networks[network]?.bannerHeight() ?: 0

    @UsedByGodot
    fun set_user_consent(network: String, granted: Boolean) {
        // Uses network(), so consent can be set before initialize creates the instance.
        network(network)?.setUserConsent(granted)
    }

    // Consent goes through AdMob (Google UMP); without it a default state is reported.

    private fun admob(): AdMobNetwork? = network("admob") as? AdMobNetwork

    @UsedByGodot
    fun request_consent(options: Dictionary) {
        // Without AdMob a consent_finished signal still arrives, so a caller waiting on it gets an
        // answer.
        admob()?.requestConsent(options) ?: emit("consent_finished", noConsent())
    }

    @UsedByGodot
    fun show_privacy_options() {
        admob()?.showPrivacyOptions() ?: emit("consent_finished", noConsent())
    }

    /**
     * Answers synchronously, with the default state when AdMob is absent.
     */
    @UsedByGodot
    fun get_consent(): Dictionary = admob()?.consentState() ?: noConsent()

    @UsedByGodot
    fun reset_consent() {
        admob()?.resetConsent()
    }

    /**
     * can_request_ads is true so ads can still be loaded when consent can't be gathered.
     */
    private fun noConsent() = Dictionary().apply {
        set("ok", false); set("can_request_ads", true); set("status", "unknown")
        set("privacy_options_required", false)
        set("message", "consent needs AdMob (Google UMP) in this build")
    }

    override fun onMainPause() {
        networks.values.forEach { it.pause() }
    }

    override fun onMainResume() {
        networks.values.forEach { it.resume() }
    }

    /**
     * Clearing the cache lets a later call recreate networks through network().
     */
    override fun onMainDestroy() {
        networks.values.forEach { it.destroy() }
        networks.clear()
    }

    private companion object {
        val STRING = String::class.java
        /**
         * Boxed classes (java.lang.Boolean and java.lang.Integer) match the values emit's Any?
         * vararg carries.
         */
        val BOOL = Boolean::class.javaObjectType
        val INT = Int::class.javaObjectType
    }
}
