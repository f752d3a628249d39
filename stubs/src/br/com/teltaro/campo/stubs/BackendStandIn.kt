/*
 * BackendStandIn: substituto pequeno, em memória, dos servidores que o app chama e que não se tem
 * aqui. Um só HttpServer do JDK, em 127.0.0.1, faz as vezes de:
 *  - Supabase PostgREST (/rest/v1/<tabela>): linhas em memória por tabela, com select, filtros
 *    eq./neq./lt./lte./gt./gte./is.null e not., order, limit, Prefer: return=representation e o
 *    Accept de objeto único (406 sem exatamente uma linha); cada usuário vê só as linhas da sua
 *    empresa;
 *  - as RPCs do banco que o app chama (/rest/v1/rpc/<nome>);
 *  - Supabase GoTrue (/auth/v1): token por senha e por refresh, signup e recover; emite tokens e
 *    confere cada um (401 para token desconhecido);
 *  - a API própria do app (API_CERT): certificado, feedback, checkout da assinatura e transcrição
 *    (esta responde 503 transcricao_nao_configurada: aqui não há reconhecimento de fala).
 * Empresa nova ganha 14 dias de teste. O checkout devolve um link de pagamento e o plano segue sem
 * pagamento: só marcarPago, chamado pelo próprio teste, marca um plano como pago.
 * Uso: BackendStandIn.iniciar(porta = 0) devolve a URL base, parar() encerra; linhas que o app
 * nunca grava (lembretes do radar, outros membros) entram por inserir/adicionarMembro.
 * Linha de comando: main(arrayOf("<porta>")).
 */
package br.com.teltaro.campo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object BackendStandIn {
    private class Usuario(val id: String, val email: String, val senha: String)
    private class Plano(var nome: String, var testeAte: Instant, var pago: Boolean = false)
    private class Resposta(val status: Int, val corpo: JsonElement? = null, val tipo: String = "application/json; charset=utf-8")

    private const val OBJETO = "application/vnd.pgrst.object+json"
    private val SO_LEITURA = setOf("teltaro_memberships", "teltaro_companies", "teltaro_onboarding")
    // Colunas NOT NULL das tabelas que o app grava (as que seus tipos leem como obrigatórias).
    private val NAO_NULAS = mapOf(
        "teltaro_clients" to listOf("nome"),
        "teltaro_quotes" to listOf("client_id", "validade"),
        "teltaro_service_orders" to listOf("client_id", "numero_seq", "date", "status"),
        "teltaro_licenses" to listOf("tipo", "numero", "valid_until"),
        "teltaro_products" to listOf("nome"),
    )
    private val HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX").withZone(ZoneOffset.UTC)

    private var servidor: HttpServer? = null
    private var base = ""
    private val usuarios = mutableListOf<Usuario>()
    private val acessos = mutableMapOf<String, String>()   // access token -> id do usuário
    private val refreshes = mutableMapOf<String, String>() // refresh token -> id do usuário
    private val tabelas = mutableMapOf<String, MutableList<JsonObject>>()
    private val sequencias = mutableMapOf<String, Int>()
    private val proximaOs = mutableMapOf<String, Int>()
    private val planos = mutableMapOf<String, Plano>()
    private val welcomeVisto = mutableSetOf<String>()
    private val dispensados = mutableMapOf<String, MutableSet<String>>()
    private val feedbacks = mutableListOf<JsonObject>()
    private var ultimoInstante = Instant.EPOCH

    /** Sobe o servidor vazio na porta dada (0 = livre) e devolve a URL base. */
    @Synchronized
    fun iniciar(porta: Int = 0): String {
        parar()
        usuarios.clear(); acessos.clear(); refreshes.clear(); tabelas.clear(); sequencias.clear()
        proximaOs.clear(); planos.clear(); welcomeVisto.clear(); dispensados.clear(); feedbacks.clear()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
        s.createContext("/") { atender(it) }
        s.start()
        servidor = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    fun parar() {
        servidor?.stop(0)
        servidor = null
    }

    // ---- Chamadas do teste (nenhuma delas é alcançável por HTTP) ----

    @Synchronized
    fun criarUsuario(email: String, senha: String): String = novoUsuario(email, senha).id

    /** Conta dona de uma empresa nova (como signup + teltaro_bootstrap_company_full); devolve a empresa. */
    @Synchronized
    fun criarEmpresa(email: String, senha: String, nome: String): String =
        fundarEmpresa(novoUsuario(email, senha), buildJsonObject { put("nome", nome) })

    /** Outro membro da empresa (técnico, admin...); devolve o id do usuário. */
    @Synchronized
    fun adicionarMembro(empresa: String, email: String, senha: String, papel: String): String {
        val u = novoUsuario(email, senha)
        inserir("teltaro_memberships", buildJsonObject { put("user_id", u.id); put("company_id", empresa); put("role", papel) })
        return u.id
    }

    /** Grava uma linha (com id e created_at) e a devolve. */
    @Synchronized
    fun inserir(tabela: String, linha: JsonObject): JsonObject = completar(tabela, linha).also { tabela(tabela).add(it) }

    @Synchronized
    fun linhas(tabela: String): List<JsonObject> = tabela(tabela).toList()

    @Synchronized
    fun empresaDoUsuario(email: String): String? = usuarios.firstOrNull { it.email == email }?.let { empresaDe(it) }

    @Synchronized
    fun marcarPago(empresa: String, plano: String) {
        plano(empresa).apply { nome = plano; pago = true }
    }

    /** Encerra o período de teste da empresa. */
    @Synchronized
    fun expirarTeste(empresa: String) {
        plano(empresa).testeAte = Instant.now().minus(1, ChronoUnit.DAYS)
    }

    /** Invalida um access token ou um refresh token. */
    @Synchronized
    fun expirarToken(token: String) {
        acessos.remove(token)
        refreshes.remove(token)
    }

    @Synchronized
    fun feedbacks(): List<JsonObject> = feedbacks.toList()

    // ---- HTTP ----

    @Synchronized
    private fun atender(ex: HttpExchange) {
        val r = try {
            val caminho = ex.requestURI.path
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
                .map { decodificar(it.substringBefore('=')) to decodificar(it.substringAfter('=', "")) }
            val corpo = ex.requestBody.readBytes()
            val u = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                ?.let { acessos[it] }?.let { id -> usuarios.first { it.id == id } }
            when {
                caminho.startsWith("/auth/v1/") -> auth(caminho.removePrefix("/auth/v1/"), q, objeto(corpo))
                // Any request outside /auth/v1 without a token this object issued gets 401
                // PGRST301 here. Supabase instead runs a request that carries only the anon key as
                // the anon role, without refusing it.
                u == null -> Resposta(401, erro("JWT expired", "PGRST301"))
                caminho.startsWith("/rest/v1/rpc/") -> rpc(caminho.removePrefix("/rest/v1/rpc/"), u, objeto(corpo))
                caminho.startsWith("/rest/v1/") -> rest(ex, caminho.removePrefix("/rest/v1/"), q, u, corpo)
                else -> api(caminho, u, corpo)
            }
        } catch (e: Exception) {
            Resposta(if (e is IllegalArgumentException) 400 else 500, erro(e.message ?: e.toString(), "PGRST100"))
        }
        val bytes = r.corpo?.toString()?.toByteArray() ?: ByteArray(0)
        if (bytes.isNotEmpty()) ex.responseHeaders.add("Content-Type", r.tipo)
        ex.sendResponseHeaders(r.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        ex.close()
    }

    private fun auth(rota: String, q: List<Pair<String, String>>, a: JsonObject): Resposta = when (rota) {
        "token" -> when (q.valor("grant_type")) {
            "password" -> usuarios.firstOrNull { it.email == a.str("email") && it.senha == a.str("password") }
                ?.let { sessao(it) }
                ?: Resposta(400, erroAuth("invalid_credentials", "Invalid login credentials"))
            "refresh_token" -> refreshes.remove(a.str("refresh_token"))?.let { id -> sessao(usuarios.first { it.id == id }) }
                ?: Resposta(400, erroAuth("refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found"))
            else -> Resposta(400, erroAuth("validation_failed", "unsupported grant_type"))
        }
        "signup" -> {
            // Every accepted signup returns a session here. GoTrue returns a session at signup
            // only when email confirmation is off, and otherwise answers with the user alone.
            val email = a.str("email").orEmpty()
            val senha = a.str("password").orEmpty()
            when {
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) ->
                    Resposta(400, erroAuth("email_address_invalid", "Email address \"$email\" is invalid"))
                usuarios.any { it.email == email } -> Resposta(422, erroAuth("user_already_exists", "User already registered"))
                senha.length < 8 -> Resposta(422, erroAuth("weak_password", "Password should be at least 8 characters."))
                else -> sessao(novoUsuario(email, senha))
            }
        }
        // Como o GoTrue, responde igual exista ou não a conta.
        "recover" -> Resposta(200, JsonObject(emptyMap()))
        else -> Resposta(404, erroAuth("not_found", "rota desconhecida"))
    }

    private fun rest(ex: HttpExchange, t: String, q: List<Pair<String, String>>, u: Usuario, corpo: ByteArray): Resposta {
        val vistas = if (t == "teltaro_onboarding") listOfNotNull(empresaDe(u)?.let { onboarding(it) })
            else tabela(t).filter { visivel(t, it, u) }
        val aceita = ex.requestHeaders["Accept"].orEmpty().any { OBJETO in it }
        val representar = ex.requestHeaders["Prefer"].orEmpty().any { "return=representation" in it }
        // Only GET, POST and PATCH are served. DELETE, which PostgREST supports, falls through to
        // 405 here.
        return when (ex.requestMethod) {
            "GET" -> {
                // Every query parameter other than select, order and limit is read as a column
                // filter. A PostgREST offset parameter is therefore taken as a filter on a column
                // named offset, which no row has, so the GET returns no rows instead of skipping
                // some.
                var res = filtrar(vistas, q)
                q.valor("order")?.let { res = ordenar(res, it) }
                q.valor("limit")?.let { res = res.take(it.toInt()) }
                // select is split on commas into plain column names. PostgREST's embedded
                // resources, renames and casts are not parsed, so such an entry comes back as a
                // key of that exact text holding null.
                val sel = q.valor("select")?.takeIf { it != "*" }?.split(',')
                saida(res.map { l -> if (sel == null) l else JsonObject(sel.associateWith { l[it] ?: JsonNull }) }, aceita, 200)
            }
            "POST" -> {
                if (t in SO_LEITURA) return Resposta(403, erro("permission denied for table $t", "42501"))
                val novas = when (val b = Json.parseToJsonElement(String(corpo))) {
                    is JsonArray -> b.map { it.jsonObject }
                    else -> listOf(b.jsonObject)
                }.map { completar(t, it) }
                for (l in novas) {
                    if (!visivel(t, l, u)) return Resposta(403, erro("new row violates row-level security policy for table \"$t\"", "42501"))
                    NAO_NULAS[t]?.firstOrNull { l.str(it) == null }
                        ?.let { return Resposta(400, erro("null value in column \"$it\" violates not-null constraint", "23502")) }
                }
                tabela(t).addAll(novas)
                if (representar) saida(novas, aceita, 201) else Resposta(201)
            }
            "PATCH" -> {
                if (t == "teltaro_memberships" || t == "teltaro_onboarding") return Resposta(403, erro("permission denied for table $t", "42501"))
                val mudanca = objeto(corpo)
                val alvo = filtrar(vistas, q)
                val novas = alvo.map { JsonObject(it + mudanca) }
                if (novas.any { !visivel(t, it, u) }) return Resposta(403, erro("new row violates row-level security policy for table \"$t\"", "42501"))
                alvo.zip(novas).forEach { (a, n) -> substituir(t, a, n) }
                if (representar) saida(novas, aceita, 200) else Resposta(204)
            }
            else -> Resposta(405, erro("método não suportado", "PGRST117"))
        }
    }

    private fun rpc(nome: String, u: Usuario, a: JsonObject): Resposta {
        val c = empresaDe(u)
        if (nome == "teltaro_bootstrap_company_full") {
            return Resposta(200, JsonPrimitive(c ?: fundarEmpresa(u, a["payload"]?.jsonObject ?: JsonObject(emptyMap()))))
        }
        if (c == null || (a.str("p_company_id") ?: c) != c) return Resposta(403, erro("permission denied for function $nome", "42501"))
        return when (nome) {
            "teltaro_next_os_seq" -> {
                val ultimo = tabela("teltaro_service_orders").filter { it.str("company_id") == c }
                    .maxOfOrNull { it.str("numero_seq")?.toInt() ?: 0 } ?: 0
                val n = maxOf(proximaOs[c] ?: 0, ultimo) + 1
                proximaOs[c] = n
                Resposta(200, JsonPrimitive(n))
            }
            "teltaro_equipe" -> Resposta(200, JsonArray(tabela("teltaro_memberships").filter { it.str("company_id") == c }.map { m ->
                buildJsonObject {
                    put("user_id", m.str("user_id"))
                    put("email", usuarios.first { it.id == m.str("user_id") }.email)
                    put("role", m.str("role"))
                    put("entrou_em", m.str("created_at"))
                    put("sou_eu", m.str("user_id") == u.id)
                }
            }))
            "teltaro_criar_convite" -> {
                val convidado = a.str("p_nome")?.takeIf { it.isNotBlank() } ?: return Resposta(400, erro("p_nome é obrigatório", "23502"))
                Resposta(200, inserir("teltaro_invites", buildJsonObject {
                    put("company_id", c)
                    put("nome", convidado)
                    put("role", a.str("p_role") ?: "tecnico")
                    put("token", UUID.randomUUID().toString())
                    put("expira_em", HORA.format(Instant.now().plus(7, ChronoUnit.DAYS)))
                    put("aceito_em", JsonNull)
                    put("revogado_em", JsonNull)
                }))
            }
            "teltaro_revogar_convite" -> {
                val convite = tabela("teltaro_invites").firstOrNull { it.str("company_id") == c && it.str("id") == a.str("p_id") }
                    ?: return Resposta(400, erro("convite não encontrado", "P0002"))
                substituir("teltaro_invites", convite, JsonObject(convite + ("revogado_em" to JsonPrimitive(agora()))))
                Resposta(204)
            }
            "teltaro_plano_efetivo" -> Resposta(200, JsonArray(listOf(planoEfetivo(c))))
            "teltaro_onboarding_marcar" -> when (a.str("p_acao")) {
                "welcome" -> Resposta(204).also { welcomeVisto += c }
                "dispensar" -> {
                    val codigo = a.str("p_codigo") ?: return Resposta(400, erro("p_codigo é obrigatório", "23502"))
                    dispensados.getOrPut(c) { mutableSetOf() } += codigo
                    Resposta(204)
                }
                else -> Resposta(400, erro("ação desconhecida: ${a.str("p_acao")}", "P0001"))
            }
            else -> Resposta(404, erro("Could not find the function $nome", "PGRST202"))
        }
    }

    // API própria do app: erros em {"detail": ...}, como o app os lê.
    private fun api(caminho: String, u: Usuario, corpo: ByteArray): Resposta {
        val c = empresaDe(u) ?: return Resposta(403, detalhe("usuário sem empresa"))
        return when (caminho) {
            "/transcricao" -> Resposta(503, detalhe("transcricao_nao_configurada"))
            "/certificados/emitir" -> {
                val osId = objeto(corpo).str("os_id")
                val os = tabela("teltaro_service_orders").firstOrNull { it.str("company_id") == c && it.str("id") == osId }
                    ?: return Resposta(404, detalhe("OS não encontrada."))
                if (!planoEfetivo(c).getValue("pode_emitir").jsonPrimitive.boolean) {
                    return Resposta(402, detalhe("Seu período de teste acabou. Assine um plano para emitir certificados."))
                }
                val pdf = "$base/certificados/$c/${os.str("numero_seq")}.pdf"
                substituir("teltaro_service_orders", os, JsonObject(os + ("pdf_url" to JsonPrimitive(pdf))))
                Resposta(200, buildJsonObject {
                    put("pdf_url", pdf)
                    put("verificacao_url", "$base/verificar/$c-${os.str("numero_seq")}")
                })
            }
            "/feedback" -> {
                feedbacks += JsonObject(objeto(corpo) + mapOf("email" to JsonPrimitive(u.email), "company_id" to JsonPrimitive(c)))
                Resposta(201)
            }
            "/assinaturas/checkout" -> {
                val a = objeto(corpo)
                if (a.str("company_id") != c) return Resposta(403, detalhe("empresa de outro usuário"))
                val plano = URLEncoder.encode(a.str("plano").orEmpty(), "UTF-8")
                Resposta(200, buildJsonObject { put("init_point", "$base/pagamento?company_id=$c&plano=$plano") })
            }
            else -> Resposta(404, detalhe("rota desconhecida"))
        }
    }

    // ---- Regras ----

    private fun empresaDe(u: Usuario): String? =
        tabela("teltaro_memberships").firstOrNull { it.str("user_id") == u.id }?.str("company_id")

    // Row-level security: cada um vê o próprio vínculo e só as linhas da sua empresa.
    private fun visivel(t: String, l: JsonObject, u: Usuario): Boolean = when (t) {
        "teltaro_memberships" -> l.str("user_id") == u.id
        "teltaro_companies" -> l.str("id") == empresaDe(u)
        else -> l.str("company_id") != null && l.str("company_id") == empresaDe(u)
    }

    private fun fundarEmpresa(u: Usuario, rascunho: JsonObject): String {
        val empresa = inserir("teltaro_companies", rascunho).str("id")!!
        inserir("teltaro_memberships", buildJsonObject { put("user_id", u.id); put("company_id", empresa); put("role", "owner") })
        plano(empresa)
        return empresa
    }

    private fun plano(empresa: String) = planos.getOrPut(empresa) { Plano("trial", Instant.now().plus(14, ChronoUnit.DAYS)) }

    private fun planoEfetivo(c: String): JsonObject {
        val p = plano(c)
        val dias = ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), p.testeAte.atZone(ZoneOffset.UTC).toLocalDate())
        return buildJsonObject {
            put("company_id", c)
            put("plano", p.nome)
            put("trial_ends_at", if (p.pago) null else HORA.format(p.testeAte))
            put("dias_restantes", if (p.pago) 0 else maxOf(0L, dias))
            put("pode_emitir", p.pago || Instant.now().isBefore(p.testeAte))
        }
    }

    // Estado do guia (teltaro_onboarding): cada passo está feito quando seus dados existem.
    private fun onboarding(c: String): JsonObject {
        val empresa = tabela("teltaro_companies").firstOrNull { it.str("id") == c } ?: JsonObject(emptyMap())
        fun preenchido(campo: String) = !empresa.str(campo).isNullOrBlank()
        fun tem(t: String, filtro: (JsonObject) -> Boolean = { true }) = tabela(t).any { it.str("company_id") == c && filtro(it) }
        val feito = mapOf(
            "empresa_cnpj" to preenchido("cnpj"),
            "rt" to (preenchido("rt_nome") && preenchido("rt_registro")),
            "licenca_sanitaria" to tem("teltaro_licenses") { it.str("tipo") == "sanitaria" },
            "produtos" to tem("teltaro_products"),
            "primeiro_cliente" to tem("teltaro_clients"),
            "cit_fone" to preenchido("cit_fone"),
            "empresa_endereco" to preenchido("logradouro"),
            "licenca_ambiental" to tem("teltaro_licenses") { it.str("tipo") == "ambiental" },
            "equipe" to (tem("teltaro_memberships") { it.str("role") != "owner" } || tem("teltaro_invites")),
        )
        fun passos(vararg codigos: String) = JsonArray(codigos.map { k ->
            buildJsonObject { put("codigo", k); put("feito", feito.getValue(k)); put("dispensado", k in dispensados[c].orEmpty()) }
        })
        return buildJsonObject {
            put("company_id", c)
            put("welcome_visto", c in welcomeVisto)
            put("essenciais", passos("empresa_cnpj", "rt", "licenca_sanitaria", "produtos", "primeiro_cliente"))
            put("opcionais", passos("cit_fone", "empresa_endereco", "licenca_ambiental", "equipe"))
        }
    }

    // ---- PostgREST ----

    private fun filtrar(linhas: List<JsonObject>, q: List<Pair<String, String>>): List<JsonObject> =
        q.filter { it.first !in setOf("select", "order", "limit") }
            .fold(linhas) { acc, (coluna, expr) -> acc.filter { passa(it.str(coluna), expr) } }

    private fun passa(v: String?, expr: String): Boolean {
        if (expr.startsWith("not.")) return !passa(v, expr.removePrefix("not."))
        val op = expr.substringBefore('.')
        val alvo = expr.substringAfter('.')
        if (op == "is") return when (alvo) {
            "null" -> v == null
            "true", "false" -> v == alvo
            else -> throw IllegalArgumentException("is.$alvo não suportado")
        }
        if (v == null) return false
        val c = comparar(v, alvo)
        // Only these six operators and is are known. PostgREST operators such as in, like or ilike
        // throw here when the row's value is not null, and the request gets 400.
        return when (op) {
            "eq" -> c == 0
            "neq" -> c != 0
            "lt" -> c < 0
            "lte" -> c <= 0
            "gt" -> c > 0
            "gte" -> c >= 0
            else -> throw IllegalArgumentException("operador desconhecido: $op")
        }
    }

    /**
     * Two values compare as numbers when both parse as numbers, and as strings otherwise.
     * PostgreSQL compares by the column's type, so text values 10 and 9 order the other way there.
     */
    private fun comparar(a: String, b: String): Int {
        val x = a.toDoubleOrNull()
        val y = b.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
    }

    // order=col[.asc|.desc][,col...]: nulos por último na ordem crescente, primeiro na decrescente.
    private fun ordenar(linhas: List<JsonObject>, ordem: String): List<JsonObject> = linhas.sortedWith(
        ordem.split(',').map { termo ->
            val coluna = termo.substringBefore('.')
            // Only desc is read from the modifiers. PostgREST's nullsfirst and nullslast are
            // ignored here, so nulls always sit last ascending and first descending.
            val sinal = if (termo.split('.').drop(1).contains("desc")) -1 else 1
            Comparator<JsonObject> { a, b ->
                val x = a.str(coluna)
                val y = b.str(coluna)
                sinal * when {
                    x == null && y == null -> 0
                    x == null -> 1
                    y == null -> -1
                    else -> comparar(x, y)
                }
            }
        }.reduce { a, b -> a.thenComparing(b) }
    )

    private fun saida(linhas: List<JsonObject>, objetoUnico: Boolean, status: Int): Resposta = when {
        !objetoUnico -> Resposta(status, JsonArray(linhas))
        linhas.size == 1 -> Resposta(status, linhas[0], "$OBJETO; charset=utf-8")
        else -> Resposta(406, erro("JSON object requested, multiple (or no) rows returned", "PGRST116"))
    }

    // ---- Apoio ----

    private fun tabela(t: String) = tabelas.getOrPut(t) { mutableListOf() }

    private fun completar(t: String, linha: JsonObject) = buildJsonObject {
        sequencias[t] = (sequencias[t] ?: 0) + 1
        put("id", sequencias.getValue(t).toString())
        put("created_at", agora())
        if (t == "teltaro_quotes") {
            put("status", "enviado")
            put("token", UUID.randomUUID().toString())
        }
        linha.forEach { (k, v) -> put(k, v) }
    }

    private fun substituir(t: String, velha: JsonObject, nova: JsonObject) {
        val lista = tabela(t)
        lista[lista.indexOfFirst { it === velha }] = nova
    }

    // Instantes sempre crescentes e de largura fixa, para que ordenar por created_at siga a ordem de gravação.
    private fun agora(): String {
        val t = Instant.now()
        ultimoInstante = if (t.isAfter(ultimoInstante)) t else ultimoInstante.plusNanos(1000)
        return HORA.format(ultimoInstante)
    }

    private fun novoUsuario(email: String, senha: String) =
        Usuario(UUID.randomUUID().toString(), email, senha).also { usuarios += it }

    private fun sessao(u: Usuario): Resposta {
        // Access tokens here are random strings that stay valid until expirarToken or iniciar
        // clears them, whatever expires_in says. GoTrue issues signed JWTs that expire after that
        // many seconds.
        val acesso = "acesso-" + UUID.randomUUID()
        val refresh = "refresh-" + UUID.randomUUID()
        acessos[acesso] = u.id
        refreshes[refresh] = u.id
        return Resposta(200, buildJsonObject {
            put("access_token", acesso)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("refresh_token", refresh)
            put("user", buildJsonObject {
                put("id", u.id)
                put("email", u.email)
                put("identities", JsonArray(listOf(buildJsonObject { put("provider", "email"); put("user_id", u.id) })))
            })
        })
    }

    private fun objeto(corpo: ByteArray): JsonObject =
        if (corpo.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(String(corpo)).jsonObject

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    private fun List<Pair<String, String>>.valor(k: String) = firstOrNull { it.first == k }?.second

    private fun decodificar(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun erro(mensagem: String, codigo: String) = buildJsonObject { put("code", codigo); put("message", mensagem) }

    private fun erroAuth(codigo: String, mensagem: String) = buildJsonObject { put("error_code", codigo); put("msg", mensagem) }

    private fun detalhe(texto: String) = buildJsonObject { put("detail", texto) }
}

/** Sobe o substituto na porta dada (padrão 54321) e fica no ar até o processo ser encerrado. */
fun main(args: Array<String>) {
    println("BackendStandIn em " + BackendStandIn.iniciar(args.firstOrNull()?.toInt() ?: 54321))
}
