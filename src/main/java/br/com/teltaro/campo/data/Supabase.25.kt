package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

/**
 * Property names here are serialized as the JSON keys, so renaming one changes the wire format.
 */
object Supabase {

    // --- service orders ---
    @Serializable
    data class OsRemota(
        val id: String,
        val numero_seq: Int,
        val status: String,
        val date: String,
        val client_id: String
    )

    // `feito`/`dispensado` opcionais
    @Serializable
    data class PassoOnboarding(
        val codigo: String,
        val feito: Boolean = false,
        val dispensado: Boolean = false
    )

    /**
     * Visible only inside this object; the login body is sent with the keys email and password.
     */
    @Serializable
    private data class PedidoLogin(val email: String, val password: String)

}
