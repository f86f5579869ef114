/*
 * Each Network receives this from the plugin. currentActivity may be null, so modules check it
 * before touching views or SDKs.
 */
package com.landerel.ads

import android.app.Activity
import android.view.View

/** What the plugin gives each network module: the activity, the main thread, view
 *  placement, and a way to emit plugin signals. */
interface Host {
    val currentActivity: Activity?
    fun ui(block: () -> Unit)
    fun emit(signal: String, vararg args: Any?)
    fun placeBanner(view: View, top: Boolean, width: Int, height: Int)
    fun removeView(view: View)
}
