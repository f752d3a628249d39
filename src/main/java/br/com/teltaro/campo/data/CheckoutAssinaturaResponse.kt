/*
 * Posts a subscription checkout request for one company and plan to the API_CERT service,
 * authorized by the bearer token, and returns the unparsed HttpResponse.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun checkoutAssinaturaResponse(
    token: String,
    companyId: String,
    plano: String,
): HttpResponse = Supabase.http.post("${Supabase.API_CERT}/assinaturas/checkout") {
    // Unlike the Supabase.URL calls, no apikey header is sent, since this targets API_CERT.
    header("Authorization", "Bearer $token")
    contentType(ContentType.Application.Json)
    // Both values go as strings under the keys company_id and plano.
    setBody(mapOf("company_id" to companyId, "plano" to plano))
}
