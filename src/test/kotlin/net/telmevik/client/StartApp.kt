/*
 * Runs the app as a demonstration, not a check: it walks from the sign-in choice to the home
 * screen. At each stop it prints the screen's texts and writes a PNG of it. show waits for Compose
 * to go idle first, so both come from the settled screen.
 */
package net.telmevik.client

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start example (README): the provider API stand-in with its example data on a free loopback
 * port, the app pointed at it, MainActivity launched; prints what each screen shows and saves a
 * picture of it under target/. Run with `mvn -B test -Dtest=StartApp`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTestBase() {

    @Test fun start() {
        println("provider API stand-in at ${server.baseUrl}")
        launch()
        waitFor("How do you want to sign in?")
        show("activation")
        signInWithPin()
        waitFor("Selected server: Oslo")
        show("home")
    }

    private fun show(name: String) {
        compose.waitForIdle()
        // Walks the unmerged tree depth-first, a node's texts before its children's.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("── $name screen ──\n" + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        val view = activity().window.decorView
        // Real pixels come from Robolectric's NATIVE graphics mode set on the class.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        // PNG is lossless, so the quality 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}
