package com.example

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.service.AutoSmsForegroundService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here (README): launches MainActivity, runs the
 * user's steps from -Dsteps ("tap:<tag or text>; type:<tag>=<text>; wait:<ms>; call:<number>", the
 * last a missed call), then prints the texts on the screen and writes it to target/app-screen.png.
 * The service runs while the app has it started, as on a device. Not a test: run it by name.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<AutoSmsForegroundService>? = null

    @Test
    fun start() {
        rule.waitForIdle()
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, arg) = step.split(':', limit = 2).map { it.trim() }
            println("> $step")
            when (verb) {
                "tap" -> node(arg).apply { runCatching { performScrollTo() } }.performClick()
                "type" -> arg.split('=', limit = 2).let { (tag, text) -> node(tag).apply { runCatching { performScrollTo() } }.performTextReplacement(text) }
                "wait" -> settle(arg.toLong())
                "call" -> missedCall(arg)
                else -> error("unknown step '$step'")
            }
            settle(300)
            runStartedService()
        }
        val lines = mutableListOf<String>()
        collectTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), lines)
        println("---- screen ----")
        lines.forEach(::println)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- picture: target/app-screen.png ----")
    }

    /** Creates the service when the app has started it and destroys it when the app has stopped it. */
    private fun runStartedService() {
        val started = generateSequence { shadowOf(app).nextStartedService }.count() > 0
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.count() > 0
        if (stopped) {
            service?.destroy()
            service = null
        }
        if (started && service == null) service = Robolectric.buildService(AutoSmsForegroundService::class.java).create()
        if (started || stopped) println("  (auto SMS service ${if (service != null) "running" else "stopped"})")
    }

    /** The phone rings from this number and stops unanswered; prints the SMS that the app sends. */
    private fun missedCall(number: String) {
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        sms.clearLastSentTextMessageParams()
        call(number, TelephonyManager.EXTRA_STATE_IDLE)
        settle(2000)
        val sent = sms.lastSentTextMessageParams
        println("  SMS sent: " + (sent?.let { "to ${it.destinationAddress}: ${it.text}" } ?: "none"))
    }

    /** Lets work that hops between the main thread and IO finish for about this long. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            rule.waitForIdle()
            Thread.sleep(20)
            // Moves the UI clock too, so timed work such as a snackbar's timeout runs.
            rule.mainClock.advanceTimeBy(20)
        } while (System.currentTimeMillis() < end)
        rule.waitForIdle()
    }

    private fun node(key: String) = rule.onAllNodes(hasTestTag(key) or hasText(key)).onFirst()

    private fun collectTexts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${node.config.getOrNull(SemanticsProperties.TestTag) ?: "field"}] $it" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collectTexts(it, out) }
    }
}
