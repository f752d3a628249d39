package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

// Response models for certificate errors, certificate success and checkout success.
object Supabase {

    @Serializable
    private data class CertificadoErro(val detail: String? = null)

    /**
     * Both URLs are required, so decoding fails if either key is missing.
     */
    @Serializable
    private data class CertificadoOk(val pdf_url: String, val verificacao_url: String)

    /**
     * Null when the response omits it.
     */
    @Serializable
    private data class CheckoutOk(val init_point: String? = null)
}
