package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

object Supabase {
    /**
     * Absent fields decode to defaults, so a partial response means zero days left and emission
     * denied.
     */
    @Serializable
    data class PlanoEfetivo(
        val plano: String,
        val trial_ends_at: String? = null,
        val dias_restantes: Int = 0,
        val pode_emitir: Boolean = false,
    )

    // ---------- Auth: recuperação de senha / renovação de sessão ----------
    // Corpos de request: {email} e {refresh_token}.
    @Serializable private data class PedidoRecuperacao(val email: String)
    /**
     * Property names are kept snake_case so they serialize as the exact JSON keys.
     */
    @Serializable private data class PedidoRefresh(val refresh_token: String)
}
