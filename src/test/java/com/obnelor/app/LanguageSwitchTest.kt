/*
 * Checks that the language picker on MainActivity relabels the three main buttons, switching to
 * German and then back to English. pick() opens the picker dialog and clicks the row whose text
 * matches. It then gives the activity the new locale configuration, so the activity is recreated
 * with the new strings. The same ActivityController is used for both switches, so the second
 * switch acts on the recreated activity.
 */
package com.obnelor.app

import android.Manifest
import android.app.LocaleManager
import android.content.res.Configuration
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LanguageSwitchTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Application locales in AppCompat hold for the whole process, so clearing them keeps a
     * language set here from changing string lookups in later tests.
     */
    @After
    fun resetLocales() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    @Test
    fun germanThenEnglishRelabelsTheMainScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        pick(controller, "Deutsch")
        // labels() reads the buttons in the fixed order record, files, language, so the expected
        // lists follow that order.
        assertEquals(listOf("Aufnehmen", "Dateien", "Sprache"), labels(controller.get()))

        pick(controller, "English")
        assertEquals(listOf("Record", "Files", "Language"), labels(controller.get()))
    }

    private fun pick(controller: ActivityController<MainActivity>, language: String) {
        controller.get().requireViewById<Button>(R.id.languageButton).performClick()
        // The click only posts the dialog, so the main looper is idled before the dialog is
        // fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The row is found by the adapter item's text, not by its position, so list order does not
        // matter. first throws NoSuchElementException if no row has that text.
        val index = (0 until list.count).first { list.adapter.getItem(it) == language }
        // performItemClick passes the row view, index and id to the list's item click listener, as
        // a real tap would.
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        shadowOf(Looper.getMainLooper()).idle()
        // On API 33+ AppCompat hands the locales to the framework's LocaleManager; the system then
        // delivers them as a configuration change, and MainActivity, which handles no locale change
        // itself, is recreated. Robolectric's LocaleManager only records the locales, so the test
        // delivers that change.
        val config = Configuration(controller.get().resources.configuration)
        // checkNotNull fails the test at once if the LocaleManager service is missing.
        config.setLocales(checkNotNull(app.getSystemService(LocaleManager::class.java)).applicationLocales)
        controller.configurationChange(config)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun labels(activity: MainActivity) = listOf(R.id.recordButton, R.id.filesButton, R.id.languageButton)
        .map { activity.requireViewById<Button>(it).text.toString() }
}
