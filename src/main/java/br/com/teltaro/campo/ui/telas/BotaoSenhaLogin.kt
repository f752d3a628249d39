/*
 * Toggles the shared login visibility flag on each tap and draws its eye icon.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Botão que alterna a visibilidade da senha no login.
 */
@Composable
fun BotaoSenhaLogin(senhaVisivel: MutableState<Boolean>) {
    // The lambda is remembered per state instance, so IconButton receives a stable callback.
    val onClick: () -> Unit = remember(senhaVisivel) { { senhaVisivel.value = !senhaVisivel.value } }
    IconButton(onClick = onClick) { IconeSenhaLogin(senhaVisivel) }
}
