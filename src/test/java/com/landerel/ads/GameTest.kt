package com.landerel.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The game's side: an Activity, the stand-in Godot that loads the plugin, every signal recorded. */
@RunWith(RobolectricTestRunner::class)
abstract class GameTest {
    lateinit var controller: ActivityController<Activity>
    lateinit var godot: Godot
    val activity: Activity get() = controller.get()
    val signals = mutableListOf<List<Any?>>()

    @Before
    fun startGame() {
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        godot = Godot(activity)
        for (info in godot.plugins.getValue(PLUGIN).getPluginSignals()) {
            godot.connect(PLUGIN, info.name) { args -> signals += listOf(info.name) + args }
        }
    }

    fun call(method: String, vararg args: Any?): Any? = godot.call(PLUGIN, method, *args)

    fun dict(vararg entries: Pair<String, Any?>) = Dictionary().apply { putAll(entries) }

    /** The signals of that name, each as its arguments. */
    fun received(name: String) = signals.filter { it[0] == name }.map { it.drop(1) }

    /** Runs the main thread's queue until [done] holds, as the game's frames would. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    /** Loads and shows a full-screen ad: [shown] are the signals of its show, which it may not repeat. */
    fun showsOnce(network: String, format: String, shown: List<List<Any?>>) {
        signals.clear()
        call("load", network, format, "unit-$format", dict())
        assertEquals(listOf(listOf(network, format, dict())), received("loaded"))
        assertEquals(true, call("is_ready", network, format))
        assertEquals(true, call("show", network, format))
        assertEquals(shown, signals.drop(1))
        assertEquals(false, call("is_ready", network, format))
        assertEquals(false, call("show", network, format))
    }

    /** Shows, hides, taps and destroys a placed banner of [height] pixels. */
    fun bannerWorks(network: String, banner: View, height: Int) {
        call("show_banner", network)
        assertEquals(View.VISIBLE, banner.visibility)
        idleUntil { banner.height > 0 }
        assertEquals(height, call("get_banner_height", network))
        call("hide_banner", network)
        assertEquals(View.GONE, banner.visibility)
        assertEquals(0, call("get_banner_height", network))
        banner.performClick()
        assertEquals(listOf(listOf(network, "banner")), received("clicked"))
        call("destroy_banner", network)
        assertNull(banner.parent)
        assertEquals(false, call("is_ready", network, "banner"))
    }

    /** The views that the plugin added to the game's content. */
    inline fun <reified V : View> placed(): List<V> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<V>()
    }

    companion object {
        const val PLUGIN = "LanderelAds"
    }
}
