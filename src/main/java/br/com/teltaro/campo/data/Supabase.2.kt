package br.com.teltaro.campo.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Supabase {

    /**
     * Unknown fields in auth responses are ignored so extra keys do not fail decoding.
     */
    private val jsonSolto = Json { ignoreUnknownKeys = true }

    /**
     * Cria a conta do e-mail informado via /auth/v1/signup, com company_draft
     * nos metadados, e diz por qual caminho o usuario entra.
     *
     * @param nomeEmpresa nome usado no rascunho da empresa.
     */
    suspend fun cadastrar(email: String, senha: String, nomeEmpresa: String): ResultadoCadastro {
        val resposta = http.post("https://projeto.example/auth/v1/signup") {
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
        val resposta = http.post("https://projeto.example/rest/v1/rpc/teltaro_bootstrap_company_full") {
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
        val resposta = http.post("https://projeto.example/auth/v1/token?grant_type=refresh_token") {
            header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
            contentType(ContentType.Application.Json)
            setBody(PedidoRefresh(refresh))
        }
        // A failing status yields null instead of a session.
        if (!resposta.status.isSuccess()) return null
        return resposta.body<Sessao>()
    }

}
