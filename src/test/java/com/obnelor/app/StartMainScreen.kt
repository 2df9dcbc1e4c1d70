/*
 * Starts the app's launcher activity as the home screen would, then prints its title, its status
 * text and each visible button with its enabled state. The activity class comes from the package's
 * launch intent, so the manifest decides which screen starts. buttons() walks the view tree
 * depth-first from the window's decor view.
 */
package com.obnelor.app

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does from the launcher and prints the main screen (README: Start).
 */
@RunWith(RobolectricTestRunner::class)
class StartMainScreen {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        // checkNotNull fails if the launch intent names no component, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        val screen = Class.forName(checkNotNull(launch.component).className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("${screen.simpleName}: ${activity.title}")
        println("status: ${activity.requireViewById<TextView>(R.id.statusText).text}")
        buttons(activity.window.decorView).forEach { button ->
            println("button: ${button.text} (${if (button.isEnabled) "enabled" else "disabled"})")
        }
    }

    /**
     * Only buttons that are shown are listed, a Button's own children are not searched, and views
     * that are neither a Button nor a ViewGroup add nothing.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> if (view.isShown) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
