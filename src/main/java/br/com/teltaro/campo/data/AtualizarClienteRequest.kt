/*
 * Updates one teltaro_clients row through the Supabase REST endpoint, picked by the id=eq filter,
 * and returns the raw HttpResponse for the caller to check. An id that matches no row changes
 * nothing, yet the request still succeeds.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Atualiza um cliente existente por id. */
suspend fun atualizarClienteRequest(
    token: String,
    id: String,
    nome: String,
    tipo: String,
    whatsapp: String?,
    endereco: String?,
    retemImpostos: Boolean,
    freqRenovacaoDias: Int?
): io.ktor.client.statement.HttpResponse =
    Supabase.http.patch("${Supabase.URL}/rest/v1/teltaro_clients?id=eq.$id") {
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        header("Authorization", "Bearer $token")
        // With return=minimal a success arrives with no body, so the edited row is not echoed
        // back.
        header("Prefer", "return=minimal")
        contentType(ContentType.Application.Json)
        setBody(
            Supabase.EdicaoCliente(
                nome = nome,
                tipo = tipo,
                whatsapp = whatsapp,
                endereco = endereco,
                retem_impostos = retemImpostos,
                freq_renovacao_dias = freqRenovacaoDias
            )
        )
    }
