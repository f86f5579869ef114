/*
 * Stand-in for the Godot engine's Android host (org.godotengine.godot.Godot), which cannot run
 * here. It does the host's part for the game's Activity: it creates each plugin that the app's
 * manifest names (meta-data org.godotengine.plugin.v2.<Name> = class), passing itself, calls
 * plugin methods by name as GDScript does, hands emitted signals to what the game connected, and
 * forwards the activity's pause, resume and destroy. After the destroy it holds no activity.
 */
package org.godotengine.godot

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class Godot(activity: Activity) {

    var activity: Activity? = activity
        private set

    /** The plugins by their names, in the order the manifest gives them. */
    val plugins = linkedMapOf<String, GodotPlugin>()

    private val receivers = mutableMapOf<String, MutableList<(List<Any?>) -> Unit>>()

    init {
        val meta = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
        for (key in meta?.keySet().orEmpty().filter { it.startsWith(PLUGIN_PREFIX) }) {
            val plugin = Class.forName(meta!!.getString(key)!!)
                .getConstructor(Godot::class.java).newInstance(this) as GodotPlugin
            plugins[plugin.getPluginName()] = plugin
        }
        activity.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(a: Activity) = plugins.values.forEach { it.onMainPause() }
            override fun onActivityResumed(a: Activity) = plugins.values.forEach { it.onMainResume() }
            override fun onActivityDestroyed(a: Activity) {
                plugins.values.forEach { it.onMainDestroy() }
                this@Godot.activity = null
            }
            override fun onActivityCreated(a: Activity, state: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
        })
    }

    /** What GDScript's plugin.connect(signal, callable) does. */
    fun connect(plugin: String, signal: String, receiver: (List<Any?>) -> Unit) {
        receivers.getOrPut("$plugin.$signal") { mutableListOf() } += receiver
    }

    /** What GDScript's plugin.method(args) does: only methods marked @UsedByGodot are reachable. */
    fun call(plugin: String, method: String, vararg args: Any?): Any? {
        val target = plugins[plugin] ?: throw IllegalArgumentException("no plugin $plugin")
        val found = target.javaClass.methods.firstOrNull {
            it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(UsedByGodot::class.java)
        } ?: throw IllegalArgumentException("$plugin has no method $method with ${args.size} arguments")
        return found.invoke(target, *args)
    }

    internal fun deliver(plugin: String, signal: String, args: List<Any?>) {
        receivers["$plugin.$signal"]?.forEach { it(args) }
    }

    private companion object {
        const val PLUGIN_PREFIX = "org.godotengine.plugin.v2."
    }
}
