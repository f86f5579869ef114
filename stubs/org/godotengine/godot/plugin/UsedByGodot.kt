/*
 * Stand-in for the Godot engine's org.godotengine.godot.plugin.UsedByGodot: marks a plugin method
 * that GDScript may call.
 */
package org.godotengine.godot.plugin

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot
