/*
 * Asks the teltaro_revogar_convite procedure to act on one id with the caller's bearer token, and
 * returns the unchecked raw HttpResponse.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun revogarConviteRes(id: String, token: String): HttpResponse =
    Supabase.http.post("${Supabase.URL}/rest/v1/rpc/teltaro_revogar_convite") {
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY"); header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        // The key p_id must match the procedure's parameter name.
        setBody(mapOf("p_id" to id))
    }
