package com.obnelor.app

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens.
 */
open class ScreenActivity : AppCompatActivity() {
    fun setScreenContent(view: View) {
        setContentView(view)
    }
}
