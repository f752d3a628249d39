package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

/**
 * Property names in these serializable classes become the JSON keys, so renaming one changes the
 * serialized field.
 */
object Supabase {
    /** Dados editáveis do produto */
    @Serializable
    private data class EdicaoProduto(
        val nome: String,
        val grupo_quimico: String,
        val reg_anvisa: String,
        val concentracao_padrao: String,
        val pragas_alvo: List<String>
    )

    /** Dados editáveis do RT */
    @Serializable
    private data class EdicaoRt(
        val rt_nome: String,
        val rt_conselho: String,
        val rt_registro: String
    )

}
