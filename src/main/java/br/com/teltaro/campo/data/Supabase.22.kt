package br.com.teltaro.campo.data

import kotlinx.serialization.Serializable

object Supabase {

    /**
     * Property names are the serialized keys, so renaming one changes the field sent.
     */
    @Serializable
    private data class NovoProduto(
        val company_id: String,
        val nome: String,
        val grupo_quimico: String,
        val reg_anvisa: String,
        val concentracao_padrao: String,
        val pragas_alvo: List<String>,
    )

    /**
     * Defaults let decoding succeed when fields are absent, giving an unseen, empty state.
     */
    @Serializable
    data class OnboardingEstado(
        val welcome_visto: Boolean = false,
        val essenciais: List<PassoOnboarding> = emptyList(),
        val opcionais: List<PassoOnboarding> = emptyList(),
    )
}
