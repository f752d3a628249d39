package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Chama a API para emitir o certificado da OS.
// Autenticação pelo JWT do worker; retorna a resposta HTTP.
internal suspend fun emitirCertificadoRes(osId: String, token: String) =
    Supabase.http.post("${Supabase.API_CERT}/certificados/emitir") {
        // No apikey here: this host receives only the worker's bearer token.
        header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        // The body is a one-key JSON object, os_id mapped to the given id.
        setBody(mapOf("os_id" to osId))
    }
