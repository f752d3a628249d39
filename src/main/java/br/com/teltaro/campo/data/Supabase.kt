package br.com.teltaro.campo.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Cliente mínimo do Supabase (PostgREST) via REST. Sem SDK, sem ORM.
 */
object Supabase {
    // Os dois hosts são ajustes: as propriedades teltaro.url e teltaro.api (ou uma atribuição)
    // apontam o app para outro servidor; sem elas valem os endereços abaixo.
    var URL: String = System.getProperty("teltaro.url") ?: "https://projeto.example"
    private const val KEY = "SUPABASE_PUBLISHABLE_KEY"
    var API_CERT: String = System.getProperty("teltaro.api") ?: "https://api.example"
    internal const val PAINEL_REDIRECT = "https://painel.example/"
    private const val COLUNAS_CLIENTE = "id,nome,tipo,whatsapp,endereco,retem_impostos,freq_renovacao_dias"
    private const val COLUNAS_EMPRESA = "id,nome,cnpj,cit_fone,rt_nome,rt_conselho,rt_registro,registro_pj_conselho"
    private const val COLUNAS_LICENCA = "id,tipo,numero,orgao,valid_until"
    private const val COLUNAS_PRODUTO = "id,nome,grupo_quimico,reg_anvisa,concentracao_padrao,pragas_alvo"

    /**
     * Unknown fields in auth responses are ignored so extra keys do not fail decoding.
     * Ignoring unknown keys lets the error and success DTOs decode even when the server sends
     * extra fields.
     */
    private val jsonSolto = Json { ignoreUnknownKeys = true }

    fun novoCliente(): HttpClient = HttpClient(OkHttp) {
        // Unknown keys in responses are ignored, so extra server fields don't fail decoding.
        // Extra response fields are ignored, and null properties are left out of encoded request
        // bodies.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; explicitNulls = false }) }
        // Non-2xx responses do not throw here, so every caller must check the status itself.
        expectSuccess = false
    }
    internal val http = novoCliente()

    /** Serializa a renovação do token: várias chamadas falhando juntas disparam só um refresh. */
    private val renovacao = Mutex()

    suspend fun entrar(email: String, senha: String): Sessao? {
        val resp = http.post("$URL/auth/v1/token?grant_type=password") {
            header("apikey", KEY)
            contentType(ContentType.Application.Json)
            // The email is trimmed and lowercased here and in recuperarSenha, so sign-in and
            // recovery send the same form of an address.
            setBody(PedidoLogin(email.trim().lowercase(), senha))
        }
        // Any non-2xx reply, such as a wrong password, yields null, and only a successful body is
        // decoded into Sessao.
        if (!resp.status.isSuccess()) return null
        return resp.body<Sessao>()
    }

    suspend fun recuperarSenha(email: String): Boolean {
        val resp = http.post("$URL/auth/v1/recover") {
            parameter("redirect_to", PAINEL_REDIRECT)
            header("apikey", KEY)
            contentType(ContentType.Application.Json)
            setBody(PedidoRecuperacao(email.trim().lowercase()))
        }
        // Only the HTTP status is reported, and the response body is never read.
        return resp.status.isSuccess()
    }

    /**
     * Every text field is filled, with empty strings rather than absent keys, so that a company
     * row can be created from the name alone.
     */
    private fun rascunhoEmpresa(nome: String) = buildJsonObject {
        put("nome", nome.trim())
        put("cnpj", "")
        put("razao_social", "")
        put("nome_fantasia", "")
        put("logradouro", "")
        put("numero", "")
        put("complemento", "")
        put("bairro", "")
        put("municipio", "")
        // Sent as JSON null instead of an empty string, unlike the other fields.
        put("codigo_municipio", JsonNull)
        put("uf", "")
        put("cep", "")
        put("telefone", "")
        put("email", "")
        put("cnae_principal", "")
        put("situacao_cadastral", "")
        put("cnpj_consultado_em", "")
        put("rt_nome", "")
        put("rt_conselho", "CRQ")
        put("rt_registro", "")
        put("registro_pj_conselho", "")
        put("cit_fone", "0800 722 6001")
        put("licencas", buildJsonArray { })
    }

    /**
     * Cria a conta do e-mail informado via /auth/v1/signup, com company_draft
     * nos metadados, e diz por qual caminho o usuario entra.
     *
     * @param nomeEmpresa nome usado no rascunho da empresa.
     */
    suspend fun cadastrar(email: String, senha: String, nomeEmpresa: String): ResultadoCadastro {
        val resposta = http.post("$URL/auth/v1/signup") {
            header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // The e-mail is trimmed and lowercased, so case and surrounding spaces do not
                // yield distinct accounts.
                put("email", email.trim().lowercase())
                put("password", senha)
                // O rascunho da empresa vai nos metadados do usuario, em data.company_draft.
                put("data", buildJsonObject { put("company_draft", rascunhoEmpresa(nomeEmpresa)) })
            })
        }
        val texto = resposta.bodyAsText()
        if (!resposta.status.isSuccess()) {
            val motivo = try {
                jsonSolto.decodeFromString<ErroAuth>(texto)
            } catch (e: Exception) {
                null
            }
            // A body that is not JSON leaves motivo null, so codigo and msg are empty and the
            // generic message in else is returned.
            val codigo = motivo?.error_code.orEmpty()
            val msg = listOfNotNull(motivo?.msg, motivo?.message, motivo?.error_description)
                .joinToString(" ").lowercase()
            return when {
                // The first matching branch wins, so the already-exists check must stay above the
                // broad "password" match, which could also catch an already-registered message.
                codigo == "user_already_exists" || msg.contains("already registered") ->
                    ResultadoCadastro.EmailJaCadastrado
                codigo == "weak_password" || msg.contains("password") ->
                    ResultadoCadastro.Recusado("Senha muito fraca. Use pelo menos 8 caracteres.")
                // Any error code with the over_ prefix is treated as a rate limit.
                codigo.startsWith("over_") || msg.contains("rate limit") || msg.contains("too many") ->
                    ResultadoCadastro.Recusado("Muitas tentativas. Aguarde alguns minutos e tente de novo.")
                codigo == "email_address_invalid" || msg.contains("is invalid") ->
                    ResultadoCadastro.Recusado("Este e-mail foi recusado. Confira o endereço digitado.")
                else -> ResultadoCadastro.Recusado("Não deu para criar a conta agora. Tente de novo em instantes.")
            }
        }

        // A success status with an unparseable body is still reported as a refusal.
        val corpo = try {
            jsonSolto.decodeFromString<RespostaSignup>(texto)
        } catch (e: Exception) {
            null
        } ?: return ResultadoCadastro.Recusado("Não deu para criar a conta agora. Tente de novo em instantes.")
        // Identities are read from user when present, otherwise from the top level of the
        // response.
        val identidades = corpo.user?.identities ?: corpo.identities
        return when {
            // Lista de identities vazia indica e-mail ja cadastrado.
            identidades != null && identidades.isEmpty() -> ResultadoCadastro.EmailJaCadastrado
            // Com os dois tokens na resposta, a sessao ja vem junto.
            corpo.access_token != null && corpo.refresh_token != null ->
                ResultadoCadastro.Entrou(Sessao(corpo.access_token, corpo.refresh_token))
            // Conta criada sem sessao: falta confirmar o e-mail.
            else -> ResultadoCadastro.ConfirmarEmail
        }
    }

    /**
     * Chama a RPC teltaro_bootstrap_company_full com o rascunho da empresa.
     * Retorna true se o servidor respondeu com sucesso.
     */
    suspend fun bootstrapEmpresa(token: String, nomeEmpresa: String): Boolean {
        val resposta = http.post("$URL/rest/v1/rpc/teltaro_bootstrap_company_full") {
            header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("payload", rascunhoEmpresa(nomeEmpresa))
            })
        }
        // Only the status is checked; the RPC response body is not read.
        return resposta.status.isSuccess()
    }

    /** Troca o refresh_token por uma sessao nova via /auth/v1/token. */
    private suspend fun renovar(refresh: String): Sessao? {
        val resposta = http.post("$URL/auth/v1/token?grant_type=refresh_token") {
            header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
            contentType(ContentType.Application.Json)
            setBody(PedidoRefresh(refresh))
        }
        // A failing status yields null instead of a session.
        if (!resposta.status.isSuccess()) return null
        return resposta.body<Sessao>()
    }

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
                url("$URL/rest/v1/teltaro_memberships?select=role&limit=1")
                header("apikey", KEY)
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
                url("$URL/rest/v1/$caminho")
                header("apikey", KEY)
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

    /** Cria a O.S. com número sequencial (via RPC teltaro_next_os_seq). null se falhar. */
    suspend fun criarOs(
        empresaId: String,
        clientId: String,
        pragas: List<String>,
        valorCobrado: Double?,
        dateOverride: String?,
    ): Int? {
        // The number is fetched before the insert so it can go into the row; if the insert then
        // fails, this call has already run and null is returned.
        val token = autenticado { t ->
            criarOsRpcResponse(t, empresaId)
        } ?: return null
        if (!token.status.isSuccess()) return null
        val numero = token.body<Int>()

        val ins = autenticado { t ->
            // The order starts "aberta", dated today unless dateOverride is given, and its value
            // goes under valor, the name that the OS and Financeiro lists read.
            criarOsInsResponse(t, empresaId, clientId, numero, dateOverride ?: LocalDate.now().toString(), pragas, valorCobrado)
        } ?: return null
        // The number is returned only when both calls succeeded.
        return if (ins.status.isSuccess()) numero else null
    }

    /** Nome da empresa do usuário autenticado. */
    suspend fun empresaNome(): String? {
        val res = autenticado { t ->
            http.get("$URL/rest/v1/teltaro_companies?select=nome&limit=1") {
                headers { append("apikey", KEY); append(HttpHeaders.Authorization, "Bearer $t") }
            }
        } ?: return null
        if (!res.status.isSuccess()) return null
        // Null when the response has no rows or the first row has no nome.
        return res.body<List<Map<String, String>>>().firstOrNull()?.get("nome")
    }

    /** O.S. do dia + mapa de clientes por id. */
    suspend fun osDoDia(hoje: String): Pair<List<OsRemota>, Map<String, ClienteRemoto>> {
        val resOs = autenticado { t ->
            http.get("$URL/rest/v1/teltaro_service_orders?select=id,numero_seq,status,date,client_id&date=eq.$hoje&order=numero_seq") {
                headers { append("apikey", KEY); append(HttpHeaders.Authorization, "Bearer $t") }
            }
        }
        // A failed or unauthenticated request yields an empty list, the same as a day with no
        // orders.
        val os = if (resOs == null || !resOs.status.isSuccess()) emptyList() else resOs.body<List<OsRemota>>()

        val resCli = autenticado { t ->
            http.get("$URL/rest/v1/teltaro_clients?select=id,nome,endereco,whatsapp") {
                headers { append("apikey", KEY); append(HttpHeaders.Authorization, "Bearer $t") }
            }
        }
        val clientes = if (resCli == null || !resCli.status.isSuccess()) emptyList()
            else resCli.body<List<ClienteRemoto>>()

        // If ids repeat, the last client with that id wins.
        return os to clientes.associateBy { it.id }
    }

    /** Lembretes pendentes vencendo até `ate` (radar). */
    suspend fun radar(ate: String): List<LembreteRemoto> {
        val res = autenticado { t ->
            http.get("$URL/rest/v1/teltaro_reminders?select=id,tipo,due_date,wa_message,client_id&status=eq.pendente&due_date=lte.$ate&order=due_date") {
                headers { append("apikey", KEY); append(HttpHeaders.Authorization, "Bearer $t") }
            }
        }
        if (res == null || !res.status.isSuccess()) return emptyList()
        return res.body<List<LembreteRemoto>>()
    }

    /**
     * Todas as OS executadas com valor + cliente de cada uma
     * (mapa id→cliente, sem N+1). Lista vazia se a requisição falhar.
     */
    suspend fun financeiro(): Pair<List<OsFinanceiro>, Map<String, ClienteRemoto>> {
        val urlOs =
            "teltaro_service_orders?select=id,numero_seq,valor,paid_at,client_id" +
                "&status=eq.executada&valor=not.is.null&order=date.desc"
        // A missing or non-2xx response becomes an empty list, the same result as no matching
        // orders.
        val os = autenticado { listaRes(it, urlOs) }?.takeIf { it.status.isSuccess() }
            ?.body<List<OsFinanceiro>>().orEmpty()

        val urlClientes = "teltaro_clients?select=id,nome,endereco,whatsapp"
        val clientes = autenticado { listaRes(it, urlClientes) }?.takeIf { it.status.isSuccess() }
            ?.body<List<ClienteRemoto>>().orEmpty()

        // Each client is keyed by id for lookup per order; a duplicate id keeps the last row. If
        // the client request fails while the orders succeed, the map is empty and lookups find
        // nothing.
        return os to clientes.associateBy { it.id }
    }

    // ===== Clientes =====

    suspend fun clientes(): List<ClienteCompleto> {
        val url =
            "teltaro_clients?select=id,nome,tipo,whatsapp,endereco,retem_impostos,freq_renovacao_dias&order=nome"
        return autenticado { listaRes(it, url) }?.takeIf { it.status.isSuccess() }
            ?.body<List<ClienteCompleto>>().orEmpty()
    }

    suspend fun clientePorId(id: String): ClienteCompleto? {
        val url =
            "teltaro_clients?select=id,nome,tipo,whatsapp,endereco,retem_impostos,freq_renovacao_dias&id=eq.$id"
        // Null on failure or when no row matches; only the first row is used.
        return autenticado { listaRes(it, url) }?.takeIf { it.status.isSuccess() }
            ?.body<List<ClienteCompleto>>()?.firstOrNull()
    }

    suspend fun criarCliente(
        nome: String, tipo: String, whatsapp: String, endereco: String,
        documento: String?, retemImpostos: Boolean, freqRenovacaoDias: Int?,
    ): ClienteCompleto? {
        // The row belongs to the user's company; documento has no column and is not sent.
        val empresa = companyId() ?: return null
        val resp = autenticado {
            criarClienteResponse(it, empresa, nome, tipo, whatsapp, endereco, retemImpostos, freqRenovacaoDias)
        } ?: return null
        if (!resp.status.isSuccess()) return null
        // Null when the body is an empty list or cannot be parsed as a client list.
        return try { resp.body<List<ClienteCompleto>>().firstOrNull() } catch (e: Exception) { null }
    }

    suspend fun atualizarCliente(
        id: String,
        nome: String, tipo: String, whatsapp: String, endereco: String,
        documento: String?, retemImpostos: Boolean, freqRenovacaoDias: Int?,
    ): Boolean {
        val resp = autenticado {
            atualizarClienteRequest(it, id, nome, tipo, whatsapp, endereco, retemImpostos, freqRenovacaoDias)
        }
        // Only the status is checked; the body is never read.
        return resp?.status?.isSuccess() == true
    }

    // Queries for quotes, service orders and onboarding state.

    suspend fun orcamentos(): Pair<List<Orcamento>, Map<String, ClienteCompleto>> {
        val quotes = lista<Orcamento>(
            "teltaro_quotes?select=id,client_id,pragas,valor,validade,status,token,descricao&order=created_at.desc&limit=100"
        )
        // Quotes are paired with clients keyed by id; a quote whose client_id is absent from that
        // list has no map entry.
        return quotes to clientes().associateBy { it.id }
    }

    suspend fun criarOrcamento(
        companyId: String,
        clientId: String,
        pragas: List<String>,
        valor: Double,
        validade: String?,
        descricao: String?,
    ): Orcamento? {
        val res = autenticado { token ->
            http.post("$URL/rest/v1/teltaro_quotes") {
                header("apikey", KEY)
                header("Authorization", "Bearer $token")
                // Ask PostgREST to return the created row
                header("Prefer", "return=representation")
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("company_id", companyId)
                    put("client_id", clientId)
                    put("pragas", JsonArray(pragas.map { JsonPrimitive(it) }))
                    put("valor", valor)
                    // A null validade or descricao is sent as JSON null.
                    put("validade", validade)
                    put("descricao", descricao)
                })
            }
        } ?: return null
        if (!res.status.isSuccess()) return null
        // return=representation makes the body an array of the inserted rows; firstOrNull gives
        // the single new quote, or null if the array is empty.
        return res.body<List<Orcamento>>().firstOrNull()
    }

    suspend fun osGeral(): Pair<List<OsGestao>, Map<String, ClienteCompleto>> {
        val os = lista<OsGestao>(
            "teltaro_service_orders?select=id,numero_seq,status,date,client_id,valor,pdf_url&order=date.desc,numero_seq.desc&limit=100"
        )
        return os to clientes().associateBy { it.id }
    }

    suspend fun osPorId(id: String): OsGestao? =
        lista<OsGestao>("teltaro_service_orders?select=id,numero_seq,status,date,client_id,valor,pdf_url&id=eq.$id").firstOrNull()

    suspend fun marcarExecutada(osId: String): Boolean {
        val res = autenticado { token ->
            http.patch("$URL/rest/v1/teltaro_service_orders?id=eq.$osId") {
                header("apikey", KEY)
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("status", "executada") })
            }
        } ?: return false
        // PostgREST reports success even when the id filter matches no row, so true does not prove
        // an order changed.
        return res.status.isSuccess()
    }

    // Any failure while loading yields null
    suspend fun onboardingEstado(): OnboardingEstado? {
        return try {
            // Without a company id no request is made.
            val empresa = companyId() ?: return null
            val res = autenticado { token ->
                http.get("$URL/rest/v1/teltaro_onboarding?company_id=eq.$empresa") {
                    header("apikey", KEY)
                    header("Authorization", "Bearer $token")
                    // Single object instead of an array
                    header("Accept", "application/vnd.pgrst.object+json")
                }
            } ?: return null
            if (!res.status.isSuccess()) return null
            // With the single-object Accept header, PostgREST answers with a non-success status
            // when no row or more than one row matches, so this returns null instead of decoding
            // an error body.
            res.body<OnboardingEstado?>()
        } catch (e: Exception) {
            null
        }
    }

    // Fire-and-forget: marca uma acao de onboarding da empresa. Falhas silenciadas de proposito.
    suspend fun onboardingMarcar(acao: String, codigo: String? = null) {
        try {
            // With no company id there is nothing to mark, so the call ends silently.
            val empresa = companyId() ?: return
            autenticado {
                br.com.teltaro.campo.data.onboardingMarcar(it, empresa, acao, codigo)
            }
        } catch (e: Exception) { /* nao bloqueia o uso por causa da telemetria */ }
    }

    // Transcreve o audio ditado. Em erro devolve Falha, ou NaoConfigurada se o servidor
    // responder 503 com "transcricao_nao_configurada".
    suspend fun transcrever(audio: ByteArray, nomeArquivo: String): ResultadoTranscricao? {
        // A null from autenticado is returned as null, which callers see as different from Falha.
        val res = autenticado {
            transcreverRes(audio, nomeArquivo, it)
        } ?: return null
        if (!res.status.isSuccess()) {
            if (res.status == HttpStatusCode.ServiceUnavailable) {
                // If the 503 body is missing or not valid JSON, the detail becomes null and the
                // call falls through to Falha, the same as any other error status.
                val d = try { jsonSolto.decodeFromString<CertificadoErro>(res.bodyAsText()).detail } catch (e: Exception) { null }
                if (d == "transcricao_nao_configurada") return ResultadoTranscricao.NaoConfigurada
            }
            return ResultadoTranscricao.Falha
        }
        // A success body that cannot be parsed is treated as Falha instead of throwing.
        val o = try { jsonSolto.decodeFromString<TranscricaoOk>(res.bodyAsText()) } catch (e: Exception) { null }
            ?: return ResultadoTranscricao.Falha
        return ResultadoTranscricao.Texto(o.texto)
    }

    // Emite o certificado de uma O.S. Em recusa devolve o motivo do servidor; 402 = sem saldo.
    suspend fun emitirCertificado(osId: String): ResultadoCertificado? {
        val res = autenticado {
            emitirCertificadoRes(osId, it)
        } ?: return null
        if (!res.status.isSuccess()) {
            val detalhe = try { jsonSolto.decodeFromString<CertificadoErro>(res.bodyAsText()).detail } catch (e: Exception) { null }
            return ResultadoCertificado.Recusado(
                mensagem = detalhe ?: "Não deu para emitir agora. Tente de novo em instantes.",
                semSaldo = res.status == HttpStatusCode.PaymentRequired,
            )
        }
        val ok = res.body<CertificadoOk>()
        return ResultadoCertificado.Emitido(ok.pdf_url, ok.verificacao_url)
    }

    suspend fun empresa(): Empresa? {
        // The query asks for at most one row. An empty list gives null through firstOrNull.
        val path = "teltaro_companies?select=id,nome,cnpj,cit_fone,rt_nome,rt_conselho,rt_registro,registro_pj_conselho&limit=1"
        return autenticado { listaRes(it, path) }
            ?.takeIf { it.status.isSuccess() }?.body<List<Empresa>>()?.firstOrNull()
    }

    // Salva os dados da empresa (nome, CNPJ, fone, registro PJ). Bool = persistido.
    suspend fun atualizarEmpresa(id: String, nome: String, cnpj: String, citFone: String, registroPj: String): Boolean =
        autenticado {
            // With return=minimal the server sends no row back, so only the status decides the
            // Boolean.
            atualizarEmpresaRequest(it, id, nome, cnpj, citFone, registroPj)
        }?.status?.isSuccess() ?: false

    // Salva o Responsável Técnico. Bool = persistido, pra tela não dar "salvo ✓" no vazio.
    suspend fun atualizarRt(id: String, nome: String, conselho: String, registro: String): Boolean =
        autenticado {
            atualizarRtResponse(it, id, nome, conselho, registro)
        }?.status?.isSuccess() ?: false

    // ── Licenças -- camada de dados (auth aplicada em autenticado) ────────────────

    suspend fun licencas(): List<Licenca> = autenticado { listaRes(it, "teltaro_licenses?select=id,tipo,numero,orgao,valid_until&order=tipo") }
        ?.takeIf { it.status.isSuccess() }
        ?.body<List<Licenca>>() ?: emptyList()

    /**
     * The id is URL-encoded so characters such as & or = cannot add filters to the query. The
     * filter returns a list, so a missing row and a failed request both give null.
     */
    suspend fun licencaPorId(id: String): Licenca? = autenticado {
        listaRes(it, "teltaro_licenses?select=id,tipo,numero,orgao,valid_until&id=eq.${id.encodeURLParameter()}")
    }
        ?.takeIf { it.status.isSuccess() }
        ?.body<List<Licenca>>()?.firstOrNull()

    /**
     * Only a response with a success status gives true; a null response from autenticado counts as
     * failure.
     */
    suspend fun criarLicenca(companyId: String, tipo: String, numero: String?, orgao: String?, validUntil: String?): Boolean =
        autenticado { criarLicencaResponse(it, companyId, tipo, numero.orEmpty(), orgao.orEmpty(), validUntil.orEmpty()) }?.status?.isSuccess() == true

    suspend fun atualizarLicenca(id: String, tipo: String?, numero: String?, orgao: String?, validUntil: String?): Boolean =
        autenticado { atualizarLicencaRequest(it, id, tipo.orEmpty(), numero, orgao, validUntil) }?.status?.isSuccess() == true

    /**
     * A non-success status or a null response gives an empty list, which looks the same as a table
     * with no rows.
     */
    suspend fun produtos(): List<Produto> = autenticado { listaRes(it, "teltaro_products?select=id,nome,grupo_quimico,reg_anvisa,concentracao_padrao,pragas_alvo&order=nome") }
        ?.takeIf { it.status.isSuccess() }
        ?.body<List<Produto>>() ?: emptyList()

    suspend fun produtoPorId(id: String): Produto? = autenticado {
        listaRes(it, "teltaro_products?select=id,nome,grupo_quimico,reg_anvisa,concentracao_padrao,pragas_alvo&id=eq.${id.encodeURLParameter()}")
    }
        ?.takeIf { it.status.isSuccess() }
        ?.body<List<Produto>>()?.firstOrNull()

    suspend fun criarProduto(companyId: String, nome: String, grupoQuimico: String?, regAnvisa: String?, concentracao: String?, pragasAlvo: List<String>): Boolean =
        autenticado { criarProdutoRes(companyId, nome, grupoQuimico.orEmpty(), regAnvisa.orEmpty(), concentracao.orEmpty(), pragasAlvo, it) }?.status?.isSuccess() == true

    suspend fun atualizarProduto(id: String, nome: String?, grupoQuimico: String?, regAnvisa: String?, concentracao: String?, pragasAlvo: List<String>?): Boolean =
        autenticado { atualizarProdutoRequest(it, id, nome.orEmpty(), grupoQuimico.orEmpty(), regAnvisa, concentracao, pragasAlvo) }?.status?.isSuccess() == true

    /**
     * Ponto de acesso ao PostgREST do Supabase com o JWT do próprio usuário.
     * Cada chamada passa pela requisição autenticada compartilhada.
     */

    // ---- equipe ----

    /**
     * Lista os membros da empresa atual pela RPC `teltaro_equipe`. Vazio se
     * não há sessão ou a chamada falha.
     */
    suspend fun equipe(): List<MembroEquipe> {
        // A null from `autenticado` means there is no session, so the RPC is never called.
        val res = autenticado { jwt ->
            equipeRes(jwt)
        } ?: return emptyList()
        // A non-2xx status is returned as an empty list, so callers cannot tell a failed call from
        // a team with no members.
        if (!res.status.isSuccess()) return emptyList()
        return res.body()
    }

    /**
     * Lista os convites criados e ainda não aceitos nem revogados da empresa.
     * Vazio se não há sessão ou a chamada falha.
     */
    suspend fun convites(companyId: String): List<ConviteEquipe> {
        // Only invites with both `aceito_em` and `revogado_em` null are returned, newest first, so
        // accepted and revoked invites never show up as pending.
        val caminho = "teltaro_invites?select=id,nome,role,token,created_at,expira_em" +
            "&company_id=eq.$companyId&aceito_em=is.null&revogado_em=is.null&order=created_at.desc"
        val res = autenticado { jwt -> listaRes(jwt, caminho) } ?: return emptyList()
        if (!res.status.isSuccess()) return emptyList()
        return res.body()
    }

    /**
     * Cria um convite para a empresa e devolve o token gerado e a expiração.
     * Se o servidor recusar, devolve o texto da resposta; null se não houver
     * sessão.
     */
    suspend fun criarConvite(companyId: String, nome: String): ResultadoConvite? {
        val res = autenticado { jwt ->
            criarConviteResponse(jwt, nome, "tecnico")
        } ?: return null
        // On refusal the raw response text is passed on unparsed, so it may be an error payload
        // and not a readable message.
        if (!res.status.isSuccess()) return ResultadoConvite.Recusado(res.bodyAsText())
        val criado = res.body<ConviteCriado>()
        return ResultadoConvite.Criado(criado.token, criado.expira_em)
    }

    /**
     * Revoga um convite pendente marcando `revogado_em` agora. False se não há
     * sessão ou a chamada falha.
     */
    suspend fun revogarConvite(inviteId: String): Boolean {
        val res = autenticado { jwt ->
            revogarConviteRes(inviteId, jwt)
        } ?: return false
        return res.status.isSuccess()
    }

    // ---- plano efetivo ----

    /**
     * Lê o plano efetivo da empresa e devolve a primeira linha.
     *
     * null quando não há sessão, a linha não existe ou a chamada falha.
     */
    suspend fun planoEfetivo(companyId: String): PlanoEfetivo? {
        val res = autenticado { jwt ->
            planoEfetivoRes(companyId, jwt)
        } ?: return null
        if (!res.status.isSuccess()) return null
        val linhas = res.body<List<PlanoEfetivo>>()
        // An empty result yields null, the same as a missing session or a failed call. Any rows
        // after the first are ignored.
        return linhas.firstOrNull()
    }

    /**
     * Inicia a assinatura do plano e tier escolhidos e devolve o `init_point`
     * do checkout. Em falha devolve uma mensagem ao usuário; null se não houver
     * sessão.
     */
    suspend fun checkoutAssinatura(plano: String, tier: String): ResultadoCheckout? {
        val empresa = companyId() ?: return null
        val res = autenticado { jwt ->
            checkoutAssinaturaResponse(jwt, empresa, plano)
        } ?: return null
        // A success status without `init_point` is not treated as a link; it falls through to the
        // generic refusal message, not the 503 one.
        if (res.status.isSuccess()) {
            val corpo = res.body<CheckoutOk>()
            val initPoint = corpo.init_point
            if (initPoint != null) return ResultadoCheckout.Link(initPoint)
        }
        // 503 indica pagamentos ainda não configurados no servidor
        val msg = if (res.status == HttpStatusCode.ServiceUnavailable)
            "Os pagamentos estão em configuração — tente de novo em breve ou fale com a gente no WhatsApp."
        else "Não conseguimos abrir o pagamento. Tente de novo em instantes."
        return ResultadoCheckout.Recusado(msg)
    }

    /**
     * Envia um feedback do usuário. true se entregue; false sem sessão ou se a
     * chamada falhar.
     */
    suspend fun enviarFeedback(tipo: String, mensagem: String, origem: String): Boolean {
        val res = autenticado { jwt ->
            enviarFeedbackRes(tipo, mensagem, origem, jwt)
        } ?: return false
        return res.status.isSuccess()
    }

    // Response models for certificate errors, certificate success and checkout success.

    @Serializable
    private data class CertificadoErro(val detail: String? = null)

    /**
     * Both URLs are required, so decoding fails if either key is missing.
     */
    @Serializable
    private data class CertificadoOk(val pdf_url: String, val verificacao_url: String)

    /**
     * Null when the response omits it.
     */
    @Serializable
    private data class CheckoutOk(val init_point: String? = null)

    /**
     * Property names are the JSON keys; only id and nome must be present.
     */
    @Serializable
    data class ClienteCompleto(
        val id: String,
        val nome: String,
        val tipo: String? = null,
        val whatsapp: String? = null,
        val endereco: String? = null,
        val retem_impostos: Boolean = false,
        val freq_renovacao_dias: Int? = null
    )

    @Serializable
    data class ClienteRemoto(val id: String, val nome: String, val endereco: String? = null, val whatsapp: String? = null)

    @Serializable
    private data class ConviteCriado(val token: String, val expira_em: String)

    // Serializable data types for the team invitation and the client edit payloads.
    /**
     * Property names are the serialized keys; created_at may be absent, while expira_em is
     * required.
     */
    @Serializable
    data class ConviteEquipe(
        val id: String, val nome: String, val role: String, val token: String,
        val created_at: String? = null, val expira_em: String
    )

    /**
     * Internal, so only this module can build this payload.
     */
    @Serializable
    internal data class EdicaoCliente(
        val nome: String, val tipo: String, val whatsapp: String?,
        val endereco: String?, val retem_impostos: Boolean, val freq_renovacao_dias: Int?
    )

    /**
     * The edit classes' property names are serialized as JSON keys unchanged, so renaming any field
     * changes the payload.
     */

    /**
     * Campos editáveis da empresa.
     */
    @Serializable
    internal data class EdicaoEmpresa(
        val nome: String,
        val cnpj: String?,
        val cit_fone: String?,
        val registro_pj_conselho: String?,
    )

    /**
     * Campos editáveis da licença.
     */
    @Serializable
    internal data class EdicaoLicenca(
        val tipo: String,
        val numero: String?,
        val orgao: String?,
        val valid_until: String?,
    )

    /**
     * Property names in these serializable classes become the JSON keys, so renaming one changes the
     * serialized field.
     */
    /** Dados editáveis do produto */
    @Serializable
    internal data class EdicaoProduto(
        val nome: String,
        val grupo_quimico: String,
        val reg_anvisa: String?,
        val concentracao_padrao: String?,
        val pragas_alvo: List<String>?
    )

    /** Dados editáveis do RT */
    @Serializable
    internal data class EdicaoRt(
        val rt_nome: String,
        val rt_conselho: String,
        val rt_registro: String
    )

    /**
     * Holds serializable records; decoding Empresa fails without id, while absent other fields fall
     * back to defaults.
     */

    // Serializable company record carrying its registration fields.
    @Serializable data class Empresa(
        val id: String,
        val nome: String = "",
        val cnpj: String? = null,
        val cit_fone: String? = null,
        val rt_nome: String? = null,
        val rt_conselho: String? = null,
        val rt_registro: String? = null,
        val registro_pj_conselho: String? = null
    )

    /**
     * Every field defaults to null, so decoding succeeds whichever error keys the response
     * carries.
     */
    @Serializable private data class ErroAuth(
        val error_code: String? = null, val msg: String? = null,
        val message: String? = null, val error_description: String? = null,
    )

    @Serializable
    data class LembreteRemoto(
        val id: String, val tipo: String, val due_date: String,
        val wa_message: String? = null, val client_id: String? = null,
    )

    /**
     * Property names are the JSON keys; fields with defaults may be missing, all others are required.
     */

    // ---- licenças ----
    @Serializable data class Licenca(
        val id: String, val tipo: String, val numero: String,
        val orgao: String? = null, val valid_until: String
    )

    // ---- equipe ----
    @Serializable data class MembroEquipe(
        val user_id: String, val email: String, val role: String,
        val entrou_em: String? = null, val sou_eu: Boolean = false
    )

    /**
     * Property names in these DTOs become the JSON keys as written, so renaming a property changes the
     * field sent.
     */

    // ==================== DTOs ====================

    // Payload for inserting a new license.
    @Serializable internal data class NovaLicenca(
        val company_id: String,
        val tipo: String,
        val numero: String,
        val orgao: String,
        val valid_until: String
    )

    // Payload for inserting a new service order.
    @Serializable internal data class NovaOs(
        val company_id: String,
        val client_id: String,
        val numero_seq: Int,
        val date: String,
        val status: String,
        val pragas: List<String>,
        val valor: Double? = null
    )

    /**
     * NovoCliente keeps snake_case property names because kotlinx.serialization uses them as JSON
     * keys.
     */
    /**
     * Dados de um novo cliente.
     */
    @Serializable
    internal data class NovoCliente(
        val company_id: String,
        val nome: String,
        val tipo: String,
        val whatsapp: String?,
        val endereco: String?,
        val retem_impostos: Boolean,
        val freq_renovacao_dias: Int?,
    )

    /**
     * Payload field names stay snake_case because they become the serialized JSON keys.
     */

    // Dados de um novo orçamento.
    @Serializable
    internal data class NovoOrcamento(
        val company_id: String,
        val client_id: String,
        val pragas: List<String>,
        val valor: Double,
        val validade: String?,
        val descricao: String?
    )

    /**
     * Property names are the serialized keys, so renaming one changes the field sent.
     */
    @Serializable
    internal data class NovoProduto(
        val company_id: String,
        val nome: String,
        val grupo_quimico: String,
        val reg_anvisa: String,
        val concentracao_padrao: String,
        val pragas_alvo: List<String>,
    )

    /**
     * Defaults let decoding succeed when fields are absent, giving an unseen, empty state.
     */
    @Serializable
    data class OnboardingEstado(
        val welcome_visto: Boolean = false,
        val essenciais: List<PassoOnboarding> = emptyList(),
        val opcionais: List<PassoOnboarding> = emptyList(),
    )

    /**
     * Holds serializable records; property names are the serialized keys, so renaming one changes the
     * format.
     */
    // Budget record with its serialized fields and defaults.
    @Serializable
    data class Orcamento(
        val id: String,
        val client_id: String,
        val pragas: List<String> = emptyList(),
        val valor: Double? = null,
        val validade: String,
        val status: String = "enviado",
        val token: String,
        val descricao: String? = null,
    )

    /**
     * Names are the JSON keys; absent valor or paid_at decode as null.
     */
    @Serializable
    data class OsFinanceiro(
        val id: String,
        val numero_seq: Int,
        val valor: Double? = null,
        val paid_at: String? = null,
        val client_id: String
    )

    /**
     * Only valor and pdf_url may be absent from the payload.
     */
    @Serializable
    data class OsGestao(
        val id: String,
        val numero_seq: Int,
        val status: String,
        val date: String,
        val client_id: String,
        val pdf_url: String? = null,
        val valor: Double? = null
    )

    /**
     * Property names here are serialized as the JSON keys, so renaming one changes the wire format.
     */

    // --- service orders ---
    @Serializable
    data class OsRemota(
        val id: String,
        val numero_seq: Int,
        val status: String,
        val date: String,
        val client_id: String
    )

    // `feito`/`dispensado` opcionais
    @Serializable
    data class PassoOnboarding(
        val codigo: String,
        val feito: Boolean = false,
        val dispensado: Boolean = false
    )

    /**
     * Visible only inside this object; the login body is sent with the keys email and password.
     */
    @Serializable
    private data class PedidoLogin(val email: String, val password: String)

    /**
     * Absent fields decode to defaults, so a partial response means zero days left and emission
     * denied.
     */
    @Serializable
    data class PlanoEfetivo(
        val plano: String,
        val trial_ends_at: String? = null,
        val dias_restantes: Int = 0,
        val pode_emitir: Boolean = false,
    )

    // ---------- Auth: recuperação de senha / renovação de sessão ----------
    // Corpos de request: {email} e {refresh_token}.
    @Serializable private data class PedidoRecuperacao(val email: String)
    /**
     * Property names are kept snake_case so they serialize as the exact JSON keys.
     */
    @Serializable private data class PedidoRefresh(val refresh_token: String)

    /**
     * Nullable fields default to null, so rows missing those keys still decode.
     */
    @Serializable
    data class Produto(
        val id: String,
        val nome: String,
        val grupo_quimico: String? = null,
        val reg_anvisa: String? = null,
        val concentracao_padrao: String? = null,
        val pragas_alvo: List<String>? = null,
    )

    /**
     * Singleton for result types and private DTOs. RespostaSignup fields default to null, so keys
     * missing from the JSON decode without error.
     */

    // ── Respostas ──────────────────────────────────────────────────────────────

    sealed interface ResultadoCadastro {
        /** Conta criada e já autenticada. */
        data class Entrou(val sessao: Sessao) : ResultadoCadastro
        /** Conta criada, mas o e-mail precisa ser confirmado antes do login. */
        data object ConfirmarEmail : ResultadoCadastro
        /** Já existe cadastro com esse e-mail. */
        data object EmailJaCadastrado : ResultadoCadastro
        /** Cadastro recusado, com a mensagem do motivo. */
        data class Recusado(val mensagem: String) : ResultadoCadastro
    }

    /**
     * Sealed, so a when over a certificate result must cover Emitido and Recusado, or add an else
     * branch.
     */
    sealed interface ResultadoCertificado {
        data class Emitido(val pdfUrl: String, val verificacaoUrl: String) : ResultadoCertificado
        data class Recusado(val mensagem: String, val semSaldo: Boolean) : ResultadoCertificado
    }

    // ── DTOs ───────────────────────────────────────────────────────────────────

    @Serializable
    private data class RespostaSignup(
        val access_token: String? = null,
        val refresh_token: String? = null,
        val user: UsuarioSignup? = null,
        val identities: List<JsonObject>? = null,
    )

    /** Resultado do checkout: link de pagamento (initPoint), ou recusa com a mensagem a mostrar. */
    sealed interface ResultadoCheckout {
        data class Link(val initPoint: String) : ResultadoCheckout
        data class Recusado(val mensagem: String) : ResultadoCheckout
    }

    /** Resultado de pedir um convite: recusa do banco, ou convite criado (token + validade). */
    sealed interface ResultadoConvite {
        data class Criado(val token: String, val expiraEm: String) : ResultadoConvite
        data class Recusado(val mensagemBanco: String) : ResultadoConvite
    }
    /**
     * A missing texto field decodes as an empty string rather than failing.
     */
    @Serializable private data class TranscricaoOk(val texto: String = "")

    /** Token de acesso + refresh_token da sessão. */
    @Serializable data class Sessao(val access_token: String, val refresh_token: String)
    /** Resultado de pedir transcrição: o texto transcrito, falha, ou transcrição não configurada. */
    sealed interface ResultadoTranscricao {
        data class Texto(val texto: String) : ResultadoTranscricao
        data object Falha : ResultadoTranscricao
        /**
         * Separate from Falha so callers can tell this case apart from a failed attempt.
         */
        data object NaoConfigurada : ResultadoTranscricao
    }

    /**
     * Defaults to null, so a response without identities still decodes.
     */
    @Serializable private data class UsuarioSignup(val identities: List<JsonObject>? = null)
    @Serializable private data class Vinculo(val role: String)
}
