package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

object Supabase {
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

}
