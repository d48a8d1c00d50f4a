/*
 * Starts the app as Android would, under Robolectric (README's start command): the launcher
 * activity that the manifest declares is launched against the backend given as -Dbackend.url
 * (saved as the device's backend setting), and its first screen's text is printed and drawn to
 * target/app-start.png.
 */
package com.welvavo.printingagent

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welvavo.printingagent.domain.DeviceManager
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs one Robolectric test that boots the app from its own launch intent and records the first
 * screen. launch may first store a backend URL, then resolves the package's launcher intent and
 * starts it through ActivityScenario. It waits for Compose to go idle, prints the whole semantics
 * tree, and renders the window's decor view into a PNG. The URL is saved before the launch, so it
 * is already stored when the activity starts. main lets the class run as a plain program through
 * JUnitCore and turns the result into an exit code.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    /**
     * An empty compose rule starts no activity itself; it attaches to whatever ActivityScenario
     * launches below.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Without -Dbackend.url nothing is written, and the app starts with whatever backend
        // setting is already stored.
        System.getProperty("backend.url")?.let { DeviceManager(app).saveBaseUrl(it) }
        // The !! fails the test at once if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            // Int.MAX_VALUE as the depth prints the full unmerged tree instead of cutting it off.
            println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the laid-out decor view's size; the qualifiers give a 720 by
                // 1280 pixel screen (360 by 640 dp at xhdpi's 2x).
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The target directory must already exist, or outputStream throws; PNG is
                // lossless, so the quality value does not change the output.
                File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen saved to target/app-start.png")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only when every test passed, so a calling script can check it.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
