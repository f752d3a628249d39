package br.com.teltaro.campo.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Supabase {
    private const val URL_BASE = "https://campo-api.example"
    private const val CHAVE_PUBLICA = "<SUPABASE_PUBLISHABLE_KEY>"

    /** Serializa a renovação do token: várias chamadas falhando juntas disparam só um refresh. */
    private val renovacao = Mutex()

    /**
     * Garante um access token válido. Chamar com o token que falhou: se outra
     * corrotina já renovou enquanto esta esperava no mutex, reaproveita o token novo em vez
     * de queimar o refresh token de novo.
     */
    private suspend fun tokenRenovado(tokenFalho: String?): String? = renovacao.withLock {
        // Without a current token there is nothing to renew, so renovar is never called.
        val atual = SessaoAtual.token ?: return@withLock null
        if (atual != tokenFalho) return@withLock atual // já renovado por outra chamada
        val refresh = SessaoAtual.refreshToken ?: run {
            SessaoStore.limparSessao()
            return@withLock null
        }
        val nova = renovar(refresh) ?: run {
            SessaoStore.limparSessao() // refresh token não serve mais: força novo login
            return@withLock null
        }
        SessaoStore.persistirTokens(nova.access_token, nova.refresh_token)
        nova.access_token
    }

    /** Envia com o Bearer atual; em 401, renova o token e repete uma vez. */
    private suspend fun autenticado(chamada: suspend (String) -> HttpResponse): HttpResponse? {
        val token = SessaoAtual.token ?: return null
        val res = chamada(token)
        if (res.status != HttpStatusCode.Unauthorized) return res
        val novo = tokenRenovado(token) ?: return null
        // Only one retry: a second 401 is returned to the caller unchanged.
        return chamada(novo)
    }

    // --- Papel: GET /rest/v1/teltaro_memberships?select=role -----------------------------

    /** Descobre o papel do usuário logado. Sem vínculo ou em caso de erro, assume técnico. */
    suspend fun papel(token: String): String {
        // Uses the given token directly rather than autenticado, so a 401 is not refreshed and
        // ends as "tecnico".
        val res = try {
            http.get {
                // With limit=1, only the first row returned decides the role when there are
                // several memberships.
                url("$URL_BASE/rest/v1/teltaro_memberships?select=role&limit=1")
                header("apikey", CHAVE_PUBLICA)
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        } catch (e: Exception) {
            // Network errors, non-2xx statuses and undecodable bodies all yield "tecnico", so
            // callers cannot tell a failure from a real technician role.
            return "tecnico"
        }
        if (!res.status.isSuccess()) return "tecnico"
        return try {
            res.body<List<Vinculo>>().firstOrNull()?.role ?: "tecnico"
        } catch (e: Exception) {
            "tecnico"
        }
    }

    // --- Leituras GET (sem sessão, renovação falha ou resposta de erro viram lista vazia) ---

    private suspend inline fun <reified T> lista(caminho: String): List<T> {
        val res = autenticado { token ->
            http.get {
                url("$URL_BASE/rest/v1/$caminho")
                header("apikey", CHAVE_PUBLICA)
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        } ?: return emptyList()
        if (!res.status.isSuccess()) return emptyList()
        // Decode errors are not caught here and reach the caller.
        return res.body<List<T>>()
    }

    /** Descobre a company do usuário a partir do vínculo. */
    suspend fun companyId(): String? {
        val linhas = lista<Map<String, String>>("teltaro_memberships?select=company_id&limit=1")
        return linhas.firstOrNull()?.get("company_id")
    }
}
