/*
 * Runs the app's real Supabase client over HTTP against BackendStandIn. Before each test a fresh
 * server is started, both base URLs point at it, the stored session is cleared and one owner
 * account with its company is created. Calls that need a user come after entrar, which signs in
 * and stores the tokens through SessaoStore.
 */
package br.com.teltaro.campo.data

import br.com.teltaro.campo.stubs.BackendStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The real Supabase object against the backend stand-in of stubs/. */
class SupabaseTest {
    private var empresa = ""

    @Before
    fun subir() = runBlocking {
        // iniciar also wipes users, tokens and tables, so no test sees another test's data.
        val base = BackendStandIn.iniciar()
        Supabase.URL = base
        Supabase.API_CERT = base
        SessaoStore.limparSessao()
        empresa = BackendStandIn.criarEmpresa("dona@teltaro.test", "senha-forte", "Dedetiza Sul")
    }

    @After
    fun descer() = BackendStandIn.parar()

    private suspend fun entrar(email: String = "dona@teltaro.test", senha: String = "senha-forte") {
        val s = Supabase.entrar(email, senha)!!
        SessaoStore.persistirTokens(s.access_token, s.refresh_token)
    }

    private suspend fun criarCliente(nome: String) =
        Supabase.criarCliente(nome, "residencial", "5551999990000", "Rua A, 1", null, false, 90)!!

    // ---- auth ----

    @Test
    fun entrarDaSessaoEOPapelDeCadaUm() = runBlocking {
        BackendStandIn.adicionarMembro(empresa, "tec@teltaro.test", "senha-tecnico", "tecnico")
        assertEquals("owner", Supabase.papel(Supabase.entrar(" Dona@Teltaro.test ", "senha-forte")!!.access_token))
        assertEquals("tecnico", Supabase.papel(Supabase.entrar("tec@teltaro.test", "senha-tecnico")!!.access_token))
        assertNull(Supabase.entrar("dona@teltaro.test", "errada"))
    }

    @Test
    fun cadastrarNovaJaCadastradaESenhaFraca() = runBlocking {
        val nova = Supabase.cadastrar("novo@teltaro.test", "senha-boa-1", "Pragas Norte")
        assertTrue(nova is Supabase.ResultadoCadastro.Entrou)
        val token = (nova as Supabase.ResultadoCadastro.Entrou).sessao.access_token
        assertTrue(Supabase.bootstrapEmpresa(token, "Pragas Norte"))
        assertEquals("owner", Supabase.papel(token))

        assertEquals(Supabase.ResultadoCadastro.EmailJaCadastrado, Supabase.cadastrar("NOVO@teltaro.test", "outra-senha", "X"))
        val fraca = Supabase.cadastrar("fraca@teltaro.test", "1234", "Y")
        assertEquals("Senha muito fraca. Use pelo menos 8 caracteres.", (fraca as Supabase.ResultadoCadastro.Recusado).mensagem)
    }

    @Test
    fun em401RenovaUmaVezEDepoisDesisteELimpaASessao() = runBlocking {
        entrar()
        criarCliente("Padaria Central")
        val vencido = SessaoAtual.token!!
        // With only the access token revoked, clientes must refresh once, retry and return the
        // data under a new token.
        BackendStandIn.expirarToken(vencido)
        assertEquals(listOf("Padaria Central"), Supabase.clientes().map { it.nome })
        assertNotEquals(vencido, SessaoAtual.token)

        // Revoking both tokens makes the refresh fail too. The call then gives an empty list, the
        // session is cleared and the role reads tecnico.
        BackendStandIn.expirarToken(SessaoAtual.token!!)
        BackendStandIn.expirarToken(SessaoAtual.refreshToken!!)
        assertEquals(emptyList<Supabase.ClienteCompleto>(), Supabase.clientes())
        assertNull(SessaoAtual.token)
        assertNull(SessaoAtual.refreshToken)
        assertEquals("tecnico", SessaoAtual.papel)
    }

    // ---- PostgREST ----

    @Test
    fun osCriadaAbertaComValorEExecutadaEntraNoFinanceiro() = runBlocking {
        entrar()
        val cliente = criarCliente("Hotel Mar")
        // The first OS of a company is number 1, and it is created open and dated today.
        val numero = Supabase.criarOs(Supabase.companyId()!!, cliente.id, listOf("baratas"), 150.0, null)
        assertEquals(1, numero)
        val os = Supabase.osGeral().first.single()
        assertEquals(listOf("aberta", LocalDate.now().toString()), listOf(os.status, os.date))
        assertEquals(150.0, os.valor)
        assertEquals(os.id, Supabase.osDoDia(LocalDate.now().toString()).first.single().id)
        assertTrue(Supabase.financeiro().first.isEmpty())

        // The OS enters the receivables only after being marked executada, and its client is
        // looked up by client_id.
        assertTrue(Supabase.marcarExecutada(os.id))
        val (abertas, clientes) = Supabase.financeiro()
        assertEquals(150.0, abertas.single().valor)
        assertEquals("Hotel Mar", clientes.getValue(abertas.single().client_id).nome)
    }
}
