/*
 * Starts BackendStandIn once for the class and points the app's Supabase URLs at it. The rule then
 * launches the real MainActivity under Robolectric with native graphics. The test prints every
 * text in the semantics tree of the first screen and saves a PNG render of the window. Setup is in
 * @BeforeClass, so the URLs are set before the rule launches the activity.
 */
package br.com.teltaro.campo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import br.com.teltaro.campo.data.Supabase
import br.com.teltaro.campo.stubs.BackendStandIn
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README). Starts the backend stand-in, launches the real
 * MainActivity under Robolectric pointed at it, prints the texts of the first screen and saves a
 * PNG of it (-Dpng=..., default target/tela-inicial.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Iniciar {
    /**
     * This rule launches MainActivity by itself before the test body runs, after the class-level
     * setup.
     */
    @get:Rule val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        regra.waitForIdle()
        // The tree is walked level by level from each root: each level is the children of the one
        // before, and the walk stops when a level has no nodes.
        regra.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { raiz ->
            generateSequence(listOf(raiz)) { nivel -> nivel.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println(it.text) }
        }
        val tela = regra.activity.window.decorView
        // The bitmap is the size of the decor view, and the view draws itself into it through a
        // Canvas. NATIVE graphics mode makes that drawing produce real pixels.
        val imagem = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        tela.draw(Canvas(imagem))
        val png = File(System.getProperty("png") ?: "target/tela-inicial.png")
        // A quality of 100 has no effect on lossless PNG output.
        png.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${png.absolutePath}")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun subirBackend() {
            // The port comes from the porta system property. Without it the call passes 0.
            val base = BackendStandIn.iniciar(System.getProperty("porta")?.toInt() ?: 0)
            Supabase.URL = base
            Supabase.API_CERT = base
            println("Backend stand-in: $base")
        }
    }
}
