package br.com.teltaro.campo.data

import io.ktor.client.call.body
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

class Supabase {

    // ── Licenças -- camada de dados (auth aplicada em autenticado) ────────────────

    suspend fun licencas(): List<Licenca> = autenticado { listaRes("teltaro_licenses?select=id,tipo,numero,orgao,valid_until&order=tipo") }
        ?.takeIf { it.status.isSuccess() }
        ?.body<List<Licenca>>() ?: emptyList()

    /**
     * The id is URL-encoded so characters such as & or = cannot add filters to the query. The
     * filter returns a list, so a missing row and a failed request both give null.
     */
    suspend fun licencaPorId(id: String): Licenca? = autenticado {
        listaRes("teltaro_licenses?select=id,tipo,numero,orgao,valid_until&id=eq.${id.encodeURLParameter()}")
    }
        ?.takeIf { it.status.isSuccess() }
        ?.body<List<Licenca>>()?.firstOrNull()

    /**
     * Only a response with a success status gives true; a null response from autenticado counts as
     * failure.
     */
    suspend fun criarLicenca(companyId: String, tipo: String, numero: String?, orgao: String?, validUntil: String?): Boolean =
        autenticado { criarLicencaRes(companyId, tipo, numero, orgao, validUntil) }?.status?.isSuccess() == true

    suspend fun atualizarLicenca(id: String, tipo: String?, numero: String?, orgao: String?, validUntil: String?): Boolean =
        autenticado { atualizarLicencaRes(id, tipo, numero, orgao, validUntil) }?.status?.isSuccess() == true

    /**
     * A non-success status or a null response gives an empty list, which looks the same as a table
     * with no rows.
     */
    suspend fun produtos(): List<Produto> = autenticado { listaRes("teltaro_products?select=id,nome,grupo_quimico,reg_anvisa,concentracao_padrao,pragas_alvo&order=nome") }
        ?.takeIf { it.status.isSuccess() }
        ?.body<List<Produto>>() ?: emptyList()

    suspend fun produtoPorId(id: String): Produto? = autenticado {
        listaRes("teltaro_products?select=id,nome,grupo_quimico,reg_anvisa,concentracao_padrao,pragas_alvo&id=eq.${id.encodeURLParameter()}")
    }
        ?.takeIf { it.status.isSuccess() }
        ?.body<List<Produto>>()?.firstOrNull()

    suspend fun criarProduto(companyId: String, nome: String, grupoQuimico: String?, regAnvisa: String?, concentracao: String?, pragasAlvo: List<String>): Boolean =
        autenticado { criarProdutoRes(companyId, nome, grupoQuimico, regAnvisa, concentracao, pragasAlvo) }?.status?.isSuccess() == true

    suspend fun atualizarProduto(id: String, nome: String?, grupoQuimico: String?, regAnvisa: String?, concentracao: String?, pragasAlvo: List<String>?): Boolean =
        autenticado { atualizarProdutoRes(id, nome, grupoQuimico, regAnvisa, concentracao, pragasAlvo) }?.status?.isSuccess() == true

}
