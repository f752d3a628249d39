package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Cliente do Supabase. */
object Supabase {

    /**
     * Defaults to null, so a response without identities still decodes.
     */
    @Serializable private data class UsuarioSignup(val identities: List<JsonObject>? = null)
    @Serializable private data class Vinculo(val role: String)
}
