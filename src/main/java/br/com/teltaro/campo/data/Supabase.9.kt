package br.com.teltaro.campo.data

import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Ponto de acesso ao PostgREST do Supabase com o JWT do próprio usuário.
 * Cada chamada passa pela requisição autenticada compartilhada.
 */
class Supabase {

    // ---- equipe ----

    /**
     * Lista os membros da empresa atual pelo edge `company-members`. Vazio se
     * não há sessão ou a chamada falha.
     */
    suspend fun equipe(): List<MembroEquipe> {
        // A null from `autenticado` means there is no session, so the edge call is never made.
        val res = autenticado { jwt ->
            httpClient.callEdgeFunction(jwt, "company-members", buildJsonObject { put("action", "list") })
        } ?: return emptyList()
        // A non-2xx status is returned as an empty list, so callers cannot tell a failed call from
        // a team with no members.
        if (!res.status.isSuccess()) return emptyList()
        return res.body()
    }

    /**
     * Lista os convites criados e ainda não aceitos nem revogados da empresa.
     * Vazio se não há sessão ou a chamada falha.
     */
    suspend fun convites(companyId: String): List<ConviteEquipe> {
        // Only invites with both `aceito_em` and `revogado_em` null are returned, newest first, so
        // accepted and revoked invites never show up as pending.
        val caminho = "teltaro_invites?select=id,nome,role,token,created_at,expira_em" +
            "&company_id=eq.$companyId&aceito_em=is.null&revogado_em=is.null&order=created_at.desc"
        val res = autenticado { jwt -> httpClient.listaRes(jwt, caminho) } ?: return emptyList()
        if (!res.status.isSuccess()) return emptyList()
        return res.body()
    }

    /**
     * Cria um convite para a empresa e devolve o token gerado e a expiração.
     * Se o servidor recusar, devolve o texto da resposta; null se não houver
     * sessão.
     */
    suspend fun criarConvite(companyId: String, nome: String): ResultadoConvite? {
        val res = autenticado { jwt ->
            httpClient.insertReturn(jwt, "teltaro_invites", buildJsonObject {
                put("company_id", companyId)
                put("nome", nome)
            })
        } ?: return null
        // On refusal the raw response text is passed on unparsed, so it may be an error payload
        // and not a readable message.
        if (!res.status.isSuccess()) return ResultadoConvite.Recusado(res.bodyAsText())
        val criado = res.body<ConviteCriado>()
        return ResultadoConvite.Criado(criado.token, criado.expira_em)
    }

    /**
     * Revoga um convite pendente marcando `revogado_em` agora. False se não há
     * sessão ou a chamada falha.
     */
    suspend fun revogarConvite(inviteId: String): Boolean {
        val res = autenticado { jwt ->
            httpClient.update(
                jwt,
                "teltaro_invites?id=eq.$inviteId",
                body = """{"revogado_em":"${kotlinx.datetime.Clock.System.now()}"}""",
            )
        } ?: return false
        return res.status.isSuccess()
    }

    // ---- plano efetivo ----

    /**
     * Lê o plano efetivo da empresa e devolve a primeira linha.
     *
     * null quando não há sessão, a linha não existe ou a chamada falha.
     */
    suspend fun planoEfetivo(companyId: String): PlanoEfetivo? {
        val res = autenticado { jwt ->
            httpClient.listaRes(jwt, "teltaro_effective_plan?company_id=eq.$companyId&select=company_id,plano,tier,limit_clients,active")
        } ?: return null
        if (!res.status.isSuccess()) return null
        val linhas = res.body<List<PlanoEfetivo>>()
        // An empty result yields null, the same as a missing session or a failed call. Any rows
        // after the first are ignored.
        return linhas.firstOrNull()
    }

    /**
     * Inicia a assinatura do plano e tier escolhidos e devolve o `init_point`
     * do checkout. Em falha devolve uma mensagem ao usuário; null se não houver
     * sessão.
     */
    suspend fun checkoutAssinatura(plano: String, tier: String): ResultadoCheckout? {
        val res = autenticado { jwt ->
            httpClient.callEdgeFunction(jwt, "checkout-assinatura", buildJsonObject {
                put("plano", plano)
                put("tier", tier)
            })
        } ?: return null
        // A success status without `init_point` is not treated as a link; it falls through to the
        // generic refusal message, not the 503 one.
        if (res.status.isSuccess()) {
            val corpo = res.body<CheckoutOk>()
            val initPoint = corpo.init_point
            if (initPoint != null) return ResultadoCheckout.Link(initPoint)
        }
        // 503 indica pagamentos ainda não configurados no servidor
        val msg = if (res.status == HttpStatusCode.ServiceUnavailable)
            "Os pagamentos estão em configuração — tente de novo em breve ou fale com a gente no WhatsApp."
        else "Não conseguimos abrir o pagamento. Tente de novo em instantes."
        return ResultadoCheckout.Recusado(msg)
    }

    /**
     * Envia um feedback do usuário. true se entregue; false sem sessão ou se a
     * chamada falhar.
     */
    suspend fun enviarFeedback(tipo: String, mensagem: String, origem: String): Boolean {
        val res = autenticado { jwt ->
            httpClient.callEdgeFunction(jwt, "feedback-relay", buildJsonObject {
                put("tipo", tipo)
                put("mensagem", mensagem)
                put("origem", origem)
            })
        } ?: return false
        return res.status.isSuccess()
    }

}
