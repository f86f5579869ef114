/*
 * The example game: it does the game's part and no more. Under Robolectric it makes an Activity,
 * lets the stand-in Godot create the plugin from the manifest, prints each signal as it arrives and
 * calls the plugin by method name as GDScript would. Run it with: mvn -q test -Dtest=Example
 */
package com.landerel.ads.example

import android.app.Activity
import android.os.Looper
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Example {

    private fun show(value: Any?): String = when (value) {
        is Array<*> -> value.joinToString(", ", "[", "]") { show(it) }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
        is List<*> -> value.joinToString(", ") { show(it) }
        is String -> "\"$value\""
        else -> value.toString()
    }

    private fun options(vararg entries: Pair<String, Any?>) = Dictionary().apply { putAll(entries) }

    @Test
    fun play() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val godot = Godot(activity)
        val plugin = "LanderelAds"
        for (signal in godot.plugins.getValue(plugin).getPluginSignals()) {
            godot.connect(plugin, signal.name) { args -> println("signal ${signal.name}(${show(args)})") }
        }
        fun call(method: String, vararg args: Any?) {
            println("call $method(${show(args.toList())})")
            val result = godot.call(plugin, method, *args)
            if (result != Unit && result != null) println("  -> ${show(result)}")
        }

        call("get_networks")
        call("initialize", "admob", options("test_device_ids" to "EXAMPLE-DEVICE"))
        call("initialize", "applovin", options("sdk_key" to "example-sdk-key"))
        call("initialize", "meta", options("test" to true))
        // AdMob finishes its initialization on the main thread, as a frame of the game would run it.
        val end = System.currentTimeMillis() + 5_000
        while (godot.call(plugin, "is_initialized", "admob") != true && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }

        call("load", "admob", "interstitial", "example/admob/interstitial", options())
        call("show", "admob", "interstitial")
        call("load", "applovin", "rewarded", "example-applovin-rewarded", options())
        call("show", "applovin", "rewarded")
        call("load", "meta", "banner", "example_meta_banner", options("position" to "bottom"))
    }
}
