package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

object Supabase {

    /**
     * Names are the JSON keys; absent valor or paid_at decode as null.
     */
    @Serializable
    data class OsFinanceiro(
        val id: String,
        val numero_seq: Int,
        val valor: Double? = null,
        val paid_at: String? = null,
        val client_id: String
    )

    /**
     * Only valor may be absent from the payload.
     */
    @Serializable
    data class OsGestao(
        val id: String,
        val numero_seq: Int,
        val status: String,
        val date: String,
        val client_id: String,
        val valor: Double? = null
    )

}
