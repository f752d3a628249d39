package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Envia feedback/bug do app para o backend (POST /feedback).
// Autenticação pelo JWT do worker; retorna a resposta HTTP.
internal suspend fun enviarFeedbackRes(tipo: String, mensagem: String, origem: String, token: String) =
    Supabase.http.post("${Supabase.API_CERT}/feedback") {
        header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        // All three values go out as JSON strings exactly as given. Empty text is not checked
        // here.
        setBody(mapOf("tipo" to tipo, "mensagem" to mensagem, "origem" to origem))
    }
