/*
 * Records an onboarding action for a company through a PostgREST RPC, sending company, action and
 * an optional code as one JSON object with the user's JWT, and returns the unread HttpResponse.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Chama a RPC `teltaro_onboarding_marcar(p_company_id, p_acao, p_codigo)`;
 * sem código, `p_codigo` vai como JSON null. Mesma rede por `Supabase.http`.
 */
internal suspend fun onboardingMarcar(
    token: String,
    empresa: String,
    acao: String,
    codigo: String?
): HttpResponse =
    Supabase.http.post("${Supabase.URL}/rest/v1/rpc/teltaro_onboarding_marcar") {
        header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
        header(HttpHeaders.Authorization, "Bearer $token")
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject {
            put("p_company_id", empresa)
            put("p_acao", acao)
            // The key is written even when there is no code, so the body always carries all three
            // arguments the RPC is called with.
            if (codigo != null) put("p_codigo", codigo) else put("p_codigo", JsonNull)
        })
    }
