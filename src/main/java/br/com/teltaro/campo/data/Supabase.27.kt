package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

object Supabase {

    /**
     * Nullable fields default to null, so rows missing those keys still decode.
     */
    @Serializable
    data class Produto(
        val id: String,
        val nome: String,
        val grupo_quimico: String? = null,
        val reg_anvisa: String? = null,
        val concentracao_padrao: String? = null,
        val pragas_alvo: List<String>? = null,
    )

}
