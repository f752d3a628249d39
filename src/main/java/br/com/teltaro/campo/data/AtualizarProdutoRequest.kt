/*
 * PATCHes the teltaro_products row whose id matches with the fields of EdicaoProduto and returns
 * the raw response, and with return=minimal a success carries no body.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Atualiza um produto existente por id. */
suspend fun atualizarProdutoRequest(
    token: String,
    id: String,
    nome: String,
    grupoQuimico: String,
    regAnvisa: String?,
    concentracao: String?,
    pragasAlvo: List<String>?
): io.ktor.client.statement.HttpResponse =
    Supabase.http.patch("${Supabase.URL}/rest/v1/teltaro_products?id=eq.$id") {
        header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        header("Authorization", "Bearer $token")
        header("Prefer", "return=minimal")
        contentType(ContentType.Application.Json)
        // Argument and column names differ here: concentracao is stored as concentracao_padrao,
        // and pragasAlvo is written as a JSON array in pragas_alvo.
        setBody(
            Supabase.EdicaoProduto(
                nome = nome,
                grupo_quimico = grupoQuimico,
                reg_anvisa = regAnvisa,
                concentracao_padrao = concentracao,
                pragas_alvo = pragasAlvo
            )
        )
    }
