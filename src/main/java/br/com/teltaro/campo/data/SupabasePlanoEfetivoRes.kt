/*
 * Posts a company id to the teltaro_plano_efetivo procedure and returns the raw HttpResponse,
 * leaving status checks and body decoding to the caller.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun planoEfetivoRes(companyId: String, token: String): HttpResponse =
    Supabase.http.post("${Supabase.URL}/rest/v1/rpc/teltaro_plano_efetivo") {
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY"); header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        // JSON keys bind to procedure parameters by name.
        setBody(mapOf("p_company_id" to companyId))
    }
