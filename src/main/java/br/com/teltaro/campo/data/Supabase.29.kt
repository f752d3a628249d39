package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

object Supabase {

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
}
