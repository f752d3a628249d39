/*
 * Sends one authenticated POST that inserts a license row into teltaro_licenses through the
 * Supabase REST endpoint. It returns the raw HttpResponse, so the caller must check the status
 * itself.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun criarLicencaResponse(token: String, companyId: String, tipo: String, numero: String, orgao: String, validUntil: String): HttpResponse {
    val client = Supabase.http
    val urlString = "${Supabase.URL}/rest/v1/teltaro_licenses"
    return client.post {
        url(urlString)
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        header("Authorization", "Bearer $token")
        // return=minimal asks PostgREST to send no row back, so success shows only in the status
        // code.
        header("Prefer", "return=minimal")
        contentType(ContentType.Application.Json)
        setBody(Supabase.NovaLicenca(companyId, tipo, numero, orgao, validUntil))
    }
}
