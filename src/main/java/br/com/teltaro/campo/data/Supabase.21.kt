package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

/**
 * Payload field names stay snake_case because they become the serialized JSON keys.
 */
object Supabase {

    // Dados de um novo orçamento.
    @Serializable
    private data class NovoOrcamento(
        val company_id: String,
        val client_id: String,
        val pragas: List<String>,
        val valor: Double,
        val validade: String,
        val descricao: String?
    )
}
