package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Singleton for result types and private DTOs. RespostaSignup fields default to null, so keys
 * missing from the JSON decode without error.
 */
object Supabase {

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
        data class Recusado(val detalhe: String, val assinatura: Boolean) : ResultadoCertificado
    }

    // ── DTOs ───────────────────────────────────────────────────────────────────

    @Serializable
    private data class RespostaSignup(
        val access_token: String? = null,
        val refresh_token: String? = null,
        val user: UsuarioSignup? = null,
        val identities: List<JsonObject>? = null,
    )
}
