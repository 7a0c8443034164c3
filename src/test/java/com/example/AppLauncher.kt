package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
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
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here (README): launches MainActivity, runs the
 * user's steps from -Dsteps ("tap:<tag or text>; type:<tag>=<text>; wait:<ms>"), then prints the
 * texts on the screen and writes it to target/app-screen.png. Not a test: run it by name.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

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
                else -> error("unknown step '$step'")
            }
            settle(300)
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
