/*
 * Defines the base for ad sources: it reports every lifecycle event to the host as a signal tagged
 * with this source's name, and it gives subclasses a shared banner implementation. Subclasses
 * implement initialize, load, isReady and show. They then call protected helpers such as initDone,
 * loaded or paid, which forward to host.emit with a fixed signal name and argument order. Banner
 * state lives in bannerView, which subclasses assign, and the show, hide and destroy calls run
 * their view work through host.ui.
 */
package com.landerel.ads

import android.view.View
import org.godotengine.godot.Dictionary

/**
 * Eine Werbe-Quelle.
 */
abstract class Network(protected val host: Host) {

    abstract val name: String
    abstract val formats: List<String>
    /**
     * Only initDone writes this, so it holds the last reported result and is false after a failed
     * initialization.
     */
    var initialized: Boolean = false
        protected set

    abstract fun initialize(config: Dictionary)
    abstract fun load(format: String, unit: String, options: Dictionary)
    abstract fun isReady(format: String): Boolean
    abstract fun show(format: String): Boolean

    open fun setUserConsent(granted: Boolean) {}
    open fun pause() {}
    open fun resume() {}

    // ----- Banner-Default-Implementierung -----

    protected var bannerView: View? = null

    /**
     * With no bannerView the visibility change is skipped, but bannerVisibilityChanged still runs.
     */
    fun showBanner() {
        host.ui {
            bannerView?.visibility = View.VISIBLE
            bannerVisibilityChanged(true)
        }
    }

    fun hideBanner() {
        host.ui {
            bannerView?.visibility = View.GONE
            bannerVisibilityChanged(false)
        }
    }

    fun destroyBanner() {
        host.ui { removeBanner() }
    }

    /**
     * Reads the view directly rather than through host.ui. It returns 0 when there is no banner or
     * the banner is not VISIBLE, and otherwise returns the laid-out height, which is 0 until
     * layout has happened.
     */
    fun bannerHeight(): Int {
        val v = bannerView?.takeIf { it.visibility == View.VISIBLE } ?: return 0
        return v.height
    }

    /**
     * The view is detached from the host before subclass cleanup. The field is cleared even when
     * no view existed, so a second call finds null and does nothing.
     */
    protected fun removeBanner() {
        bannerView?.let {
            host.removeView(it)
            destroyBannerView(it)
        }
        bannerView = null
    }

    /** Override: z. B. AdView pausieren/fortsetzen beim Sichtbarwerden. */
    protected open fun bannerVisibilityChanged(visible: Boolean) {}

    /** Override: View-spezifisches Aufräumen (z. B. AdView.destroy()). */
    protected abstract fun destroyBannerView(view: View)

    /**
     * Base teardown only removes the banner, and it calls removeBanner on the calling thread
     * rather than through host.ui.
     */
    open fun destroy() {
        removeBanner()
    }

    /** Meldet das Ergebnis der Initialisierung per Signal. */
    protected fun initDone(ok: Boolean, message: String) {
        initialized = ok
        host.emit("initialized", name, ok, message)
    }

    protected fun loaded(format: String, info: Dictionary = Dictionary()) {
        host.emit("loaded", name, format, info)
    }

    protected fun loadFailed(format: String, code: Int, message: String) {
        host.emit("load_failed", name, format, code, message)
    }

    protected fun opened(format: String) {
        host.emit("opened", name, format)
    }

    protected fun showFailed(format: String, code: Int, message: String) {
        host.emit("show_failed", name, format, code, message)
    }

    protected fun closed(format: String) {
        host.emit("closed", name, format)
    }

    protected fun clicked(format: String) {
        host.emit("clicked", name, format)
    }

    protected fun rewarded(format: String, type: String, amount: Int) {
        host.emit("reward_earned", name, format, type, amount)
    }

    protected fun paid(
        format: String,
        valueMicros: Long,
        currency: String,
        precision: String,
        source: String,
        unit: String,
    ) {
        // Revenue fields are packed into a Dictionary so the signal keeps four arguments. The
        // value is in micros, so 1500000 means 1.5 of the currency.
        val info = Dictionary().apply {
            put("value_micros", valueMicros)
            put("currency", currency)
            put("precision", precision)
            put("ad_source", source)
            put("unit_id", unit)
        }
        host.emit("revenue_paid", name, format, info)
    }

    protected fun testDeviceIds(config: Dictionary): List<String> {
        // Kommaseparierte Liste; leere Einträge werden verworfen.
        val raw = config["test_device_ids"] as? String ?: ""
        // For example, " a, ,b," yields [a, b], while a missing or non-String entry yields an
        // empty list.
        return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * A banner reports its height under the key "height" in the info Dictionary of the "loaded"
     * signal.
     */
    protected fun bannerLoaded(format: String, height: Int) {
        loaded(format, Dictionary().apply { put("height", height) })
    }
}
