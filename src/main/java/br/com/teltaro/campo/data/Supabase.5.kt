package br.com.teltaro.campo.data

import io.ktor.client.call.body
import io.ktor.http.isSuccess

class Supabase {

    /**
     * Todas as OS executadas com valor + cliente de cada uma
     * (mapa id→cliente, sem N+1). Lista vazia se a requisição falhar.
     */
    suspend fun financeiro(): Pair<List<OsFinanceiro>, Map<String, ClienteRemoto>> {
        val urlOs = consultaLista(
            "teltaro_service_orders?select=id,numero_seq,valor,paid_at,client_id" +
                    "&status=eq.executada&valor=not.is.null&order=date.desc"
        )
        // A missing or non-2xx response becomes an empty list, the same result as no matching
        // orders.
        val os = autenticado(urlOs)?.takeIf { it.status.isSuccess() }
            ?.body<List<OsFinanceiro>>().orEmpty()

        val urlClientes = consultaLista("teltaro_clients?select=id,nome,endereco,whatsapp")
        val clientes = autenticado(urlClientes)?.takeIf { it.status.isSuccess() }
            ?.body<List<ClienteRemoto>>().orEmpty()

        // Each client is keyed by id for lookup per order; a duplicate id keeps the last row. If
        // the client request fails while the orders succeed, the map is empty and lookups find
        // nothing.
        return os to clientes.associateBy { it.id }
    }

    // ===== Clientes =====

    suspend fun clientes(): List<ClienteCompleto> {
        val url = consultaLista(
            "teltaro_clients?select=id,nome,tipo,whatsapp,endereco,retem_impostos,freq_renovacao_dias&order=nome"
        )
        return autenticado(url)?.takeIf { it.status.isSuccess() }
            ?.body<List<ClienteCompleto>>().orEmpty()
    }

    suspend fun clientePorId(id: String): ClienteCompleto? {
        val url = consultaLista(
            "teltaro_clients?select=id,nome,tipo,whatsapp,endereco,retem_impostos,freq_renovacao_dias&id=eq.$id"
        )
        // Null on failure or when no row matches; only the first row is used.
        return autenticado(url)?.takeIf { it.status.isSuccess() }
            ?.body<List<ClienteCompleto>>()?.firstOrNull()
    }

    suspend fun criarCliente(
        nome: String, tipo: String, whatsapp: String, endereco: String,
        documento: String?, retemImpostos: Boolean, freqRenovacaoDias: Int?,
    ): ClienteCompleto? {
        val resp = autenticado(
            criarClienteRes(nome, tipo, whatsapp, endereco, documento, retemImpostos, freqRenovacaoDias)
        ) ?: return null
        if (!resp.status.isSuccess()) return null
        // Null when the body is an empty list or cannot be parsed as a client list.
        return try { resp.body<List<ClienteCompleto>>().firstOrNull() } catch (e: Exception) { null }
    }

    suspend fun atualizarCliente(
        nome: String, tipo: String, whatsapp: String, endereco: String,
        documento: String?, retemImpostos: Boolean, freqRenovacaoDias: Int?,
    ): Boolean {
        val resp = autenticado(
            atualizarClienteRes(nome, tipo, whatsapp, endereco, documento, retemImpostos, freqRenovacaoDias)
        )
        // Only the status is checked; the body is never read.
        return resp?.status?.isSuccess() == true
    }

}
