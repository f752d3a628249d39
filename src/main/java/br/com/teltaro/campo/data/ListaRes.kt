package br.com.teltaro.campo.data

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

/**
 * GET ao PostgREST no caminho informado, direto com o JWT do usuário logado.
 * Rede fica atrás de `Supabase.http`.
 */
suspend fun listaRes(token: String, caminho: String): HttpResponse =
    Supabase.http.get("${Supabase.URL}/rest/v1/$caminho") {
        // caminho is appended as-is, so it must already hold the table name and any PostgREST
        // filters.
        header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
        header(HttpHeaders.Authorization, "Bearer $token")
    }
