/*
 * Stand-in for the Godot engine's org.godotengine.godot.plugin.GodotPlugin, the base of Android
 * plugins. emitSignal refuses, as the engine does, a signal that getPluginSignals() does not declare
 * or arguments that do not match its declaration.
 */
package org.godotengine.godot.plugin

import android.app.Activity
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {

    protected val activity: Activity?
        get() = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    open fun onMainPause() {}
    open fun onMainResume() {}
    open fun onMainDestroy() {}

    /** Runs on the activity's UI thread. */
    protected fun runOnHostThread(action: Runnable) {
        godot.activity?.runOnUiThread(action)
    }

    /** This host has no renderer: the action runs at once. */
    protected fun runOnRenderThread(action: Runnable) = action.run()

    protected fun emitSignal(signalName: String, vararg signalArgs: Any?) {
        val info = getPluginSignals().firstOrNull { it.name == signalName }
            ?: throw IllegalArgumentException("signal $signalName is not registered")
        val types = info.paramTypes
        require(types.size == signalArgs.size && types.indices.all { types[it].isInstance(signalArgs[it]) }) {
            "signal $signalName takes ${types.map { it.simpleName }}, not ${signalArgs.map { it?.javaClass?.simpleName }}"
        }
        godot.deliver(getPluginName(), signalName, signalArgs.toList())
    }
}
