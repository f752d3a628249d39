package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

/**
 * NovoCliente keeps snake_case property names because kotlinx.serialization uses them as JSON
 * keys.
 */
object Supabase {
    /**
     * Dados de um novo cliente.
     */
    @Serializable
    private data class NovoCliente(
        val company_id: String,
        val nome: String,
        val tipo: String,
        val whatsapp: String?,
        val endereco: String?,
        val retem_impostos: Boolean,
        val freq_renovacao_dias: Int?,
    )

}
