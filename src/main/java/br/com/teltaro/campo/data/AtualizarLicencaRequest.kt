/*
 * Overwrites tipo, numero, orgao and valid_until of the teltaro_licenses row matching id with a
 * JSON PATCH and returns the response without inspecting it.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Atualiza uma licença existente por id. */
suspend fun atualizarLicencaRequest(
    token: String,
    id: String,
    tipo: String,
    numero: String?,
    orgao: String?,
    validUntil: String?
): io.ktor.client.statement.HttpResponse =
    Supabase.http.patch("${Supabase.URL}/rest/v1/teltaro_licenses?id=eq.$id") {
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        header("Authorization", "Bearer $token")
        header("Prefer", "return=minimal")
        contentType(ContentType.Application.Json)
        // validUntil is sent unchanged in valid_until, so its text must already be in a format the
        // column accepts.
        setBody(
            Supabase.EdicaoLicenca(
                tipo = tipo,
                numero = numero,
                orgao = orgao,
                valid_until = validUntil
            )
        )
    }
