package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

/**
 * The edit classes' property names are serialized as JSON keys unchanged, so renaming any field
 * changes the payload.
 */
object Supabase {

    /**
     * Campos editáveis da empresa.
     */
    @Serializable
    private data class EdicaoEmpresa(
        val nome: String,
        val cnpj: String,
        val cit_fone: String,
        val registro_pj_conselho: String,
    )

    /**
     * Campos editáveis da licença.
     */
    @Serializable
    private data class EdicaoLicenca(
        val tipo: String,
        val numero: String,
        val orgao: String,
        val valid_until: String,
    )

}
