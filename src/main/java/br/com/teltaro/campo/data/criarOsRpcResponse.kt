/*
 * Calls the teltaro_next_os_seq database function through the Supabase RPC endpoint for one
 * company and returns the unread response.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun criarOsRpcResponse(token: String, companyId: String): HttpResponse {
    val client = Supabase.http
    val urlString = "${Supabase.URL}/rest/v1/rpc/teltaro_next_os_seq"
    return client.post {
        url(urlString)
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        // PostgREST matches JSON keys to function parameter names, so p_company_id must match the
        // function's argument name.
        setBody(mapOf("p_company_id" to companyId))
    }
}
