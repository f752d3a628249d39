/*
 * Inserts a new client row into the teltaro_clients REST table for the given company and returns
 * the raw HttpResponse, which carries the created row.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun criarClienteResponse(
    token: String,
    companyId: String,
    nome: String,
    tipo: String,
    whatsapp: String,
    endereco: String,
    retemImpostos: Boolean,
    freqRenovacaoDias: Int?,
): HttpResponse = Supabase.http.post("${Supabase.URL}/rest/v1/teltaro_clients") {
    header("apikey", "SUPABASE_PUBLISHABLE_KEY")
    header("Authorization", "Bearer $token")
    // return=representation makes the REST endpoint echo the inserted row, so callers can read it
    // back from the response body.
    header("Prefer", "return=representation")
    contentType(ContentType.Application.Json)
    // Arguments are positional and mostly strings, so their order must match the NovoCliente
    // constructor; a swap would still compile.
    setBody(Supabase.NovoCliente(companyId, nome, tipo, whatsapp, endereco, retemImpostos, freqRenovacaoDias))
}
