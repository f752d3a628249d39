package br.com.teltaro.campo.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Supabase {
    private const val URL = "https://projeto.example"
    private const val KEY = "SUPABASE_PUBLISHABLE_KEY"
    private const val API_CERT = "https://api.example"
    private const val PAINEL_REDIRECT = "https://painel.example/"
    private const val COLUNAS_CLIENTE = "id,nome,tipo,whatsapp,endereco,retem_impostos,freq_renovacao_dias"
    private const val COLUNAS_EMPRESA = "id,nome,cnpj,cit_fone,rt_nome,rt_conselho,rt_registro,registro_pj_conselho"
    private const val COLUNAS_LICENCA = "id,tipo,numero,orgao,valid_until"
    private const val COLUNAS_PRODUTO = "id,nome,grupo_quimico,reg_anvisa,concentracao_padrao,pragas_alvo"

    private val jsonSolto = Json { ignoreUnknownKeys = true }
    internal val http = HttpClient(OkHttp) {
        // Unknown keys in responses are ignored, so extra server fields don't fail decoding.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }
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
}
