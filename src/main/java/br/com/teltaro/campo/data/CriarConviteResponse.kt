/*
 * Creates an invitation for a name and role by posting to a backend RPC with the caller's token,
 * returning the raw HttpResponse.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Convites
// Cria um convite chamando a RPC teltaro_criar_convite no backend.
internal suspend fun criarConviteResponse(
    token: String,
    nome: String,
    papel: String,
): HttpResponse = Supabase.http.post("${Supabase.URL}/rest/v1/rpc/teltaro_criar_convite") {
    header("apikey", "SUPABASE_PUBLISHABLE_KEY")
    header("Authorization", "Bearer $token")
    contentType(ContentType.Application.Json)
    // The keys must match the RPC's parameter names; papel is sent as p_role.
    setBody(mapOf("p_nome" to nome, "p_role" to papel))
}
