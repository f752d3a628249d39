package br.com.teltaro.campo.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Mantém o token de acesso corrente em memória, junto com:
 *  - refreshToken: usado para rotacionar o token de acesso.
 *  - papel: papel do usuário logado (padrão "tecnico").
 */
object SessaoAtual {
    /**
     * Collectors of tokenFluxo see every token change, including logout.
     */
    private val _token = MutableStateFlow<String?>(null)
    val tokenFluxo: StateFlow<String?> = _token

    var token: String?
        get() = _token.value
        set(valor) { _token.value = valor }

    @Volatile var refreshToken: String? = null
    @Volatile var papel: String = "tecnico"

    /**
     * Depends only on token, so a session with a null refresh token still counts as logged in.
     */
    val logado get() = token != null
}
