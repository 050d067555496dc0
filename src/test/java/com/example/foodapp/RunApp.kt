/*
 * Builds on AppTest's setup, then starts a second RecipeApiStub on the chosen data file. It points
 * foodapp.api.url at that server, overriding startApi's value, so the app loads that file, while
 * AppTest's own server stays up unused until @After. The screen is drawn into a bitmap on the test
 * thread, and its texts are read from the unmerged semantics tree.
 */
package com.example.foodapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stubs.RecipeApiStub
import java.io.File

// Not a test: the README's start command (bash run.sh start [data.json]) runs it. MainActivity against the recipe
// API stand-in serving the data file -Dfoodapp.data, until the list shows; then the texts on the screen are
// printed and a screenshot is written to app/target/screen.png.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTest() {
    @Test
    fun start() {
        // A relative path is taken from the JVM's working folder.
        val dataApi = RecipeApiStub(File(System.getProperty("foodapp.data", "../stubs/recipes.json")))
        System.setProperty("foodapp.api.url", dataApi.url)
        val scenario = launch()
        waitForText("Recipes Results")
        lateinit var view: View
        // onActivity runs the block on the main thread and returns after it, so view is set before
        // the next line.
        scenario.onActivity { view = it.window.decorView }
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Coil loads an image once it is drawn: draw, let the loads end, draw again
        view.draw(Canvas(screen))
        val end = System.currentTimeMillis() + 2_000
        // The condition turns true only after two seconds, so waitFor keeps running the main
        // looper and Compose for that long.
        waitFor { compose.waitForIdle(); System.currentTimeMillis() > end }
        view.draw(Canvas(screen))
        // The target folder must already exist under the working folder, or the file cannot be
        // opened.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Texts on the screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        println("Screenshot: app/target/screen.png")
        dataApi.stop()
    }

    /**
     * Depth first: a node's own texts come before those of its children, in child order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
