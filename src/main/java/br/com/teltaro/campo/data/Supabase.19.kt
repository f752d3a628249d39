package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

/**
 * Property names in these DTOs become the JSON keys as written, so renaming a property changes the
 * field sent.
 */
object Supabase {

    // ==================== DTOs ====================

    // Payload for inserting a new license.
    @Serializable private data class NovaLicenca(
        val company_id: String,
        val tipo: String,
        val numero: String,
        val orgao: String,
        val valid_until: String
    )

    // Payload for inserting a new service order.
    @Serializable private data class NovaOs(
        val company_id: String,
        val client_id: String,
        val numero_seq: Int,
        val date: String,
        val status: String,
        val pragas: List<String>,
        val valor: Double? = null
    )
}
