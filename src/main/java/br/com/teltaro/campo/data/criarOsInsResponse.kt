/*
 * Inserts one service order into teltaro_service_orders over the Supabase REST API and returns the
 * raw HttpResponse. The order number comes from the caller and is not generated by this request.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun criarOsInsResponse(token: String, companyId: String, clientId: String, numero: Int, date: String, pragas: List<String>, valor: Double?): HttpResponse {
    val client = Supabase.http
    val urlString = "${Supabase.URL}/rest/v1/teltaro_service_orders"
    return client.post {
        url(urlString)
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        header("Authorization", "Bearer $token")
        header("Prefer", "return=minimal")
        contentType(ContentType.Application.Json)
        // Every order created here starts with status aberta, and valor may be sent as null.
        setBody(Supabase.NovaOs(companyId, clientId, numero, date, "aberta", pragas, valor))
    }
}
