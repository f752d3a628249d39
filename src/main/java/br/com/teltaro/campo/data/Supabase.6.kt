package br.com.teltaro.campo.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Queries for quotes, service orders and onboarding state.
//
// Members used here that are declared elsewhere in the class:
//   private suspend fun autenticado(chamada: suspend (String) -> HttpResponse): HttpResponse?
//   private suspend inline fun <reified T> lista(caminho: String): List<T>
//   suspend fun companyId(): String?
//   suspend fun clientes(): List<ClienteCompleto>
//   suspend fun onboardingMarcar(acao: String, s: String? = null)
//   ClienteCompleto, OnboardingEstado, Orcamento, OsGestao
object Supabase {

    suspend fun orcamentos(): Pair<List<Orcamento>, Map<String, ClienteCompleto>> {
        val quotes = lista<Orcamento>(
            "teltaro_quotes?select=id,client_id,pragas,valor,validade,status,token,descricao&order=created_at.desc&limit=100"
        )
        // Quotes are paired with clients keyed by id; a quote whose client_id is absent from that
        // list has no map entry.
        return quotes to clientes().associateBy { it.id }
    }

    suspend fun criarOrcamento(
        companyId: String,
        clientId: String,
        pragas: List<String>,
        valor: Double,
        validade: String?,
        descricao: String?,
    ): Orcamento? {
        val res = autenticado { token ->
            http.post("$URL/rest/v1/teltaro_quotes") {
                header("apikey", ANON_KEY)
                header("Authorization", "Bearer $token")
                // Ask PostgREST to return the created row
                header("Prefer", "return=representation")
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("company_id", companyId)
                    put("client_id", clientId)
                    put("pragas", JsonArray(pragas.map { JsonPrimitive(it) }))
                    put("valor", valor)
                    // A null validade or descricao is sent as JSON null.
                    put("validade", validade)
                    put("descricao", descricao)
                })
            }
        } ?: return null
        if (!res.status.isSuccess()) return null
        // return=representation makes the body an array of the inserted rows; firstOrNull gives
        // the single new quote, or null if the array is empty.
        return res.body<List<Orcamento>>().firstOrNull()
    }

    suspend fun osGeral(): Pair<List<OsGestao>, Map<String, ClienteCompleto>> {
        val os = lista<OsGestao>(
            "teltaro_service_orders?select=id,numero_seq,status,date,client_id,valor&order=date.desc,numero_seq.desc&limit=100"
        )
        return os to clientes().associateBy { it.id }
    }

    suspend fun osPorId(id: String): OsGestao? =
        lista<OsGestao>("teltaro_service_orders?select=id,numero_seq,status,date,client_id,valor&id=eq.$id").firstOrNull()

    suspend fun marcarExecutada(osId: String): Boolean {
        val res = autenticado { token ->
            http.patch("$URL/rest/v1/teltaro_service_orders?id=eq.$osId") {
                header("apikey", ANON_KEY)
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("status", "executada") })
            }
        } ?: return false
        // PostgREST reports success even when the id filter matches no row, so true does not prove
        // an order changed.
        return res.status.isSuccess()
    }

    // Any failure while loading yields null
    suspend fun onboardingEstado(): OnboardingEstado? {
        return try {
            // Without a company id no request is made.
            val empresa = companyId() ?: return null
            val res = autenticado { token ->
                http.get("$URL/rest/v1/teltaro_onboarding?company_id=eq.$empresa") {
                    header("apikey", ANON_KEY)
                    header("Authorization", "Bearer $token")
                    // Single object instead of an array
                    header("Accept", "application/vnd.pgrst.object+json")
                }
            } ?: return null
            if (!res.status.isSuccess()) return null
            // With the single-object Accept header, PostgREST answers with a non-success status
            // when no row or more than one row matches, so this returns null instead of decoding
            // an error body.
            res.body<OnboardingEstado?>()
        } catch (e: Exception) {
            null
        }
    }
}
