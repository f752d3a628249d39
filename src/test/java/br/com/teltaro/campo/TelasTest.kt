package br.com.teltaro.campo

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import br.com.teltaro.campo.data.Supabase
import br.com.teltaro.campo.stubs.BackendStandIn
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Manager and technician screens, through MainActivity against the stand-in. */
class TelasTest : AppTeste() {
    @Test
    fun hojeMostraOsLembretesDe30DiasComOsClientes() {
        // Ana has a phone and Bia has none, so only Ana's row should offer WhatsApp. Of the three
        // reminders, only the ones due in 5 and 9 days fall inside the 30-day window; the one due
        // in 45 days does not.
        val ana = cliente("Ana", "51999990000")
        val bia = cliente("Bia")
        lembrete(ana, "renovacao", 5)
        lembrete(bia, "retorno", 9)
        lembrete(bia, "renovacao", 45)
        entrarComo()
        // This tap closes the welcome message, which the next test waits on to vanish, so the
        // reminder list beneath it can be reached.
        rolarETocar("Explorar antes")
        rolarAte("Ana")
        // hasAnySibling ties the name to its label, so the assertion checks that they sit in the
        // same row and not merely somewhere on screen.
        regra.onNode(hasText("Ana") and hasAnySibling(hasText("Renovação · vence ${dia(5)}"))).assertExists()
        regra.onNode(hasText("Ana") and hasAnySibling(hasText("WhatsApp"))).assertExists()
        rolarAte("Bia")
        regra.onNode(hasText("Bia") and hasAnySibling(hasText("Retorno · vence ${dia(9)}"))).assertExists()
        regra.onNode(hasText("Bia") and hasAnySibling(hasText("WhatsApp"))).assertDoesNotExist()
        rolarAte("avisos em 30 dias")
        // The count is 2: the reminders at 5 and 9 days, with the 45-day one left out. Of those
        // two only Ana's is a renovação, which gives 1 renewal to close.
        regra.onNode(hasText("2") and hasAnySibling(hasText("avisos em 30 dias"))).assertExists()
        regra.onNode(hasText("1") and hasAnySibling(hasText("renovações a fechar"))).assertExists()
    }

    @Test
    fun hojeBoasVindasSoUmaVezEOGuiaDispensaEAbreOAjuste() {
        entrarComo()
        rolarETocar("Explorar antes")
        sumir("Bem-vindo ao TeltaRo!")
        regra.onAllNodesWithContentDescription("Dispensar por agora")[0].performScrollTo().performClick()
        sumir("Confirme o telefone do CIT")
        regra.waitUntil(10_000) {
            val e = runBlocking { Supabase.onboardingEstado() }!!
            e.welcome_visto && e.opcionais.first { it.codigo == "cit_fone" }.dispensado
        }
        cenario!!.close()
        abrirApp()
        esperar("Configure sua empresa")
        assertEquals(0, regra.onAllNodesWithText("Bem-vindo ao TeltaRo!").fetchSemanticsNodes().size)
        assertEquals(0, regra.onAllNodesWithText("Confirme o telefone do CIT").fetchSemanticsNodes().size)
        rolarETocar("Cadastre o responsável técnico")
        esperar("Responsável técnico")
    }

    @Test
    fun osMarcaExecutadaEAbreExecucaoECertificadoEmitido() {
        // Only Ana's OS is open, so exactly one Marcar como executada button exists. Once it is
        // pressed, both rows show the certificate link, hence the wait for two.
        os(cliente("Ana"), 1, "aberta")
        os(cliente("Bia"), 2, "executada")
        entrarComo()
        aba("OS")
        esperar("Bia")
        rolarETocar("Marcar como executada")
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Ver certificado (PDF)").fetchSemanticsNodes().size == 2 }
        assertEquals(listOf("executada", "executada"), BackendStandIn.linhas("teltaro_service_orders").map { it.str("status") })
        rolarETocar("Ana")
        esperar("Execução em construção")
        tocar("Abrir certificado")
        tocar("Emitir certificado")
        esperar("Certificado emitido")
        regra.onNodeWithText("Link de verificação").assertExists()
        repeat(2) { cenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        esperar("Ana")
        // hasAnyAncestor picks the certificate button inside Ana's card, since Bia's card has one
        // too.
        regra.onNode(hasText("Ver certificado (PDF)") and hasAnyAncestor(hasText("Ana"))).performScrollTo().performClick()
        val pdf = BackendStandIn.linhas("teltaro_service_orders").first { it.str("numero_seq") == "1" }.str("pdf_url")
        assertEquals(pdf, shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.dataString)
    }

    @Test
    fun certificadoRecusadoPeloPlanoMostraOMotivoELevaAosAjustes() {
        os(cliente("Ana"), 51, "executada")
        BackendStandIn.expirarTeste(empresa)
        entrarComo()
        aba("OS")
        rolarETocar("Ana")
        tocar("Abrir certificado")
        // The number 51 is shown padded to four digits, as #0051.
        esperar("O certificado da OS #0051 sai", parte = true)
        tocar("Emitir certificado")
        esperar("Seu período de teste acabou", parte = true)
        tocar("Ver planos e assinatura")
        esperar("Sair")
    }

    @Test
    fun novaOsPedeOClienteCriaUmNaHoraEMostraONumero() {
        entrarComo()
        aba("OS")
        // The company starts with no OS, so the first one created is number 1: teltaro_next_os_seq
        // computes max(0, 0) + 1.
        esperar("Nenhuma OS ainda")
        tocar("Nova OS")
        rolarETocar("Criar OS")
        esperar("⚠ Escolha o cliente.")
        tocar("+ Novo cliente")
        campo("Nome").performTextInput("Carla")
        tocar("Criar")
        sumir("Novo cliente")
        rolarETocar("cupins")
        campo("Valor (R$)").performTextInput("120,50")
        rolarETocar("Criar OS")
        esperar("OS #0001 criada!")
        rolarETocar("Voltar para a agenda")
        // The agenda line shows today's day and month and the value typed as 120,50 formatted back
        // as R$ 120,50.
        esperar("${dia(0)} · R$ 120,50")
    }

    @Test
    fun orcamentosListaClienteValorValidadeEStatus() {
        orcamento(cliente("Ana", "51999990000"), listOf("baratas", "cupins"), 300.0, 10, "Gel e iscas")
        orcamento(cliente("Bia"), listOf("roedores"), 80.0, -1, null)
        entrarComo()
        aba("Orçamentos")
        esperar("Bia")
        regra.onNode(hasText("Ana") and hasAnySibling(hasText("baratas, cupins"))).assertExists()
        regra.onNodeWithText("Gel e iscas").assertExists()
        regra.onNodeWithText("R$ 300,00").assertExists()
        regra.onNodeWithText("vale até ${dia(10)}").assertExists()
        regra.onNodeWithText("enviado").assertExists()
        regra.onNodeWithText("vencido").assertExists()
        assertEquals(1, regra.onAllNodesWithText("WhatsApp").fetchSemanticsNodes().size)
    }

    @Test
    fun novoOrcamentoAvisaDitadoNaoConfiguradoECria() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        cliente("Ana")
        entrarComo()
        aba("Orçamentos")
        fab("Novo orçamento")
        rolarETocar("Ana")
        rolarETocar("baratas")
        campo("Valor (R$)").performTextInput("99")
        regra.onNodeWithContentDescription("Ditar por voz").performScrollTo().performClick()
        regra.onNodeWithContentDescription("Parar gravação").performClick()
        esperar("O ditado por voz ainda não está configurado. Digite a descrição.")
        campo("Descrição").performTextInput("Gel nas frestas")
        rolarETocar("Criar orçamento")
        esperar("R$ 99,00")
        regra.onNode(hasText("Ana") and hasAnySibling(hasText("baratas"))).assertExists()
        regra.onNodeWithText("Gel nas frestas").assertExists()
        voltar()
        esperar("Configure sua empresa")
    }

    @Test
    fun financeiroSomaAsExecutadasNaoPagas() {
        val ana = cliente("Ana")
        val bia = cliente("Bia")
        // Expected total: OS 1 (100.0) plus OS 2 (50.5) gives R$ 150,50. OS 3 is executed but paid
        // and OS 4 is still open, so neither counts, and the label reads 2 OS.
        os(ana, 1, "executada", valor = 100.0)
        os(bia, 2, "executada", valor = 50.5)
        os(bia, 3, "executada", valor = 70.0, pago = true)
        os(ana, 4, "aberta", valor = 30.0)
        entrarComo()
        aba("Financeiro")
        esperar("R$ 150,50")
        regra.onNodeWithText("a receber (2 OS)").assertExists()
        regra.onNode(hasText("Ana") and hasAnySibling(hasText("OS #0001"))).assertExists()
        rolarAte("OS #0002")
        regra.onNode(hasText("Bia") and hasAnySibling(hasText("OS #0002"))).assertExists()
        regra.onNodeWithText("R$ 50,50").assertExists()
    }

    @Test
    fun clientesListaCriaEEditaPeloFormulario() {
        cliente("Ana", "51999990000")
        cliente("Bia")
        entrarComo()
        aba("Clientes")
        esperar("Bia")
        regra.onNodeWithText("Rua Ana · 51999990000").assertExists()
        fab("Novo cliente")
        rolarETocar("Cadastrar cliente")
        esperar("⚠ Informe o nome do cliente.")
        campo("Nome").performTextInput("Carla")
        rolarETocar("Cadastrar cliente")
        sumir("Cadastrar cliente")
        esperar("Carla")
        rolarETocar("Ana")
        esperar("Rua Ana")
        campo("Nome").performTextReplacement("Ana Souza")
        rolarETocar("Comercial")
        rolarETocar("Salvar")
        sumir("Salvar")
        esperar("Ana Souza")
        val ana = BackendStandIn.linhas("teltaro_clients").first { it.str("nome") == "Ana Souza" }
        assertEquals("comercial", ana.str("tipo"))
        voltar()
        esperar("Configure sua empresa")
    }

    @Test
    fun tecnicoVeAAgendaDeHojeEASalvaSemSinal() {
        BackendStandIn.adicionarMembro(empresa, "tec@teltaro.test", "senha-tecnico", "tecnico")
        val ana = cliente("Ana")
        val bia = cliente("Bia")
        os(ana, 1, "aberta")
        os(bia, 2, "executada")
        // OS 3 is dated tomorrow, so today's agenda must list OS 1 and 2 only.
        os(bia, 3, "aberta", data = LocalDate.now().plusDays(1).toString())
        entrarComo("tec@teltaro.test", "senha-tecnico")
        esperar("OS #0002 · Bia")
        assertEquals(0, regra.onAllNodesWithText("OS #0003 · Bia").fetchSemanticsNodes().size)
        rolarETocar("OS #0001 · Ana")
        esperar("Execução em construção")
        tocar("Voltar")
        esperar("OS #0001 · Ana")
        // Stops the server. The queue screen still reports nothing pending, and the agenda falls
        // back to the copy saved while online, which still holds both of today's OS.
        BackendStandIn.parar()
        aba("Fila")
        esperar("Tudo sincronizado")
        aba("Agenda")
        esperar("Sem sinal — mostrando a última agenda salva.")
        regra.onNodeWithText("OS #0001 · Ana").assertExists()
        regra.onNodeWithText("OS #0002 · Bia").assertExists()
    }

    // ---- apoio ----

    private fun aba(nome: String) {
        // Waits until the tab with this content description is composed.
        // onNodeWithContentDescription then requires exactly one match.
        regra.waitUntil(10_000) { regra.onAllNodesWithContentDescription(nome).fetchSemanticsNodes().isNotEmpty() }
        regra.onNodeWithContentDescription(nome).performClick()
    }

    /** The FAB's label is cleared from the merged tree: it is found in the unmerged one. */
    private fun fab(texto: String) {
        regra.waitUntil(10_000) { regra.onAllNodesWithText(texto, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        regra.onNodeWithText(texto, useUnmergedTree = true).performClick()
    }

    /** The system back: from a list a form returned to, it leaves the list for the first tab. */
    private fun voltar() = cenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun sumir(texto: String) =
        regra.waitUntil(10_000) { regra.onAllNodesWithText(texto).fetchSemanticsNodes().isEmpty() }

    /**
     * performScrollToNode throws while there is no single scrollable list or the item is not in it
     * yet. runCatching turns that into false, so the wait retries for up to 10 s.
     */
    private fun rolarAte(texto: String) = regra.waitUntil(10_000) {
        runCatching { regra.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(texto)) }.isSuccess
    }

    /**
     * Waits for the text, scrolls it into view, then clicks. onNodeWithText needs exactly one
     * match, so a text shown on several nodes fails here.
     */
    private fun rolarETocar(texto: String) {
        esperar(texto)
        regra.onNodeWithText(texto).performScrollTo().performClick()
    }

    private fun dia(dias: Long) = LocalDate.now().plusDays(dias).format(DateTimeFormatter.ofPattern("dd/MM"))

    /**
     * Returns null for a missing key or a non-primitive value. A JSON null is a JsonPrimitive, so
     * for it this returns the text null.
     */
    private fun JsonObject.str(k: String) = (get(k) as? JsonPrimitive)?.content

    private fun cliente(nome: String, fone: String = "") = BackendStandIn.inserir("teltaro_clients", buildJsonObject {
        put("company_id", empresa); put("nome", nome); put("tipo", "residencial"); put("whatsapp", fone)
        put("endereco", "Rua $nome"); put("retem_impostos", false); put("freq_renovacao_dias", JsonNull)
    }).str("id")!!

    /**
     * A null valor is written as JSON null. paid_at is added only when pago, so unpaid orders lack
     * the key. data defaults to today in ISO form.
     */
    private fun os(cliente: String, n: Int, status: String, valor: Double? = null, pago: Boolean = false, data: String = LocalDate.now().toString()) =
        BackendStandIn.inserir("teltaro_service_orders", buildJsonObject {
            put("company_id", empresa); put("client_id", cliente); put("numero_seq", n); put("date", data); put("status", status)
            put("valor", valor); if (pago) put("paid_at", LocalDate.now().toString())
        })

    private fun lembrete(cliente: String, tipo: String, dias: Long) = BackendStandIn.inserir("teltaro_reminders", buildJsonObject {
        put("company_id", empresa); put("client_id", cliente); put("tipo", tipo); put("status", "pendente")
        put("due_date", LocalDate.now().plusDays(dias).toString()); put("wa_message", "Olá!")
    })

    private fun orcamento(cliente: String, pragas: List<String>, valor: Double, dias: Long, descricao: String?) =
        BackendStandIn.inserir("teltaro_quotes", buildJsonObject {
            put("company_id", empresa); put("client_id", cliente); put("pragas", JsonArray(pragas.map { JsonPrimitive(it) }))
            put("valor", valor); put("validade", LocalDate.now().plusDays(dias).toString()); put("descricao", descricao)
        })
}
