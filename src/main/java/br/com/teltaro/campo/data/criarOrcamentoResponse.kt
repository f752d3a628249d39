/*
 * Inserts one quote row into teltaro_quotes over the Supabase REST API using the caller's bearer
 * token, and hands back the unread HttpResponse.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun criarOrcamentoResponse(
    token: String,
    companyId: String,
    clientId: String,
    pragas: List<String>,
    valor: Double,
    validade: String?,
    descricao: String
): HttpResponse {
    val client = Supabase.http
    val urlString = "${Supabase.URL}/rest/v1/teltaro_quotes"
    return client.post {
        url(urlString)
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        header("Authorization", "Bearer $token")
        // return=representation makes PostgREST send the created row back as JSON, so the caller
        // can read the stored row from the response body.
        header("Prefer", "return=representation")
        contentType(ContentType.Application.Json)
        setBody(Supabase.NovoOrcamento(companyId, clientId, pragas, valor, validade, descricao))
    }
}
