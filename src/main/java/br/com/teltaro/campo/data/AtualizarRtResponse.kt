/*
 * Sends a PATCH to the teltaro_companies REST table to update one company's nome, conselho and
 * registro, filtered by id equality with the caller's bearer token, and returns the raw
 * HttpResponse for the caller to check.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun atualizarRtResponse(
    token: String,
    id: String,
    nome: String,
    conselho: String,
    registro: String,
): HttpResponse = Supabase.http.patch(
    Supabase.URL + "/rest/v1/teltaro_companies?id=eq." + id,
) {
    header("apikey", "SUPABASE_PUBLISHABLE_KEY")
    header("Authorization", "Bearer $token")
    // return=minimal asks the REST endpoint to send back no row body, so callers can only judge
    // success by the status code.
    header("Prefer", "return=minimal")
    contentType(ContentType.Application.Json)
    setBody(Supabase.EdicaoRt(nome, conselho, registro))
}
