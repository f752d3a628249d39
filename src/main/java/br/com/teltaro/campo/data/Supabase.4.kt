package br.com.teltaro.campo.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Cliente mínimo do Supabase (PostgREST) via REST. Sem SDK, sem ORM.
 */
class Supabase {

    /** Cria a O.S. com número sequencial (via RPC teltaro_next_os_number). null se falhar. */
    suspend fun criarOs(
        empresaId: String,
        clientId: String,
        pragas: List<String>,
        valorCobrado: Double?,
        dateOverride: String?,
    ): Int? {
        // The number is fetched before the insert so it can go into the row; if the insert then
        // fails, this call has already run and null is returned.
        val token = autenticado { t ->
            http.post("$URL/rest/v1/rpc/teltaro_next_os_number") {
                restHeaders(t)
                contentType(ContentType.Application.Json)
                setBody(JsonObject(mapOf("p_company_id" to JsonPrimitive(empresaId))))
            }
        } ?: return null
        if (!token.status.isSuccess()) return null
        val numero = token.body<Int>()

        val ins = autenticado { t ->
            http.post("$URL/rest/v1/teltaro_service_orders") {
                restHeaders(t)
                contentType(ContentType.Application.Json)
                setBody(JsonObject(buildMap {
                    put("company_id", JsonPrimitive(empresaId))
                    put("client_id", JsonPrimitive(clientId))
                    put("numero_seq", JsonPrimitive(numero))
                    put("pragas", JsonArray(pragas.map { JsonPrimitive(it) }))
                    // Null optional fields are left out of the body rather than sent as JSON null.
                    if (dateOverride != null) put("date", JsonPrimitive(dateOverride))
                    if (valorCobrado != null) put("valor_cobrado", JsonPrimitive(valorCobrado))
                }))
            }
        } ?: return null
        // The number is returned only when both calls succeeded.
        return if (ins.status.isSuccess()) numero else null
    }

    /** Nome da empresa do usuário autenticado. */
    suspend fun empresaNome(): String? {
        val res = autenticado { t ->
            http.get("$URL/rest/v1/teltaro_companies?select=nome&limit=1") {
                headers { append("apikey", KEY); append(HttpHeaders.Authorization, "Bearer $t") }
            }
        } ?: return null
        if (!res.status.isSuccess()) return null
        // Null when the response has no rows or the first row has no nome.
        return res.body<List<Map<String, String>>>().firstOrNull()?.get("nome")
    }

    /** O.S. do dia + mapa de clientes por id. */
    suspend fun osDoDia(hoje: String): Pair<List<OsRemota>, Map<String, ClienteRemoto>> {
        val resOs = autenticado { t ->
            http.get("$URL/rest/v1/teltaro_service_orders?select=id,numero_seq,status,date,client_id&date=eq.$hoje&order=numero_seq") {
                headers { append("apikey", KEY); append(HttpHeaders.Authorization, "Bearer $t") }
            }
        }
        // A failed or unauthenticated request yields an empty list, the same as a day with no
        // orders.
        val os = if (resOs == null || !resOs.status.isSuccess()) emptyList() else resOs.body<List<OsRemota>>()

        val resCli = autenticado { t ->
            http.get("$URL/rest/v1/teltaro_clients?select=id,nome,endereco,whatsapp") {
                headers { append("apikey", KEY); append(HttpHeaders.Authorization, "Bearer $t") }
            }
        }
        val clientes = if (resCli == null || !resCli.status.isSuccess()) emptyList()
            else resCli.body<List<ClienteRemoto>>()

        // If ids repeat, the last client with that id wins.
        return os to clientes.associateBy { it.id }
    }

    /** Lembretes pendentes vencendo até `ate` (radar). */
    suspend fun radar(ate: String): List<LembreteRemoto> {
        val res = autenticado { t ->
            http.get("$URL/rest/v1/teltaro_reminders?select=id,tipo,due_date,wa_message,client_id&status=eq.pendente&due_date=lte.$ate&order=due_date") {
                headers { append("apikey", KEY); append(HttpHeaders.Authorization, "Bearer $t") }
            }
        }
        if (res == null || !res.status.isSuccess()) return emptyList()
        return res.body<List<LembreteRemoto>>()
    }
}
