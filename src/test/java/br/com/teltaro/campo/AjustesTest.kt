/*
 * Robolectric UI tests for each entry of the Ajustes menu, driven through the real app against
 * BackendStandIn. Each test seeds rows with semear or BackendStandIn helpers, signs in and opens
 * one menu entry with abrirAjustes, acts on the screen and then checks both the visible texts and
 * the stored rows read back with linha. The helpers wait up to 10 s for texts or enabled buttons
 * because loading and saving are asynchronous. Rows are compared as strings through the s
 * extension.
 */
package br.com.teltaro.campo

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import br.com.teltaro.campo.data.Supabase
import br.com.teltaro.campo.stubs.BackendStandIn
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The settings screens, each reached from the top bar's "Ajustes" action. */
class AjustesTest : AppTeste() {
    /**
     * These are the entries only a manager should see. The menu test checks them as present for
     * GESTOR and absent for the technician.
     */
    private val gestao = listOf("Empresa", "Responsável técnico", "Licenças", "Produtos", "Equipe", "Assinatura")

    /** Signs in, opens Ajustes from the top bar and then the menu entry [item]. */
    private fun abrirAjustes(item: String? = null, email: String = GESTOR) {
        entrarComo(email)
        // After the sign-in click the top bar appears only once the session is set up, so the test
        // waits for the "Ajustes" description before clicking it.
        regra.waitUntil(10_000) { regra.onAllNodesWithContentDescription("Ajustes").fetchSemanticsNodes().isNotEmpty() }
        regra.onNodeWithContentDescription("Ajustes").performClick()
        // "Sair" is in the menu for every role, so it marks that the menu has opened whatever the
        // signed-in role is.
        esperar("Sair")
        if (item != null) rolarETocar(item)
    }

    private fun rolarETocar(texto: String) {
        esperar(texto)
        // The item is scrolled into view before the click, since entries further down the menu may
        // be off screen.
        regra.onNodeWithText(texto).performScrollTo().performClick()
    }

    /** Waits until the form has loaded: its Salvar is enabled only then. */
    private fun esperarSalvar() = regra.waitUntil(10_000) {
        // Matching text and enabled together skips a Salvar that is drawn but still disabled while
        // the form loads.
        regra.onAllNodes(hasText("Salvar") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /** The next activity the app started with [acao] (checkout link, share sheet). */
    private fun aberta(acao: String): Intent {
        var i: Intent? = null
        regra.waitUntil(10_000) {
            // Each read of nextStartedActivity takes that activity off Robolectric's queue, so
            // activities with another action are dropped while waiting.
            i = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            i?.action == acao
        }
        // The result can only be null if waitUntil timed out, and that throws before this line.
        return i!!
    }

    /**
     * The value comes back null for a missing key, a JsonNull or a non-primitive value such as an
     * array. Every value stored by semear is read back as plain text.
     */
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    /**
     * single() fails the test if no row matches or if more than one does, so the match value must
     * be unique in the table.
     */
    private fun linha(tabela: String, campo: String, valor: String) = BackendStandIn.linhas(tabela).single { it.s(campo) == valor }
    /**
     * company_id comes first in the map, so a company_id passed by the caller replaces it. null
     * becomes JsonNull, a List becomes a JSON array (its items must be Strings), and anything else
     * is stored as its toString text.
     */
    private fun semear(tabela: String, vararg campos: Pair<String, Any?>) = BackendStandIn.inserir(tabela, JsonObject(
        mapOf("company_id" to JsonPrimitive(empresa)) + campos.associate { (k, v) ->
            k to when (v) { null -> JsonNull; is List<*> -> JsonArray(v.map { JsonPrimitive(it as String) }); else -> JsonPrimitive(v.toString()) }
        }))

    @Test
    fun oMenuMostraAoGestorTudoEAoTecnicoSoFeedbackESair() {
        BackendStandIn.adicionarMembro(empresa, TECNICO, SENHA, "tecnico")
        abrirAjustes()
        (gestao + "Feedback").forEach { regra.onNodeWithText(it).performScrollTo() }
        rolarETocar("Sair")
        esperar("Esqueci minha senha")
        // The login screen showing after "Sair" proves the logout. The activity is then closed so
        // abrirAjustes can launch a new one and sign in as the technician.
        cenario!!.close()
        // Here the technician's menu must show only Feedback and Sair.
        abrirAjustes(email = TECNICO)
        regra.onNodeWithText("Feedback").assertExists()
        regra.onNodeWithText("Sair").assertExists()
        gestao.forEach { regra.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun empresaCarregaPedeONomeESalvaOsQuatroCampos() {
        abrirAjustes("Empresa")
        esperar("Dedetiza Sul")
        // Clearing the loaded name and saving checks the required-name rule before any valid data
        // is typed.
        campo("Nome da empresa").performTextClearance()
        rolarETocar("Salvar")
        esperar("⚠ Informe o nome da empresa.")
        campo("Nome da empresa").performTextInput("Dedetiza Sul Ltda")
        // performTextInput appends. The next three fields are typed from empty, so each stored
        // value is exactly the typed text.
        campo("CNPJ").performTextInput("12345678000199")
        campo("Telefone do CIT").performTextInput("08007226001")
        campo("Registro no conselho").performTextInput("CRQ-PJ 77")
        rolarETocar("Salvar")
        esperar("Salvo ✓")
        val e = linha("teltaro_companies", "id", empresa)
        assertEquals(listOf("Dedetiza Sul Ltda", "12345678000199", "08007226001", "CRQ-PJ 77"),
            listOf("nome", "cnpj", "cit_fone", "registro_pj_conselho").map { e.s(it) })
    }

    @Test
    fun rtGravaSoOsCamposDoResponsavel() {
        abrirAjustes("Responsável técnico")
        esperarSalvar()
        campo("Nome do responsável técnico").performTextInput("Ana Souza")
        campo("Conselho (ex.: CRQ, CREA, CRBio)").performTextInput("CRBio")
        campo("Número do registro").performTextInput("12345/04-D")
        rolarETocar("Salvar")
        esperar("Salvo ✓")
        val e = linha("teltaro_companies", "id", empresa)
        // The company name keeps its seeded "Dedetiza Sul", which shows the Responsável técnico
        // form writes only the rt_ columns.
        assertEquals(listOf("Ana Souza", "CRBio", "12345/04-D", "Dedetiza Sul"),
            listOf("rt_nome", "rt_conselho", "rt_registro", "nome").map { e.s(it) })
    }

    @Test
    fun licencasListaCriaEEdita() {
        semear("teltaro_licenses", "tipo" to "sanitaria", "numero" to "SAN-1", "orgao" to "Vigilância Sanitária", "valid_until" to "2030-01-01")
        // This license has an empty orgao, so its line must show only "vale até 30/06/2031", with
        // no issuer and no separator.
        semear("teltaro_licenses", "tipo" to "ambiental", "numero" to "AMB-2", "orgao" to "", "valid_until" to "2031-06-30")
        abrirAjustes("Licenças")
        esperar("Sanitária nº SAN-1")
        // The stored date 2030-01-01 must be shown as 01/01/2030.
        regra.onNodeWithText("Vigilância Sanitária · vale até 01/01/2030").assertExists()
        regra.onNodeWithText("Ambiental nº AMB-2").assertExists()
        regra.onNodeWithText("vale até 30/06/2031").assertExists()

        rolarETocar("Nova licença")
        rolarETocar("Ambiental")
        campo("Número").performTextInput("AMB-3")
        campo("Órgão emissor").performTextInput("Ibama")
        campo("Validade (AAAA-MM-DD)").performTextInput("2032-02-01")
        rolarETocar("Salvar")
        esperar("Ambiental nº AMB-3")

        // Opening a seeded license and saving must update that row. The count of 3 below (two
        // seeded and one created) shows that no copy was inserted.
        rolarETocar("Sanitária nº SAN-1")
        esperar("Vigilância Sanitária")
        campo("Número").performTextReplacement("SAN-9")
        campo("Validade (AAAA-MM-DD)").performTextReplacement("2030-12-31")
        rolarETocar("Salvar")
        esperar("Sanitária nº SAN-9")
        assertEquals(3, BackendStandIn.linhas("teltaro_licenses").size)
        // The edited row keeps its type and issuer, and only the number and the validity change.
        assertEquals(listOf("sanitaria", "Vigilância Sanitária", "2030-12-31"), linha("teltaro_licenses", "numero", "SAN-9").let { l -> listOf("tipo", "orgao", "valid_until").map { l.s(it) } })
        assertEquals(listOf("ambiental", "Ibama", "2032-02-01", empresa), linha("teltaro_licenses", "numero", "AMB-3").let { l -> listOf("tipo", "orgao", "valid_until", "company_id").map { l.s(it) } })
    }

    @Test
    fun produtosListaCriaComPragasEEdita() {
        semear("teltaro_products", "nome" to "Gel Barata", "grupo_quimico" to "Fipronil", "reg_anvisa" to "3.1234", "pragas_alvo" to listOf("baratas"))
        semear("teltaro_products", "nome" to "Raticida X", "grupo_quimico" to "Cumarínico", "pragas_alvo" to listOf("roedores"))
        abrirAjustes("Produtos")
        esperar("Gel Barata")
        regra.onNodeWithText("Fipronil · Anvisa 3.1234 · baratas").assertExists()
        regra.onNodeWithText("Cumarínico · roedores").assertExists()

        rolarETocar("Novo produto")
        campo("Nome do produto").performTextInput("Isca Formiga")
        // Tapping the pest chips in order must store the pests in that order, so the list reads
        // "formigas, cupins".
        rolarETocar("formigas")
        rolarETocar("cupins")
        rolarETocar("Salvar")
        esperar("formigas, cupins")

        rolarETocar("Gel Barata")
        esperar("Fipronil")
        // On the seeded product, tapping "baratas" turns it off and tapping "pulgas" turns it on,
        // so only pulgas should remain.
        rolarETocar("baratas")
        rolarETocar("pulgas")
        rolarETocar("Salvar")
        esperar("Fipronil · Anvisa 3.1234 · pulgas")
        // This reads the stored pragas_alvo JSON array of the product row with that name as a list
        // of strings.
        fun pragas(nome: String) = linha("teltaro_products", "nome", nome)["pragas_alvo"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertEquals(listOf("formigas", "cupins"), pragas("Isca Formiga"))
        assertEquals(listOf("pulgas"), pragas("Gel Barata"))
    }

    @Test
    fun equipeMostraMembrosEConvitesRevogaCompartilhaEConvida() {
        BackendStandIn.adicionarMembro(empresa, TECNICO, SENHA, "tecnico")
        // Both invites expire at the same instant, so their cards show the same date. aceito_em
        // and revogado_em are stored as JsonNull, which makes both invites pending.
        val convite = { nome: String -> semear("teltaro_invites", "nome" to nome, "role" to "tecnico", "token" to "tok-$nome",
            "expira_em" to "2030-01-10T00:00:00Z", "aceito_em" to null, "revogado_em" to null) }
        convite("Joana")
        convite("Marcos")
        abrirAjustes("Equipe")
        esperar("Marcos")
        listOf("$GESTOR (você)", TECNICO, "Convites pendentes", "Joana").forEach { regra.onNodeWithText(it).assertExists() }
        // The expiry 2030-01-10T00:00:00Z is shown as 10/01/2030 on each of the two invite cards.
        regra.onAllNodesWithText("Convite vale até 10/01/2030").fetchSemanticsNodes().let { assertEquals(2, it.size) }

        regra.onAllNodesWithText("Revogar")[0].performScrollTo().performClick()   // the newest first: Marcos
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Marcos").fetchSemanticsNodes().isEmpty() }
        // Revoking sets a timestamp on that invite row only. Joana's revogado_em must stay null.
        assertNotNull(linha("teltaro_invites", "nome", "Marcos").s("revogado_em"))
        assertNull(linha("teltaro_invites", "nome", "Joana").s("revogado_em"))

        rolarETocar("Compartilhar")
        // The share action starts a chooser, and the actual send intent with the message travels
        // inside its EXTRA_INTENT.
        val envio = aberta(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val texto = envio.getStringExtra(Intent.EXTRA_TEXT)!!
        // Marcos is now revoked, so the share must carry the company name and end with Joana's
        // token path.
        assertTrue(texto, "Dedetiza Sul" in texto && texto.endsWith("/convite/tok-Joana"))

        rolarETocar("Convidar técnico")
        campo("Nome de quem você vai convidar").performTextInput("Ana")
        rolarETocar("Criar convite")
        esperar("Convite criado para Ana")
        val token = linha("teltaro_invites", "nome", "Ana").s("token")
        // The token is read from the stored row, so the link shown on screen must contain the same
        // token the backend saved.
        esperar("/convite/$token", parte = true)
        // The expected validity is today in UTC plus 7 days, formatted dd/MM/yyyy.
        esperar("Vale até " + LocalDate.now(ZoneOffset.UTC).plusDays(7).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
        rolarETocar("Concluir")
        esperar("Ana")
    }

    @Test
    fun assinaturaMostraOTesteEAbreOPagamentoSemMudarOPlano() {
        abrirAjustes("Assinatura")
        esperar("Seu plano: Teste grátis")
        regra.onNodeWithText("14 dias restantes").assertExists()
        regra.onNodeWithText("Emissão de certificados liberada").assertExists()
        rolarETocar("Assinar Equipe")
        val pagamento = aberta(Intent.ACTION_VIEW).dataString
        // The payment URL is built from API_CERT, which points at the test backend, with the
        // company id and the equipe plan as query parameters.
        assertEquals("${Supabase.API_CERT}/pagamento?company_id=$empresa&plano=equipe", pagamento)
        // Opening the payment page must not change the plan: the company's effective plan is still
        // "trial".
        assertEquals("trial", runBlocking { Supabase.planoEfetivo(empresa) }!!.plano)
    }

    @Test
    fun feedbackMostraAAjudaDoTipoEnviaEAvisaAFalha() {
        abrirAjustes("Feedback")
        esperar("Algo não funcionou como deveria", parte = true)
        rolarETocar("Sugestão")
        esperar("Uma ideia para o app ajudar mais no seu dia a dia.")
        campo("Mensagem").performTextInput("Exportar a agenda")
        rolarETocar("Enviar")
        esperar("Recebemos sua mensagem. Obrigado!")
        // single() also checks that exactly one feedback was stored by the first send.
        val f = BackendStandIn.feedbacks().single()
        assertEquals(listOf("sugestao", "Exportar a agenda", "app", GESTOR, empresa),
            listOf("tipo", "mensagem", "origem", "email", "company_id").map { f.s(it) })

        // With the backend stopped, the second send fails and must show the connection warning
        // instead of the thank-you text.
        BackendStandIn.parar()
        campo("Mensagem").performTextInput("De novo")
        rolarETocar("Enviar")
        esperar("⚠ Não foi enviado — confira a conexão e tente de novo.")
    }

    private companion object {
        const val TECNICO = "tec@teltaro.test"
    }
}
