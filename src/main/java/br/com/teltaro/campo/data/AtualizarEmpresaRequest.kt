/*
 * Sends the edited company fields as a JSON PATCH to the teltaro_companies row matching id and
 * returns the unread HttpResponse, with the same headers as the other update requests.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Atualiza uma empresa existente por id. */
suspend fun atualizarEmpresaRequest(
    token: String,
    id: String,
    nome: String,
    cnpj: String?,
    citFone: String?,
    registroPj: String?
): io.ktor.client.statement.HttpResponse =
    Supabase.http.patch("${Supabase.URL}/rest/v1/teltaro_companies?id=eq.$id") {
        // The apikey header identifies the project and the bearer token identifies the user making
        // the change, and both are sent on each call.
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        header("Authorization", "Bearer $token")
        header("Prefer", "return=minimal")
        contentType(ContentType.Application.Json)
        setBody(
            Supabase.EdicaoEmpresa(
                nome = nome,
                cnpj = cnpj,
                cit_fone = citFone,
                registro_pj_conselho = registroPj
            )
        )
    }
