package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys; fields with defaults may be missing, all others are required.
 */
object Supabase {

    // ---- licenças ----
    @Serializable data class Licenca(
        val id: String, val tipo: String, val numero: String,
        val orgao: String? = null, val valid_until: String
    )

    // ---- equipe ----
    @Serializable data class MembroEquipe(
        val user_id: String, val email: String, val role: String,
        val entrou_em: String? = null, val sou_eu: Boolean = false
    )

}
