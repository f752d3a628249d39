package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

/**
 * Holds serializable records; decoding Empresa fails without id, while absent other fields fall
 * back to defaults.
 */
object Supabase {

    // Serializable company record carrying its registration fields.
    @Serializable data class Empresa(
        val id: String,
        val nome: String = "",
        val cnpj: String? = null,
        val cit_fone: String? = null,
        val rt_nome: String? = null,
        val rt_conselho: String? = null,
        val rt_registro: String? = null,
        val registro_pj_conselho: String? = null
    )
}
