package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

// Serializable data types for the team invitation and the client edit payloads.
object Supabase {
    /**
     * Property names are the serialized keys; created_at may be absent, while expira_em is
     * required.
     */
    @Serializable
    data class ConviteEquipe(
        val id: String, val nome: String, val role: String, val token: String,
        val created_at: String? = null, val expira_em: String
    )

    /**
     * Private, so only code inside Supabase can build this payload.
     */
    @Serializable
    private data class EdicaoCliente(
        val nome: String, val tipo: String, val whatsapp: String?,
        val endereco: String?, val retem_impostos: Boolean, val freq_renovacao_dias: Int?
    )

}
