package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Chama a RPC teltaro_equipe (/rest/v1/rpc/) com corpo vazio.
// Autenticação pelo JWT do worker; retorna a resposta HTTP.
internal suspend fun equipeRes(token: String) =
    Supabase.http.post("${Supabase.URL}/rest/v1/rpc/teltaro_equipe") {
        header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
        header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        // An empty map is sent as {}, so the RPC runs with no arguments.
        setBody(emptyMap<String, String>())
    }
