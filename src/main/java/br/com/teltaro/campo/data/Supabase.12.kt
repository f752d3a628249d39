package br.com.teltaro.campo.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Cliente Supabase via HTTP direto — sem SDK.
 */
object Supabase {
    const val URL = "https://project.example"
    const val ANON = "YOUR_SUPABASE_ANON_KEY"

    fun novoCliente(): HttpClient = HttpClient(OkHttp) {
        // Extra response fields are ignored, and null properties are left out of encoded request
        // bodies.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; explicitNulls = false }) }
        // Non-2xx responses do not throw here, so every caller must check the status itself.
        expectSuccess = false
    }

    @Serializable
    data class ClienteRemoto(val id: String, val nome: String, val endereco: String? = null, val whatsapp: String? = null)

    @Serializable
    private data class ConviteCriado(val token: String, val expira_em: String)
}
