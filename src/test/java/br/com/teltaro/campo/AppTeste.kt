/*
 * Base class for the app's Robolectric UI tests. Before each test it starts BackendStandIn, points
 * the app's Supabase URLs at it, clears the stored session and creates a company owned by GESTOR.
 * Tests then launch MainActivity themselves through abrirApp or entrarComo and find nodes with
 * esperar and campo. After each test the activity is closed and the backend stopped, so no state
 * carries over between tests.
 */
package br.com.teltaro.campo

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import br.com.teltaro.campo.data.SessaoStore
import br.com.teltaro.campo.data.Supabase
import br.com.teltaro.campo.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The real MainActivity under Robolectric, against the backend stand-in of stubs/: each test seeds
 * the stand-in, then opens the app with [abrirApp] or signs in with [entrarComo].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTeste {
    /**
     * An empty compose rule launches no activity. The activity comes only from abrirApp, after the
     * backend and session have been prepared.
     */
    @get:Rule val regra = createEmptyComposeRule()
    protected lateinit var empresa: String
    protected var cenario: ActivityScenario<MainActivity>? = null

    @Before
    fun subirBackend() {
        val base = BackendStandIn.iniciar()
        // Both URLs point at the same local backend, so API calls and the API_CERT links built in
        // tests share one host.
        Supabase.URL = base
        Supabase.API_CERT = base
        val contexto = ApplicationProvider.getApplicationContext<Context>()
        // Clearing the saved session makes every test start at the login screen, even when an
        // earlier test in the same JVM signed in.
        runBlocking { SessaoStore.limpar(contexto) }
        // Robolectric does not run the manifest's androidx.startup provider, which
        // on a device initializes WorkManager; the first test of the JVM initializes it here.
        runCatching { WorkManager.initialize(contexto, Configuration.Builder().build()) }
        // Every test gets a fresh company with the name "Dedetiza Sul", which the settings tests
        // expect to see loaded.
        empresa = BackendStandIn.criarEmpresa(GESTOR, SENHA, "Dedetiza Sul")
    }

    @After
    fun descer() {
        // The activity is closed before the backend stops, so the app is no longer running against
        // a server that has gone away.
        cenario?.close()
        BackendStandIn.parar()
    }

    protected fun abrirApp() {
        cenario = ActivityScenario.launch(MainActivity::class.java)
    }

    protected fun entrarComo(email: String = GESTOR, senha: String = SENHA) {
        abrirApp()
        // "Esqueci minha senha" shows only on the login screen, so the typing waits until that
        // screen is drawn.
        esperar("Esqueci minha senha")
        campo("E-mail").performTextInput(email)
        campo("Senha").performTextInput(senha)
        // The click does not wait for the sign-in result. Callers then wait for a text on the
        // screen that follows.
        regra.onNodeWithText("Entrar").performClick()
    }

    /** Waits until [texto] shows (a part of a text when [parte]). */
    protected fun esperar(texto: String, parte: Boolean = false) {
        // With parte, the text is matched as a substring. The wait fails after 10 s if no node
        // shows the text.
        regra.waitUntil(10_000) { regra.onAllNodesWithText(texto, substring = parte).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The text field labelled [rotulo]. */
    protected fun campo(rotulo: String) = regra.onNode(hasSetTextAction() and hasText(rotulo))

    protected fun tocar(texto: String) {
        esperar(texto)
        regra.onNodeWithText(texto).performClick()
    }

    companion object {
        const val GESTOR = "dona@teltaro.test"
        const val SENHA = "senha-forte"
    }
}
