package com.lanrovan.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Test

/**
 * The README's start: the host's part. Starts the server stand-in, launches MainActivity with no
 * saved session, lets it load, prints the screen's text and saves target/screenshots/start.png.
 * Not in the default test run (its name has no Test suffix): mvn test -Dtest=StartApp
 */
class StartApp : AppTest() {
    @Test fun start() {
        launch(signedIn = false)
        // Allows up to 15 s for the first screen to load.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Sign In").fetchSemanticsNodes().isNotEmpty() }
        // The semantics tree is walked level by level: each step takes all children of the
        // previous level, and an empty level ends the walk.
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        println("=== screen text ===\n" + texts.joinToString("\n"))
        var shot: Bitmap? = null
        // The bitmap is drawn inside `scenario` so it is taken from the running activity's window.
        scenario { a -> a.window.decorView.let { v -> shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } } }
        // Creates target/screenshots if it is not there.
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { shot!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${out.path} ===")
    }
}
