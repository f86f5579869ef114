/*
 * Stand-in for the Godot engine's org.godotengine.godot.plugin.SignalInfo: a signal's name and the
 * classes of its arguments.
 */
package org.godotengine.godot.plugin

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
