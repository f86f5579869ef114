/*
 * Stand-in for the Godot engine's org.godotengine.godot.Dictionary: a GDScript Dictionary as the
 * engine hands it to Android plugins, a map from String keys to values.
 */
package org.godotengine.godot

class Dictionary : HashMap<String, Any?>()
