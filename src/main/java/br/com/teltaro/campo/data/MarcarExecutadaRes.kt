package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/**
 * Marca uma OS como executada via PATCH ao PostgREST direto com o JWT.
 * Só o status é enviado, sem corpo de retorno (`Prefer: return=minimal`).
 */
internal suspend fun marcarExecutadaRes(token: String, osId: String): HttpResponse =
    Supabase.http.patch("${Supabase.URL}/rest/v1/teltaro_service_orders?id=eq.$osId") {
        header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
        header(HttpHeaders.Authorization, "Bearer $token")
        // With return=minimal no rows come back, so success shows only in the status code, even if
        // the id matched nothing.
        header("Prefer", "return=minimal")
        contentType(ContentType.Application.Json)
        setBody(mapOf("status" to "executada"))
    }
