package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

/**
 * Holds serializable records; property names are the serialized keys, so renaming one changes the
 * format.
 */
object Supabase {
    // Budget record with its serialized fields and defaults.
    @Serializable
    data class Orcamento(
        val id: String,
        val client_id: String,
        val pragas: List<String> = emptyList(),
        val valor: Double? = null,
        val validade: String,
        val status: String = "enviado",
        val token: String,
        val descricao: String? = null,
    )
}
