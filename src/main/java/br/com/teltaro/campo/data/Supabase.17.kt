package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

object Supabase {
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
}
