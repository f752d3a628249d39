/*
 * End-to-end tests of the app's entry flows against BackendStandIn: signing in as manager or
 * technician, a wrong password, creating an account, asking for a password reset, logging out and
 * keeping the session across activity recreation. The last test skips the UI: it signs in through
 * Supabase, saves the session, runs ResumoDiarioWorker through WorkManager and checks the single
 * notification it posts.
 */
package br.com.teltaro.campo

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import br.com.teltaro.campo.data.SessaoStore
import br.com.teltaro.campo.data.Supabase
import br.com.teltaro.campo.notif.Notificacoes
import br.com.teltaro.campo.notif.ResumoDiarioWorker
import br.com.teltaro.campo.stubs.BackendStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Start, login, session, tabs, logout and the daily summary. */
class RaizTest : AppTeste() {
    @Test
    fun gestorEntraVeAsAbasDeGestorESaiPelosAjustes() {
        entrarComo()
        esperar("Hoje")
        regra.onNodeWithContentDescription("Financeiro").assertExists()
        // The manager's first tab is "Hoje". Coming back to it from Ajustes must show its own
        // "Configure sua empresa" content.
        ajustesEVoltarPelaAba("Hoje", "Configure sua empresa")
        regra.onNodeWithContentDescription("Ajustes").performClick()
        regra.onNodeWithText("Sair").performScrollTo().performClick()
        esperar("Esqueci minha senha")
        // After logout, recreating the activity must still show the login screen, so no session
        // survived the "Sair".
        cenario!!.recreate()
        esperar("Esqueci minha senha")
    }

    /** The gear opens Ajustes; the first tab then shows its own screen again, not Ajustes. */
    private fun ajustesEVoltarPelaAba(aba: String, textoDaAba: String) {
        regra.onNodeWithContentDescription("Ajustes").performClick()
        esperar("Sair")
        regra.onNodeWithContentDescription(aba).performClick()
        esperar(textoDaAba)
    }

    @Test
    fun senhaErradaMostraAMensagem() {
        entrarComo(senha = "errada")
        esperar("E-mail ou senha incorretos.")
    }

    @Test
    fun tecnicoVeAgendaEFilaEASessaoVoltaAoRecriar() {
        BackendStandIn.adicionarMembro(empresa, "tec@teltaro.test", "senha-tecnico", "tecnico")
        entrarComo("tec@teltaro.test", "senha-tecnico")
        esperar("Agenda")
        regra.onNodeWithContentDescription("Fila").assertExists()
        // The technician's first tab is "Agenda". With no orders seeded it shows its empty text
        // again after Ajustes.
        ajustesEVoltarPelaAba("Agenda", "Nenhuma OS para hoje")
        // Here the session is kept, so recreating the activity must land back on Agenda, not on
        // login.
        cenario!!.recreate()
        esperar("Agenda")
    }

    @Test
    fun criarContaPedeSenhaLongaEEntraNaHora() {
        abrirApp()
        tocar("Não tem conta? Começar grátis")
        campo("Nome da empresa").performTextInput("Pragas Norte")
        campo("E-mail").performTextInput("novo@teltaro.test")
        // Seven characters are rejected. Typing "8" appends to the field, making "12345678" with
        // eight characters, and that is accepted.
        campo("Crie uma senha").performTextInput("1234567")
        // The matcher needs a click action so it finds the button and not another node with the
        // same text.
        val criar = regra.onNode(hasClickAction() and hasText("Criar conta"))
        criar.performScrollTo().performClick()
        esperar("A senha precisa ter pelo menos 8 caracteres.")
        campo("Crie uma senha").performTextInput("8")
        criar.performScrollTo().performClick()
        // The new account lands straight on the manager's "Hoje" tab, without signing in again.
        esperar("Hoje")
    }

    @Test
    fun esqueciASenhaMostraOLinkEnviado() {
        abrirApp()
        tocar("Esqueci minha senha")
        campo("E-mail").performTextInput(GESTOR)
        tocar("Enviar link de redefinição")
        esperar("Enviamos um link para $GESTOR", parte = true)
    }

    @Test
    fun oResumoDiarioAvisaOGestorDosLembretes() = runBlocking {
        val contexto = ApplicationProvider.getApplicationContext<Context>()
        // A pending reminder due today (local date) gives the worker something to report for the
        // company.
        BackendStandIn.inserir("teltaro_reminders", buildJsonObject {
            put("company_id", empresa)
            put("tipo", "renovacao")
            put("status", "pendente")
            put("due_date", LocalDate.now().toString())
        })
        val s = Supabase.entrar(GESTOR, SENHA)!!
        // The session saved here is what the worker reads as the signed-in user, together with the
        // role taken from the access token.
        SessaoStore.salvar(contexto, s.access_token, s.refresh_token, Supabase.papel(s.access_token))
        // The notification channels must exist before the worker posts, or the notification would
        // not be recorded.
        Notificacoes.criarCanais(contexto)
        val pedido = OneTimeWorkRequest.Builder(ResumoDiarioWorker::class.java).build()
        val wm = WorkManager.getInstance(contexto)
        // result.get() waits only until the request is enqueued, not until the worker finishes.
        wm.enqueue(pedido).result.get()
        // The loop polls up to 100 times, 100 ms apart (about 10 s in all), and runs the main
        // looper each time so work posted to it can proceed. Once the work has finished, the
        // remaining rounds do nothing.
        repeat(100) {
            if (wm.getWorkInfoById(pedido.id).get()?.state?.isFinished != true) {
                Thread.sleep(100)
                ShadowLooper.idleMainLooper()
            }
        }
        val avisos = shadowOf(contexto.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification must have been posted, titled "Radar de hoje".
        assertEquals(listOf("Radar de hoje"), avisos.map { it.extras.getString("android.title") })
    }
}
