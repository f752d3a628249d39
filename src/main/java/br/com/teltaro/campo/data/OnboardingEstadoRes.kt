/*
 * Posts the company id to a PostgREST RPC with the user's JWT and returns the raw HttpResponse,
 * leaving status checks and parsing to the caller.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/**
 * Estado do onboarding da empresa, via RPC do PostgREST
 * (`teltaro_onboarding_estado(p_company_id)`). Rede por `Supabase.http`.
 */
internal suspend fun onboardingEstadoRes(token: String, empresa: String): HttpResponse =
    Supabase.http.post("${Supabase.URL}/rest/v1/rpc/teltaro_onboarding_estado") {
        header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
        header(HttpHeaders.Authorization, "Bearer $token")
        contentType(ContentType.Application.Json)
        // PostgREST binds JSON body keys to function arguments by name, so this key must match the
        // RPC parameter.
        setBody(mapOf("p_company_id" to empresa))
    }
