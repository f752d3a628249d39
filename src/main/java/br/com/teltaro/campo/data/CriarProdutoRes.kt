package br.com.teltaro.campo.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Cadastra um produto na conta da empresa (POST /rest/v1/teltaro_products).
// Autenticação pelo JWT do worker; com "return=minimal" o Supabase não devolve a linha criada.
internal suspend fun criarProdutoRes(
    companyId: String,
    nome: String,
    grupoQuimico: String,
    regAnvisa: String,
    concentracao: String,
    pragasAlvo: List<String>,
    token: String,
) = Supabase.http.post("${Supabase.URL}/rest/v1/teltaro_products") {
    // The banco host gets this apikey alongside the worker token, while the api-app host gets only
    // the token.
    header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
    header("Authorization", "Bearer $token")
    header("Prefer", "return=minimal")
    contentType(ContentType.Application.Json)
    // companyId travels in the body, so the caller decides which company the product is filed
    // under.
    setBody(Supabase.NovoProduto(companyId, nome, grupoQuimico, regAnvisa, concentracao, pragasAlvo))
}
